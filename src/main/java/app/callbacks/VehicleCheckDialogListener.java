/*
 * Dialog button listener that takes the parent's activity to the vehicle check page. Action 0
 * first pops the top entry off that activity's page stack; any other action shows the page
 * directly.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.R;

public final class VehicleCheckDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final TradePlatesCallback parent;

    public VehicleCheckDialogListener(TradePlatesCallback parent, int action) {
        this.action = action;
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                parent.activity.pageStack.pop();
                parent.activity.showPage(R.id.startdrive_vehicle_check, false);
                break;
            }
            default: {
                parent.activity.showPage(R.id.startdrive_vehicle_check, false);
            }
        }
    }
}
