/*
 * Single-method callback that receives a selected position as an int.
 */
package unnamed;

public interface OnIndexSelectedListener {
    void onIndexSelected(int index);
}
