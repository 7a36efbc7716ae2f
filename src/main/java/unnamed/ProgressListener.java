/*
 * Callbacks for the start, fractional progress, status changes and finish of work.
 */
package unnamed;

public interface ProgressListener {
    public void onStart();
    public void onProgress(float progress);
    public void onStatusChanged(int status);
    public void onFinish();
}
