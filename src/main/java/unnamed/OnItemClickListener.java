/*
 * Callback that receives the clicked view and its adapter position; TaskViewHolder invokes it.
 */
package unnamed;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
