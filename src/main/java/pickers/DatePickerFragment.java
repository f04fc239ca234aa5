package pickers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/** A date picker dialog that opens on the date given, no earlier than its minimum date when one is set. */
public class DatePickerFragment extends DialogFragment {

    public static final String TAG = "DatePickerFragment";

    /** Told the picked date; month is 0-based, as in Calendar. */
    public interface OnDatePickerListener {
        void onDateSet(int year, int month, int day);
    }

    private int year;
    private int month;
    private int day;
    private Long minDate;
    private Long maxDate;
    private OnDatePickerListener listener;

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    private String title;

    /** The title the picker shows above the calendar. */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setOnDateSetListener(OnDatePickerListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, y, m, d) -> {
            if (listener != null) listener.onDateSet(y, m, d);
        }, year, month, day);
        if (minDate != null) dialog.getDatePicker().setMinDate(minDate);
        if (maxDate != null) dialog.getDatePicker().setMaxDate(maxDate);
        if (title != null) dialog.setTitle(title);
        return dialog;
    }
}
