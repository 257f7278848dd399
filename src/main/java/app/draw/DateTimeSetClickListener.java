/*
 * Dialog button handler that wipes a date and time selection: it sets every field of both pickers
 * to zero, clears the spinner's value and then hides the time dialog. The index of the clicked
 * button is not used.
 */
package app.draw;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import au.com.telvito.presentation.widgets.DateTimeSpinner;

/**
* Resets both pickers, clears the {@link #spinner} value and hides the time dialog
* 
*/
public final class DateTimeSetClickListener implements DialogInterface.OnClickListener {
    public final AlertDialog dateDialog;
    public final DateTimeSpinner spinner;
    public final AlertDialog timeDialog;

    /**
     * Both dialogs are stored under their AlertDialog supertype, and onClick casts them back; that
     * holds because only this constructor sets the fields.
     */
    public DateTimeSetClickListener(DateTimeSpinner spinner, DatePickerDialog datePickerDialog, TimePickerDialog timePickerDialog) {
        this.spinner =spinner;
        this.dateDialog = datePickerDialog;
        this.timeDialog = timePickerDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        ((DatePickerDialog) dateDialog).updateDate(0, 0, 0);
        ((TimePickerDialog) timeDialog).updateTime(0, 0);
        spinner.clearValue();
        timeDialog.hide();
    }
}
