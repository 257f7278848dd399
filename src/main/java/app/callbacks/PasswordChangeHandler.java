/*
 * After a password change request succeeds, updates the stored user profile from the response's
 * user object, clears both new-password fields and shows a success dialog.
 */
package app.callbacks;

import android.widget.EditText;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityProfileSettings;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.AppUtils;

import org.json.JSONObject;

public final class PasswordChangeHandler extends ApiRequest.ApiCallback2 {
    public final ActivityProfileSettings activity;

    public PasswordChangeHandler(ActivityProfileSettings activity, ActivityProfileSettings parent) {
        super(parent);
        this.activity = activity;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        super.onSuccess(response);
        // A null response stops here after the base class has handled it, leaving the fields as
        // typed.
        if (response == null) return;

        UserProfile.updateFrom(AppUtils.optJSONObject(response, "user"));
        // Any exception while finding the fields or showing the dialog is swallowed, so the
        // profile update above still stands but no dialog appears.
        try {
            EditText et = (EditText) activity.findViewById(R.id.etNewPassword);
            et.setText("");
            et = (EditText) activity.findViewById(R.id.etNewPasswordConfirm);
            et.setText("");

            AppUtils.createOkDialog(activity, activity.getString(R.string.settings_edituser_password_changed_successfully_title), activity.getString(R.string.settings_edituser_password_changed_successfully)).show();
        } catch (Exception ignored) {}
    }
}
