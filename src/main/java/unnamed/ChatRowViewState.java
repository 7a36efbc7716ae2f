/*
 * Display flags for one chat row, all false until set. ChatAdapter rewrites showName, showTime,
 * grouped and last on every bind of a message row, and holders read them from the row's view
 * state.
 */
package unnamed;

public class ChatRowViewState {

    private boolean showName = false;
    private boolean showTime = false;
    private boolean grouped = false;
    private boolean highlighted = false;
    private boolean last = false;

    public boolean isShowName() {
        return showName;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public boolean isGrouped() {
        return grouped;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
