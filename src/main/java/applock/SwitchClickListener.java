/*
 * Handles a view click by the action code given at construction and casts the stored target to the
 * type that code needs. Code 0 starts biometric unlock on the lock screen, 1 shows a dialog and 2
 * opens profile settings from the feed. Codes 4 and 5 open a selection dialog for a booking or
 * driving form. Code 3 counts quick taps on the login screen to toggle developer mode, and other
 * codes pop the fragment back stack.
 */
package applock;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import au.com.telvito.applock.ActivityLock;
import au.com.telvito.presentation.activities.ActivityExternalBooking;
import au.com.telvito.presentation.activities.ActivityFeed;
import au.com.telvito.presentation.activities.ActivityLogin;

import app.base.AddBookingActivity;
import app.base.StartDriveActivity;
import app.util.AppUtils;
import app.util.FormViews;


public final class SwitchClickListener implements View.OnClickListener {
    public final int action;
    public final View.OnCreateContextMenuListener target;

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 1:
                Dialog dialog = (Dialog) target;
                int startPage = ActivityExternalBooking.START_PAGE;
                dialog.show();
                break;
            case 5:
                StartDriveActivity startDrive = (StartDriveActivity) target;
                // The clicked view must be a Button, and the selection dialog receives it together
                // with the requirements list.
                FormViews.showSelectionDialog(startDrive, (Button) view, startDrive.requirements);
                break;
            case 0:
                ActivityLock lock = (ActivityLock) target;
                // The quiet check means an unavailable device shows neither a dialog nor a prompt;
                // authenticate2 then repeats the same check.
                if (AppLockManager.getInstance().canUseBiometrics(lock, false)) {
                    AppLockManager.getInstance().authenticate2(lock, new BiometricAuthCallback(lock));
                    return;
                }
                return;
            case 4:
                AddBookingActivity addBooking = (AddBookingActivity) target;
                FormViews.showSelectionDialog(addBooking, (Button) view, addBooking.additionalFields);
                break;
            case 3:
                ActivityLogin login = (ActivityLogin) target;
                // More than ten taps, each within 300 ms of the last, toggle developer mode
                long timeMillis = System.currentTimeMillis() - login.lastRequestTime;
                // Example: a slow tap sets the count to 0, the next ten quick taps raise it to 10,
                // and the following quick tap finds it above 9, flips the mode and resets the
                // count.
                if (timeMillis < 300) {
                    long actionTime = login.lastActionTime;
                    if (actionTime > 9) {
                        login.lastActionTime = 0;
                        login.hasMultipleRegions = !login.hasMultipleRegions;
                        // Called after the flag is flipped, so it sees the new mode.
                        login.updateRegionSelector(true);
                        StringBuilder sb = new StringBuilder();
                        sb.append("Developer mode is ");
                        sb.append(login.hasMultipleRegions ? "on" : "off");
                        AppUtils.createOkDialog(login, "Developer mode", sb.toString()).show();
                    } else {
                        login.lastActionTime = actionTime + 1;
                    }
                } else {
                    login.lastActionTime = 0;
                }
                // The time is stamped after every tap, counted or not, so the 300 ms gap is
                // measured from one tap to the next.
                login.lastRequestTime = System.currentTimeMillis();
                break;
            case 2:
                ActivityFeed feed = (ActivityFeed) target;
                ActivityFeed instance = ActivityFeed.instance;
                feed.openProfileSettings();
                break;
            // Every unlisted action value lands here and expects the scanner's crop fragment.
            default:
                Fragment cropFragment = (Fragment) target;
                // requireActivity throws if the fragment is detached; otherwise the pop happens
                // synchronously, before the click handler returns.
                cropFragment.requireActivity().getSupportFragmentManager().popBackStackImmediate();
                break;
        }
    }

    public SwitchClickListener(View.OnCreateContextMenuListener target, int action) {
        this.action = action;
        this.target = target;
    }
}
