/*
 * Button handler that hides the time picker dialog given at construction; it hides rather than
 * dismisses, so that same dialog object can be shown again.
 */
package app.draw;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

/**
* Hides the dialog window
* 
*/
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final AlertDialog dialog;

    public DismissClickListener(TimePickerDialog timePickerDialog) {
        this.dialog = timePickerDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int value) {
        this.dialog.hide();
    }
}
