/*
 * Routes a dialog button press to one of several fixed behaviours, chosen by the action code given
 * at construction, and casts the stored target to the type that code expects. Codes 0 and 1 log
 * the user out, clear stored preferences and restart at the login screen in a fresh task. Codes 2
 * and 3 finish an activity held by a listener object, 4 opens the exact-alarm permission screen
 * and 5 completes the driver step. Any other code forwards the click to the target as a listener.
 */
package applock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import au.com.telvito.applock.ActivityLock;
import au.com.telvito.presentation.activities.ActivityBookingUpdate;
import au.com.telvito.presentation.activities.ActivityLogin;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.callbacks.EnquiryOnlyResponseHandler;
import app.core.UserProfile;
import app.network.ApiRequest;
import session.PreferencesCleaner;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    @Override
    public final void onClick(DialogInterface di, int which) {
        // The target's runtime type must match the action, or the cast throws ClassCastException;
        // for example, action 0 with a target that is not an ActivityLock.
        switch (action) {
            case 0:
                ActivityLock lock = (ActivityLock) target;
                UserProfile.logout();
                PreferencesCleaner.clear();
                Intent intent = new Intent(lock, ActivityLogin.class);
                // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back
                // cannot return past the login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                lock.startActivity(intent);
                lock.finish();
                break;
            case 3:
                ((EnquiryOnlyResponseHandler) target).activity.finish();
                break;
            case 5:
                ActivityStartDrive startDrive = (ActivityStartDrive) target;
                startDrive.finishDriverStep();
                if (di != null) {
                    di.dismiss();
                    break;
                }
                break;
            case 2:
                ((ActivityBookingUpdate.FinishActivityListener) target).activity.finish();
                break;
            case 1:
                ApiRequest.ApiCallback2 callback2 = (ApiRequest.ApiCallback2) target;
                UserProfile.logout();
                PreferencesCleaner.clear();
                Intent intent1 = new Intent(callback2.context, ActivityLogin.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                callback2.context.startActivity(intent1);
                // The stored context need not be an activity, and only when it is one is there a
                // screen to finish after login starts.
                if (callback2.context instanceof Activity) {
                    ((Activity) callback2.context).finish();
                    break;
                }
                break;
            case 4:
                ActivityLogin login = (ActivityLogin) target;
                Intent intent2 = new Intent(
                        "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                        Uri.parse(new StringBuilder("package:").append(login.getPackageName()).toString())
                );
                try {
                    // If the settings screen starts, state key 2 is set to 1 and the result
                    // arrives later; if launching throws, it is set to 2 and the login screen
                    // moves straight on to its next permission request.
                    login.startActivityForResult(intent2, 1001);
                    login.permissionStates.put(2, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    login.permissionStates.put(2, 2);
                    login.requestNextPermission();
                }
                break;
            default:
                ((DialogInterface.OnClickListener) target).onClick(di, which);
                break;
        }
    }

    public ActionDialogClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }
}
