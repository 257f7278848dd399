/*
 * Sets the first slot of a shared one-element boolean array when a dialog is cancelled, so other
 * listeners holding the same array can see it.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class DriveDetailsCancelFlagListener implements DialogInterface.OnCancelListener {
    public final boolean[] cancelFlag;

    public DriveDetailsCancelFlagListener(boolean[] cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        cancelFlag[0] = true;
    }
}
