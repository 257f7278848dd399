/*
 * Button listener that closes its dialog; the booking-change confirmation uses it for Dismiss.
 */
package app.base;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
