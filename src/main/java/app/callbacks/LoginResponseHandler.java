/*
 * Handles the login reply. Three server error codes lead to the MFA dialog or the password update
 * page instead of the usual error alert. Success sets up the signed-in profile, applies the app
 * lock switch and moves on to permission requests.
 */
package app.callbacks;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityLogin;

import applock.AppLockManager;
import app.core.UserProfile;
import app.network.ApiRequest.ApiCallback2;
import app.ocr.TextRecognitionUtil;
import app.util.Analytics;
import app.util.AppUtils;

import com.newrelic.agent.android.NewRelic;

import org.json.JSONObject;

public final class LoginResponseHandler extends ApiCallback2 {
    public final ActivityLogin activity;

    public LoginResponseHandler(ActivityLogin activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onServerError(int errorCode, String errorMsg, JSONObject jErrorObj) {
		// These server codes are handled here instead of the generic error alert
		if (errorCode == -10058) {
			hideProgress();
			// The error body is kept on the activity, so a later -10059 error can reopen the MFA
			// dialog with it.
			activity.pendingObject = jErrorObj;
			ActivityLogin.showMfaDialog(activity, true, jErrorObj);
			return;
		}
		if (errorCode == -10059) {
			hideProgress();
			ActivityLogin.showMfaDialog(activity, false, activity.pendingObject);
			return;
		}
		if (errorCode == -10067) {
			hideProgress();
			activity.showPage(activity.getStartPage(R.id.login_update_pwd_container), false);
			return;
		}
		// Any other code gets the base class error handling and is logged to analytics with its
		// message.
		super.onServerError(errorCode, errorMsg, jErrorObj);
		Analytics.trackScreen(activity.screenName, "Login failed with " + errorMsg);
    }

    @Override
    public void onSuccess(JSONObject jResponse) {
        super.onSuccess(jResponse);
        UserProfile userProfile = null;
        // Unless defaultPanel is 2, any stored session is logged out first.
        if (activity.defaultPanel != 2) {
            UserProfile.logout();
        }
        // If UserProfile.current is still set after that logout, it is reused; with defaultPanel 2
        // the profile is always built from the reply.
        if (activity.defaultPanel != 2 && UserProfile.current != null) {
            userProfile = UserProfile.current;
        } else {
            userProfile = new UserProfile(jResponse);
            // A userId of zero or less counts as a failed login and ends in the "Login failed"
            // dialog.
            if (userProfile.userId <= 0) {
                userProfile = null;
            } else {
                // The new profile becomes current and is saved, then text recognition info is
                // stored and NewRelic's user id is set to the email.
                UserProfile.current = userProfile;
                userProfile.save();
                TextRecognitionUtil.saveTextRecognitionInfo(jResponse);
                NewRelic.setUserId(userProfile.email);
                userProfile = UserProfile.current;
            }
        }
        if (userProfile != null) {
            SwitchCompat swAppLock = (SwitchCompat)activity.findViewById(R.id.swAppLock);
            boolean z = true;
            AppLockManager instance = AppLockManager.getInstance();
            // App lock is turned on only when swAppLock is both enabled and checked.
            if (!swAppLock.isEnabled() || !swAppLock.isChecked()) {
                z = false;
            }
            instance.setAppLockEnabled(z);
            activity.requestNextPermission();
            Analytics.trackScreen(activity.screenName, "Login successful");
            return;
        }
        AppUtils.createOkDialog(activity, "Login failed", "").show();
        Analytics.trackScreen(activity.screenName, "Login failed");
    }
}
