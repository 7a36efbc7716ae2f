package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Indeterminate progress dialog with a message. The message is set before show and may be changed
 * while the dialog is showing.
 */
public class ProgressDialogFragment extends DialogFragment {

    private String message;
    private boolean showing;

    public ProgressDialogFragment() {
        super();
        setCancelable(false);
    }

    private String title;
    private boolean indeterminate = true;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void updateMessage(String message) {
        this.message = message;
        Dialog dialog = getDialog();
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setMessage(message);
        }
    }

    /**
     * True from show until dismiss, including while the fragment transaction is still pending.
     */
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showing = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        showing = false;
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showing = false;
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);
        dialog.setTitle(title);
        dialog.setIndeterminate(indeterminate);
        return dialog;
    }
}
