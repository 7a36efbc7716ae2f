/*
 * Resolves contacts, groups or networks off the calling thread and hands each non-null result to a
 * listener. enqueueResolve records one task per target in pendingTasks and submits it to a
 * single-thread executor, so resolves run one at a time in submission order. A second request for
 * a target that is still pending is dropped until that task's run removes the entry. The task
 * picks a store by entity type and calls dispatchEvent, which notifies the listener only if it is
 * currently registered through addListener. Callbacks arrive on the executor thread, and shutdown
 * stops the executor and empties both collections.
 */
package unnamed;

import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EntityEventDispatcher {

    /**
     * Invoked on the executor thread with the same target object passed to enqueueResolve;
     * ResolveTask never passes a null entity.
     */
    public interface EntityListener {
        void onEntityResolved(Object target, Entity entity);
    }

    private TeamworkApplication application;
    private ExecutorService executor;
    /**
     * Keyed by target; an entry lives from enqueueResolve until the end of its task's run and
     * blocks duplicate requests for that target meanwhile.
     */
    private ConcurrentHashMap<Object, ResolveTask> pendingTasks;
    /**
     * Copy-on-write so the executor thread can iterate or test membership while other threads add
     * or remove listeners.
     */
    private CopyOnWriteArrayList<EntityListener> listeners;

    public void addListener(EntityListener listener) {
        // Keeps each listener registered at most once, so removeListener takes it out fully with
        // one call.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(EntityListener listener) {
        listeners.remove(listener);
    }

    public void dispatchEvent(Object target, EntityListener listener, Entity entity) {
        if (listener == null) {
            return;
        }

        // A listener passed to enqueueResolve but never added, or removed before the task
        // finishes, receives nothing.
        if (listeners.contains(listener)) {
            listener.onEntityResolved(target, entity);
        }
    }

    public EntityEventDispatcher(TeamworkApplication application) {
        this.application = application;
        // One worker thread, so tasks run strictly one after another in the order they were
        // submitted.
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingTasks = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void enqueueResolve(Object target, EntityListener listener, ConnectionProfile request, int userId,
                               Entity.EntityType type, boolean forceMenu) {
        // Duplicate detection uses the target's equals and hashCode; the later request's listener
        // and arguments are discarded.
        if (pendingTasks.containsKey(target)) {
            return; // Task was already scheduled.
        }
        ResolveTask task = new ResolveTask(target, listener, request, userId, type, forceMenu);
        // The entry is stored before submitting, so the task's remove at the end of run always
        // follows this put.
        pendingTasks.put(target, task);
        executor.submit(task);
    }

    public void shutdown() {
        // shutdownNow interrupts the running task and drops queued ones, which then never remove
        // their own entries; clearing the map covers that.
        executor.shutdownNow();
        if (pendingTasks != null) {
            pendingTasks.clear();
        }
        if (listeners != null) {
            listeners.clear();
        }
    }

    class ResolveTask implements Runnable {

        private Object target;
        private EntityListener listener;

        private ConnectionProfile request;
        private int userId;
        private Entity.EntityType type;
        private boolean forceMenu;

        public ResolveTask(Object target, EntityListener listener, ConnectionProfile request, int userId, Entity.EntityType type, boolean forceMenu) {
            this.target = target;
            this.listener = listener;

            this.request = request;
            this.userId = userId;
            this.type = type;
            this.forceMenu = forceMenu;
        }

        @Override
        public void run() {
            // A type matching none of the three branches resolves nothing but still clears the
            // pending entry below.
            if (type.equals(Entity.EntityType.Contact)) {
                UserConfig config = application.getSessionStore().getUserConfig(request.getTbId());
                Contact entity = application.getMessageStore().getContact(request, config, userId, forceMenu);
                if (entity != null) {
                    dispatchEvent(target, listener, entity);
                }
            } else if (type.equals(Entity.EntityType.Group)) {
                GroupConfig config = application.getSessionStore().getGroupConfig(request.getTbId());
                Group entity = application.getGroupStore().getGroup(request, config, userId, forceMenu);
                if (entity != null) {
                    dispatchEvent(target, listener, entity);
                }
            } else if (type.equals(Entity.EntityType.Network)) {
                NetworkConfig config = application.getSessionStore().getNetworkConfig(request.getTbId());
                Network entity = application.getContactStore().fetchNetwork(request, config, userId, forceMenu);
                if (entity != null) {
                    dispatchEvent(target, listener, entity);
                }
            }
            // Removing only after dispatch means a new request for the same target is ignored
            // until the callback has returned.
            pendingTasks.remove(target);
        }
    }
}
