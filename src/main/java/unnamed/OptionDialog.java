/*
 * Shows a bottom sheet with two option rows from dialog_picker_options. Tapping the
 * menu_more_options row calls onOptionOne, and tapping the openSettings row calls onOptionTwo,
 * each only when a listener is set. Either tap then closes the sheet. Dragging the sheet down to
 * hidden also closes it.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class OptionDialog extends BottomSheetDialogFragment {
    /**
     * Optional; with no listener set, taps only close the sheet.
     */
    private OptionListener listener;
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

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.dialog_picker_options, null);
        dialog.setContentView(view);

        LinearLayout optionOne = view.findViewById(R.id.menu_more_options);
        optionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onOptionOne();
                }
                // The dismiss runs after the listener returns, so the listener still sees the
                // dialog attached.
                dismiss();
            }
        });

        LinearLayout optionTwo = view.findViewById(R.id.openSettings);
        optionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onOptionTwo();
                }
                dismiss();
            }
        });

        // The view's parent is the sheet container inside a CoordinatorLayout, which is why the
        // cast can reach its behavior. setBottomSheetCallback replaces any callback set earlier on
        // that behavior rather than adding to it.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
    }

    /**
     * Each method is called once per matching tap, before the sheet dismisses.
     */
    public interface OptionListener {
        void onOptionOne();
        void onOptionTwo();
    }
}
