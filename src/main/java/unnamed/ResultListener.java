/*
 * A callback that receives a result code together with its two message texts.
 */
package unnamed;

public interface ResultListener {
    void onResult(String resultCode, String chiMessage, String engMessage);
}
