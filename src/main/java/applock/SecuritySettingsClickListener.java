/*
 * Opens device biometric or security settings when a dialog's Yes button is pressed. Both action
 * codes make the same openBiometricSettings call with the stored context.
 */
package applock;

import android.content.Context;
import android.content.DialogInterface;

public final class SecuritySettingsClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppLockManager manager;
    /**
     * The context decides how settings open: an activity gets a result code back, and any other
     * context just starts the screen.
     */
    public final Context context;

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (action) {
            case 1:
                AppLockManager.openBiometricSettings(context);
                break;
            default:
                AppLockManager.openBiometricSettings(context);
                break;
        }
    }

    public SecuritySettingsClickListener(AppLockManager manager, Context context, int action) {
        this.action = action;
        this.manager = manager;
        this.context = context;
    }
}
