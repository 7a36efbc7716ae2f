/*
 * Shows a bottom sheet from dialog_sheet_user_options with two buttons. Each tap calls the
 * listener's matching method when one is set and then closes the sheet; dragging the sheet down to
 * hidden also closes it. The second button's visibility comes from setButtonVisibility and is read
 * while the dialog is set up.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SheetOptionsDialog extends BottomSheetDialogFragment {
    private OptionsListener listener;
    private TextView firstOption;
    private TextView secondOption;
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View view, float slideOffset) {
        }
    };
    /**
     * Defaults to visible. It is applied only in setupDialog, so it must be set before the sheet
     * is shown to take effect.
     */
    private int buttonVisibility = View.VISIBLE;

    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.dialog_sheet_user_options, null);
        dialog.setContentView(view);

        firstOption = view.findViewById(R.id.menu_first_button);
        firstOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onFirstOption();
                }
                // The dismiss runs after the listener returns, whether or not a listener was set.
                dismiss();
            }
        });

        secondOption = view.findViewById(R.id.menu_button_second);
        secondOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onSecondOption();
                }
                dismiss();
            }
        });
        // Applied after the click listener is set, so a hidden button keeps its listener but
        // cannot be tapped.
        secondOption.setVisibility(buttonVisibility);

        // setBottomSheetCallback replaces any callback set earlier on the behavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
    }

    /**
     * Tag the sheet is shown under.
     */
    public String dialogTag() {
        return "SheetOptionsDialog";
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE. A value set after setupDialog has run
     * changes nothing until the dialog is set up again.
     */
    public void setButtonVisibility(int visibility) {
        this.buttonVisibility = visibility;
    }

    /**
     * onFirstOption answers menu_first_button, and onSecondOption answers menu_button_second.
     */
    public interface OptionsListener {
        void onFirstOption();
        void onSecondOption();
    }
}
