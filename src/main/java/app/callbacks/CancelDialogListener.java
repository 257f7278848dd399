/*
 * Dialog button handler that cancels the clicked dialog instead of only dismissing it, whichever
 * button was pressed.
 */
package app.callbacks;

import android.content.DialogInterface;

/** Cancels the dialog on click. */
public final class CancelDialogListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
