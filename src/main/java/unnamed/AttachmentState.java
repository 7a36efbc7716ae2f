/*
 * Holds a chat row's transfer progress on top of the shared row display flags: a download state
 * that starts at Normal, plus transferred and size counters that start at zero.
 */
package unnamed;

public class AttachmentState extends ChatRowViewState {

    private DownloadState state = DownloadState.Normal;
    private long transferred;
    private long size;

    /**
     * Only the state accessors lock on this object; the two counters are plain reads and writes.
     */
    public synchronized DownloadState getState() {
        return state;
    }

    public synchronized void setState(DownloadState state) {
        this.state = state;
    }

    public long getTransferred() {
        return transferred;
    }

    public void setTransferred(long transferred) {
        this.transferred = transferred;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public enum DownloadState {
        Normal,
        Downloading,
        Completed,
        Sending,
    }
}
