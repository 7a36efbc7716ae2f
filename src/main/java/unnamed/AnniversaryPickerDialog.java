package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Picks a month and a day without a year, for yearly dates such as anniversaries. Months run from
 * 1 to 12; the day range follows the month, with 29 days for February.
 */
public class AnniversaryPickerDialog extends DialogFragment {

    public interface Listener {
        void onDateSet(int month, int day);

        void onCancel();
    }

    private static final String ARG_MONTH = "ARG_MONTH";
    private static final String ARG_DAY = "ARG_DAY";
    private static final int[] DAYS_IN_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private Listener listener;

    /**
     * Starts at today's month and day.
     */
    public AnniversaryPickerDialog() {
        this(Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    public AnniversaryPickerDialog(int month, int day) {
        Bundle args = new Bundle();
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, day);
        setArguments(args);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int month = Math.max(1, Math.min(12, getArguments().getInt(ARG_MONTH, 1)));
        int day = getArguments().getInt(ARG_DAY, 1);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        String[] monthNames = new String[12];
        String[] symbols = new DateFormatSymbols().getShortMonths();
        for (int i = 0; i < 12; i++) {
            monthNames[i] = symbols[i];
        }
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setValue(month);

        final NumberPicker dayPicker = new NumberPicker(getActivity());
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(DAYS_IN_MONTH[month - 1]);
        dayPicker.setValue(Math.max(1, Math.min(DAYS_IN_MONTH[month - 1], day)));

        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dayPicker.setMaxValue(DAYS_IN_MONTH[newVal - 1]);
            }
        });

        layout.addView(monthPicker);
        layout.addView(dayPicker);

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDateSet(monthPicker.getValue(), dayPicker.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }
}
