/*
 * After the base onSuccess, updates the stored profile from the response's user object and writes
 * its review email message and recovery email into the settings form. It then resets the form's
 * two changed flags.
 */
package app.callbacks;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityProfileSettings;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.AppUtils;

import com.newrelic.agent.android.NewRelic;

import org.json.JSONObject;

public final class ProfileSettingsUserHandler extends ApiRequest.ApiCallback2 {
    public final ActivityProfileSettings activity;

    public ProfileSettingsUserHandler(ActivityProfileSettings activity, ActivityProfileSettings context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        super.onSuccess(response);
        if (response == null) return;

        final UserProfile profile = UserProfile.updateFrom(AppUtils.optJSONObject(response, "user"));
        try {
            AppUtils.setTextViewText(activity, R.id.etCustomerReviewEmailMessage, profile.driveReviewEmailMessage);
            AppUtils.setTextViewText(activity, R.id.etRecoveryEmail, profile.m_sSecondEmail);
            // The flags are cleared only after both fields are filled; if setting the text throws,
            // the catch skips this and the flags keep their values.
            activity.recoveryEmailChanged = false;
            activity.reviewMessageChanged = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            NewRelic.recordHandledException(ex);
        }
    }
}
