/*
 * One dialog click listener shared by several screens: the kind code set at construction picks
 * what a click does, and the target object is cast to the type that branch expects. Kinds 0 to 2
 * close a screen. Kind 3 accepts an external booking, 4 records a permission state and asks for
 * the next permission, and 5 clears the signature pad and leaves the signature screen. Kind 6
 * swaps to the end drive screen for a return, and any other kind forwards the click to the target
 * as a dialog listener.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.Bundle;

import au.com.telvito.presentation.activities.ActivityBookingAdd;
import au.com.telvito.presentation.activities.ActivityDriveDetails;
import au.com.telvito.presentation.activities.ActivityEndDrive;
import au.com.telvito.presentation.activities.ActivityExternalBookingDetails;
import au.com.telvito.presentation.activities.ActivityLogin;
import au.com.telvito.presentation.activities.ActivitySignature;
import au.com.telvito.presentation.widgets.DrawPad;
import app.util.AppUtils;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * Selects the onClick branch; it must match the target's runtime type, or the cast in that
     * branch throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public DialogActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((ActivityBookingAdd.BookingAddDialogHandler)target).activity.finish();
                break;
            case 1:
                ((ActivityDriveDetails)target).finish();
                break;
            case 2:
                ((DriveEndRequestCallback)target).drive.finish();
                break;
            case 3:
                ((ActivityExternalBookingDetails.ExternalBookingDetailsHandler)target).activity.acceptBooking(true);
                // This is the only branch that dismisses the dialog itself after acting.
                dialog.dismiss();
                break;
            case 4:
                ActivityLogin act = (ActivityLogin)target;
                // Stores value 2 under permission key 2 before the next request, so
                // requestNextPermission sees the updated map.
                act.permissionStates.put(2, 2);
                act.requestNextPermission();
                break;
            case 5:
                ActivitySignature asig = (ActivitySignature)target;
                DrawPad drawPad = asig.signaturePad;
                drawPad.path.reset();
                drawPad.invalidate();
                // Clearing the path and redrawing empties the pad; listeners are then notified
                // with two nulls before the screen finishes.
                ActivitySignature.notifyListeners(null, null);
                asig.finish();
                break;
            case 6:
                TradePlatesCallback dh = (TradePlatesCallback)target;
                Bundle extras = new Bundle();
                extras.putString("purpose", "purpose_return");
                // The current screen finishes first, then the end drive screen is started through
                // startActivityIfFeatureEnabled with purpose set to purpose_return.
                dh.activity.finish();
                AppUtils.startActivityIfFeatureEnabled(dh.activity, ActivityEndDrive.class, extras, false, 0);
                break;
            default:
                ((DialogInterface.OnClickListener)target).onClick(dialog, which);
        }
    }

}
