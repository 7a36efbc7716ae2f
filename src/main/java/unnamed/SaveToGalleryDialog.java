/*
 * Shows an alert dialog titled menu_other_options. Its rows come from labels, and each row is
 * paired by index with an action string in actions. Picking the row whose action is
 * ACTION_SAVE_TO_GALLERY calls the listener's onSaveToGallery; other actions do nothing.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class SaveToGalleryDialog extends DialogFragment {
    /**
     * Parallel to labels: entry i names the action for label i, so both lists must grow together.
     */
    private ArrayList<String> actions;
    static final String ACTION_SAVE_TO_GALLERY = "ACTION_SAVE_TO_GALLERY";
    private SaveListener listener;
    private ArrayList<String> labels;

    public interface SaveListener {
        void onSaveToGallery();
    }

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    public SaveToGalleryDialog() {
        super();

        // A retained fragment keeps its fields, the listener included, across configuration
        // changes.
        setRetainInstance(true);

        this.labels = new ArrayList<>();
        this.actions = new ArrayList<>();
    }

    public SaveToGalleryDialog(Context context) {
        this();

        this.labels.add(context.getString(R.string.menu_save_to_gallery));
        this.actions.add(ACTION_SAVE_TO_GALLERY);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An instance made with the no-argument constructor has no entries, so the default save
        // row is added here. With the Context constructor the lists are already filled, and
        // nothing is duplicated.
        if (this.labels.isEmpty()) {
            this.labels.add(getString(R.string.menu_save_to_gallery));
            this.actions.add(ACTION_SAVE_TO_GALLERY);
        }
        ArrayList<String> arrayList = this.labels;
        String[] items = arrayList.toArray(new String[arrayList.size()]);
        builder.setTitle(R.string.menu_other_options);
        // Clicking an item in this list closes the dialog by itself, so no dismiss call is needed.
        builder.setItems((CharSequence[]) items, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                String action = SaveToGalleryDialog.this.actions.get(index);
                if (action.equals(SaveToGalleryDialog.ACTION_SAVE_TO_GALLERY)) {
                    if (SaveToGalleryDialog.this.listener!=null) {
                        SaveToGalleryDialog.this.listener.onSaveToGallery();
                    }
                }
            }
        });
        return builder.create();
    }
}
