package pickers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/** A time picker dialog that opens on the time given, in the 12 or 24 hour form asked for. */
public class TimePickerFragment extends DialogFragment {

    public static final String TAG = "TimePickerFragment";

    /** Told the picked hour (0-23) and minute. */
    public interface OnTimePickerListener {
        void onTimeSet(int hour, int minute);
    }

    private int hour;
    private int minute;
    private boolean is24Hour;
    private OnTimePickerListener listener;

    public void setTime(int hour, int minute, boolean is24Hour) {
        this.hour = hour;
        this.minute = minute;
        this.is24Hour = is24Hour;
    }

    public void setOnTimeSetListener(OnTimePickerListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(requireContext(), (view, h, m) -> {
            if (listener != null) listener.onTimeSet(h, m);
        }, hour, minute, is24Hour);
    }
}
