/*
 * Callback stub whose onResult ignores the status code; StatusResultCallback overrides it to
 * deliver the code.
 */
package unnamed;

public class NoOpCallback extends CommonCallbacksStub {
    @Override
    public void onResult(int statusCode) {
    }
}
