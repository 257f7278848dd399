/*
 * Click listener shared by the start and end drive screens. Kind 0 advances the end fuel gauge
 * level and kind 1 the start level; each writes the new level back to the screen before redrawing
 * the gauge button. Any other kind requests the camera permission, using requestCode as the
 * request code.
 */
package app.callbacks;

import android.view.View;

import app.base.StartDriveActivity;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityEndDrive;
import au.com.telvito.presentation.activities.ActivityStartDrive;

/**
 * Cycles the fuel gauge level on click, or asks for the camera permission.
 * With mode 1 the level steps by 5 out of 9 positions, otherwise by 1 out of 5.
 */
public final class FuelGaugeClickListener implements View.OnClickListener {

    public final int kind;
    public final StartDriveActivity host;
    /**
     * For kinds 0 and 1 this picks the gauge scale; for any other kind it is the permission
     * request code.
     */
    public final int requestCode;

    public FuelGaugeClickListener(StartDriveActivity host, int requestCode, int kind) {
        this.kind = kind;
        this.host = host;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(View button) {
        switch (kind) {
            case 0:
                ActivityEndDrive asdAct = (ActivityEndDrive)host;
                // With requestCode 1 the level steps by 5 modulo 9, so from 0 it goes 5, 1, 6, 2,
                // 7, 3, 8, 4, 0 and visits all nine levels. Otherwise it steps by 1 modulo 5,
                // cycling 0 to 4.
                asdAct.setFuelGaugeImage(
                        asdAct.endFuelGaugeLevel = (
                                (asdAct.endFuelGaugeLevel + (requestCode == 1 ? 5 : 1))
                                % (requestCode == 1 ? 9 : 5)
                        ),
                        R.id.fuel_gauge_btn
                );
                break;
            case 1:
                ActivityStartDrive asd = (ActivityStartDrive)host;
                // Same arithmetic as the end drive branch, applied to the start level.
                asd.setFuelGaugeImage(
                        asd.startFuelGaugeLevel = (
                                (asd.startFuelGaugeLevel + (requestCode == 1 ? 5 : 1))
                                % (requestCode == 1 ? 9 : 5)
                        ),
                        R.id.fuel_gauge_btn
                );
                break;
            default:
                host.requestPermissionIfNeeded(requestCode, "android.permission.CAMERA");
        }
    }
}
