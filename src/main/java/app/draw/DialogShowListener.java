/*
 * Show listener that sets the spinner's pickerShowing flag to false at the moment the dialog
 * appears, using the spinner it was built with.
 */
package app.draw;

import android.content.DialogInterface;

import au.com.telvito.presentation.widgets.DateTimeSpinner;

/**
* Resets the {@link DateTimeSpinner#pickerShowing} field when the dialog is shown
* 
*/
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final DateTimeSpinner spinner;

    public DialogShowListener(DateTimeSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        spinner.pickerShowing = false;
    }
}
