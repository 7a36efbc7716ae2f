/*
 * Passes login outcomes and API responses on to registered MessageListener objects. Listeners are
 * kept in a CopyOnWriteArrayList, so one can be added or removed while a notify loop runs; the
 * running loop walks a snapshot and sees the change only on the next call.
 */
package unnamed;

import com.allara.teamwork.app.MessageListener;
import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用事件分发器
 */
public class AppEventDispatcher {
    private TeamworkApplication application;
    private CopyOnWriteArrayList<MessageListener> listeners;

    public AppEventDispatcher(TeamworkApplication application) {
        this.application = application;
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(MessageListener listener) {
        // Null, and a listener already present by equals, are ignored, so re-adding does not cause
        // double calls.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public void notifyChange(LoginRequest loginRequest, LoginResult loginResult) {
        for (MessageListener listener : listeners) {
            listener.onMessageEvent(loginRequest, loginResult);
        }
    }

    public void notifyEvent(BaseAPIResponse response) {
        for (MessageListener listener : listeners) {
            listener.onMessage(response);
        }
    }
}
