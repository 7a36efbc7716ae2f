/*
 * Callback that receives an updated integer count value.
 */
package unnamed;

public interface CountUpdateListener {
    void onCountUpdate(int count);
}
