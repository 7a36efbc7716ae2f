package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reusable download state shared between a DownloadWorker and the manager. init prepares it for
 * each new download.
 */
public class FileDownloadTask implements DownloadWorker.DownloadTarget {

    /**
     * Static, so every task shares one manager, and each init call overwrites it.
     */
    private static FileDownloadManager manager;

    private Runnable worker;

    /**
     * The Thread on which this task is currently running.
     */
    private Thread thread;

    private String taskId;

    private String name;

    private Object tag;
    private JSONObject extras;

    private URL url;

    private String filePath;

    /**
     * The total number of bytes in this download. This is 0 until the HTTP connection is made.
     */
    private long totalBytes;

    /**
     * The number of bytes downloaded so far.
     */
    private long downloadedBytes;

    /**
     * Creates a task with its worker and binds it to the shared download manager.
     */
    FileDownloadTask() {
        worker = new DownloadWorker(this);
        manager = FileDownloadManager.getInstance();
    }

    /**
     * Prepares the task for a new download and clears the byte counters.
     */
    void init(FileDownloadManager manager, String taskId, URL url, String filePath,
              Object tag, JSONObject extras) {
        // The name field is never set here, so it keeps whatever value it already had.
        FileDownloadTask.manager = manager;
        this.taskId = taskId;
        this.url = url;
        this.filePath = filePath;
        this.totalBytes = 0;
        this.downloadedBytes = 0;

        this.tag = tag;
        this.extras = extras;
    }

    void updateState(int state) {
        manager.changeState(this, state);
    }

    /*
     * Returns the instance's worker, which is needed for thread manipulation.
     */
    Runnable getWorker() {
        return worker;
    }

    public Thread getThread() {
        // Synchronized on the manager, the same lock stopTask holds while reading the thread.
        synchronized (manager) {
            return thread;
        }
    }

    public void setCurrentThread(Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }

    @Override
    public void setThread(Thread thread) {
        setCurrentThread(thread);
    }

    /**
     * Maps a worker state to the manager state; the marker file exists while the download is unfinished.
     */
    @Override
    public void setState(int state) {
        // Unknown worker states follow the STARTED branch. Worker states map as STARTED to
        // PROGRESS, CONNECTED to PROGRESS, PROGRESS to PROGRESS, COMPLETED to FINISH, CANCELLED to FAIL,
        // and ERROR to ERROR.
        int nextState = FileDownloadManager.STATE_ERROR;
        switch (state){
            case DownloadWorker.STATE_STARTED:
            default:
                nextState = FileDownloadManager.STATE_PROGRESS;
                File file = getMarkerFile(filePath);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case DownloadWorker.STATE_CONNECTED:
                nextState = FileDownloadManager.STATE_PROGRESS;
                break;
            case DownloadWorker.STATE_PROGRESS:
                nextState = FileDownloadManager.STATE_PROGRESS;
                break;
            case DownloadWorker.STATE_COMPLETED:
                nextState = FileDownloadManager.STATE_FINISH;
                File file2 = getMarkerFile(filePath);
                if (file2.exists()) {
                    FileUtil.deleteFile(file2);
                }
                break;
            case DownloadWorker.STATE_CANCELLED:
                nextState = FileDownloadManager.STATE_FAIL;
                break;
            case DownloadWorker.STATE_ERROR:
                nextState = FileDownloadManager.STATE_ERROR;
                break;
        }
        updateState(nextState);
    }

    public String getTaskId() {
        return taskId;
    }

    public String getName() {
        return name;
    }

    public Object getTag() {
        return tag;
    }

    public JSONObject getExtras() {
        return extras;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    @Override
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    @Override
    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    /**
     * For example, "a.pdf" gives the marker "a.pdf.marker".
     */
    public static File getMarkerFile(String path){
        return new File(path + ".marker");
    }

    /**
     * Called before the task goes back to the recycle pool; nothing needs clearing.
     */
    void reset() {
    }
}
