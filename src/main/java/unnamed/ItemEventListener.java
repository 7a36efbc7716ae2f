/*
 * Callback that reports a named event from a view at a list position.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;

public interface ItemEventListener {
    void onItemEvent(@NonNull View view, int position, @NonNull String event);
}
