/*
 * Dialog button listener that stores an action code from its constructor but dismisses the dialog
 * on every click, so that code never changes what a click does.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public ConfirmDialogClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cases 0 to 3 and the default all make the same dismiss call, and the which argument is
        // never read.
        switch (action) {
            case 0: {
                dialog.dismiss();
                break;
            }
            case 1: {
                dialog.dismiss();
                break;
            }
            case 2: {
                dialog.dismiss();
                break;
            }
            case 3: {
                dialog.dismiss();
                break;
            }
            default: {
                dialog.dismiss();
            }
        }
    }
}
