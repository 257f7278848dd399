/*
 * Opens a DatePickerDialog on the device's current date and passes the chosen date unchanged to
 * the hosting activity.
 */
package dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A date picker opened on today's date. The picked date goes to the hosting activity, which
 * implements DatePickerListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * monthOfYear is zero-based as in Calendar, so January arrives as 0.
     */
    public interface DatePickerListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new Calendar is read each time the dialog is built, so a recreated dialog also opens
        // on the current date.
        final Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The hosting activity must implement DatePickerListener, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        ((DatePickerListener) getActivity()).onDateSet(view, year, monthOfYear, dayOfMonth);
    }
}
