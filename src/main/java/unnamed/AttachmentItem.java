/*
 * Wraps one attachment with a DownloadState that starts as Normal. The state getter and setter are
 * synchronized, so a state set on one thread is seen by readers on another.
 */
package unnamed;

public class AttachmentItem {
    public enum DownloadState {
        Normal,
        Queued,
        Started,
        Prepared,
        Downloading,
        Completed,
        Paused
    }

    private ArticleMessage.Attachment attachment;
    private DownloadState state;

    public AttachmentItem(ArticleMessage.Attachment att) {
        super();

        this.attachment = att;
        this.state = DownloadState.Normal;
    }

    public ArticleMessage.Attachment getAttachment() {
        return attachment;
    }

    public synchronized DownloadState getState() {
        return state;
    }

    public synchronized void setState(DownloadState state) {
        this.state = state;
    }
}
