/*
 * A singleton that runs file downloads on a thread pool and relays each task's state changes to
 * registered listeners. enqueueDownload takes a pooled FileDownloadTask or makes a new one,
 * initialises it, records it in runningTasks by task id, sends START and queues its worker. The
 * task turns worker states into manager states and sends them back through changeState. FINISH,
 * FAIL, ERROR, and a stop that pulled a still-queued worker all end in CANCEL, which resets the
 * task, drops it from runningTasks and offers it to recycledTasks for the next enqueue. Listener
 * callbacks run on whichever thread calls changeState, including pool threads.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FileDownloadManager {

    public final static String TAG = "FileDownloadManager";

    /**
     * These manager states are numbered apart from the DownloadWorker states.
     * FileDownloadTask.setState maps one set onto the other.
     */
    static final int STATE_ERROR = -1;
    static final int STATE_START = 1;
    static final int STATE_PROGRESS = 2;
    static final int STATE_PAUSE = 3;
    static final int STATE_STOP = 4;
    static final int STATE_FINISH = 5;
    static final int STATE_FAIL = 6;
    static final int STATE_CANCEL = 7;

    private final static int INITIAL_THREADS = 1;
    /**
     * Because workQueue is an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads
     * beyond the core size only when the queue is full. As a result, at most 3 downloads run at
     * once and the rest wait in the queue.
     */
    private final static int CORE_POOL_SIZE = 3;
    private final static int MAX_POOL_SIZE = 5;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    private static FileDownloadManager INSTANCE = new FileDownloadManager();

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so a listener may add or remove listeners
     * during a notify without breaking the loop.
     */
    private final CopyOnWriteArrayList<FileDownloadManager.DownloadListener2> listeners = new CopyOnWriteArrayList<FileDownloadManager.DownloadListener2>();
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private final Queue<FileDownloadTask> recycledTasks = new LinkedBlockingQueue<>();
    /**
     * Keyed by task id, so a second enqueue with the same id replaces the entry. LinkedHashMap is
     * not thread-safe, so every access locks the map itself.
     */
    private final LinkedHashMap<Object,FileDownloadTask> runningTasks = new LinkedHashMap<>();
    /**
     * Threads above the core size would be dropped after 1 second idle.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            1, KEEP_ALIVE_UNIT, workQueue);

    /**
     * Null listeners and listeners already present are ignored.
     */
    public static void addListener(FileDownloadManager.DownloadListener2 listener) {
        if (listener != null && !INSTANCE.listeners.contains(listener)) {
            INSTANCE.listeners.add(listener);
        }
    }

    public static void removeListener(FileDownloadManager.DownloadListener2 listener) {
        INSTANCE.listeners.remove(listener);
    }

    private void notifyStarted(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners){
            listener.onStarted(task);
        }
    }

    private void notifyProgress(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners){
            listener.onProgress(task);
        }
    }

    private void notifyPaused(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners){
            listener.onPaused(task);
        }
    }

    private void notifyCancelled(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners){
            listener.onCancelled(task);
        }
    }

    private void notifyCompleted(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners){
            listener.onCompleted(task);
        }
    }

    private void notifyFailed(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners){
            listener.onFailed(task);
        }
    }

    private void notifyRecycled(FileDownloadTask task) {
        for (FileDownloadManager.DownloadListener2 listener : listeners){
            listener.onRecycled(task);
        }
    }

    private FileDownloadManager(){
    }

    public static FileDownloadManager getInstance(){
        return INSTANCE;
    }

    /**
     * FINISH, FAIL and ERROR notify first and then recurse into CANCEL, so each of these ends with
     * the task recycled. FAIL, which comes from a worker cancellation, calls onRecycled rather
     * than onCancelled. Values not listed are ignored.
     */
    @SuppressLint("HandlerLeak")
    public void changeState(FileDownloadTask task, int state) {
        switch (state) {
            case STATE_START:
                notifyStarted(task);
                break;
            case STATE_PROGRESS:
                notifyProgress(task);
                break;
            case STATE_PAUSE:
                notifyPaused(task);
                break;
            case STATE_STOP:
                notifyCancelled(task);
                break;
            case STATE_FINISH:
                notifyCompleted(task);
                changeState(task, STATE_CANCEL);
                break;
            case STATE_FAIL:
                notifyRecycled(task);
                changeState(task, STATE_CANCEL);
                break;
            case STATE_CANCEL:
                recycleTask(task);
                break;
            case STATE_ERROR:
                notifyFailed(task);
                changeState(task, STATE_CANCEL);
                break;
        }
    }

    public static abstract interface DownloadListener2 {

        void onStarted(FileDownloadTask task);

        void onProgress(FileDownloadTask task);

        void onPaused(FileDownloadTask task);

        void onCancelled(FileDownloadTask task);

        void onCompleted(FileDownloadTask task);

        void onFailed(FileDownloadTask task);

        void onRecycled(FileDownloadTask task);

    }

    /**
     * A malformed URL is logged and ignored, and no listener is told. The task is registered and
     * START is sent before the worker is queued.
     */
    public static void enqueueDownload(String taskId, String fileUrl, String filePath, Object userTag, JSONObject extra) {
        URL url = null;
        try {
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null){
            return;
        }

        // search for recycled task or create a new one
        FileDownloadTask task = INSTANCE.recycledTasks.poll();
        if (task == null){
            // There aren't any free download task to recycle so create a new one.
            task = new FileDownloadTask();
        }

        // Initializes the download task.
        task.init(INSTANCE, taskId, url, filePath, userTag, extra);

        DebugLog.logInfo(TAG, "startDownloadTask: "+taskId+"\nFileURL: "+url.toString()+"\nFilePath:"+filePath);

        // The task is registered before START is sent, so a listener reacting to START can already
        // find it through cancelTask.
        synchronized (INSTANCE.runningTasks) {
            INSTANCE.runningTasks.put(task.getTaskId(), task);
        }
        // Sets the download's current state.
        task.updateState(STATE_START);
        // Adds the download task to the thread pool for execution.
        INSTANCE.executor.execute(task.getWorker()); // adds the worker (a Runnable) to the thread pool
    }

    /**
     * Unknown ids are a no-op.
     */
    public static void cancelTask(String keyTask) {
        FileDownloadTask task;
        synchronized (INSTANCE.runningTasks) {
            task = INSTANCE.runningTasks.get(keyTask);
        }
        if (task != null) {
            stopTask(task);
            DebugLog.logInfo(TAG, "RemoveDownloadTask: "+keyTask);
        }
    }

    /**
     * The lock on INSTANCE is the same manager lock that FileDownloadTask uses around its thread
     * field. A running worker sees the interrupt and reports CANCELLED itself, which arrives here
     * as FAIL and then CANCEL.
     */
    public static void stopTask(FileDownloadTask task) {
        synchronized (INSTANCE) {
            Thread thread = task.getThread();
            if (thread != null) thread.interrupt();
        }
        // remove succeeds only while the worker is still waiting in the queue, because each task
        // keeps one worker object for its lifetime. In that case the worker never runs, so STOP
        // and CANCEL are sent from here instead.
        if (INSTANCE.executor.remove(task.getWorker())) {
            INSTANCE.changeState(task, STATE_STOP);
            INSTANCE.changeState(task, STATE_CANCEL);
        }
    }

    /**
     * The task leaves runningTasks before it goes back into the pool, so a later enqueue that
     * reuses it registers it afresh.
     */
    void recycleTask(FileDownloadTask task) {
        task.reset();
        synchronized (runningTasks) {
            runningTasks.remove(task.getTaskId());
        }
        recycledTasks.offer(task);
        Log.i(TAG, "FileDownloadTask Recycle: "+task.getTaskId());
    }
}
