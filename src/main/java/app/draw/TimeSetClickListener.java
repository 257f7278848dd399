/*
 * Dialog button handler that clears the spinner's value on any click; it ignores which button was
 * pressed and leaves the dialog open.
 */
package app.draw;

import android.content.DialogInterface;

import au.com.telvito.presentation.widgets.DateTimeSpinner;

/**
* Clears the {@link DateTimeSpinner}
* 
*/
public final class TimeSetClickListener implements DialogInterface.OnClickListener  {
    public final DateTimeSpinner spinner;

    public TimeSetClickListener(DateTimeSpinner value) {
        spinner = value;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        spinner.clearValue();
    }
}
