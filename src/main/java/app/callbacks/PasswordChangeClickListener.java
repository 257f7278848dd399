/*
 * Validates the change password form on the login screen and sends an updatePassword request with
 * the username, current password and new password; LoginCallback handles the reply. When
 * visiblePasswordField is showing, the current password comes from it and must not be empty.
 * Otherwise it comes from passwordField without an empty check.
 */
package app.callbacks;

import android.view.View;
import android.widget.EditText;

import au.com.telvito.presentation.activities.ActivityLogin;
import au.com.telvito.presentation.activities.LoginCallback;

import app.core.UserProfile;
import app.forms.FormValidator;
import app.network.ApiRequest;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import java.util.HashMap;

public final class PasswordChangeClickListener implements View.OnClickListener {
    public final ActivityLogin activity;
    public final EditText visiblePasswordField;
    public final EditText confirmPasswordField;
    public final EditText newPasswordField;
    public final EditText usernameField;
    public final EditText passwordField;

    public PasswordChangeClickListener(ActivityLogin parent, EditText p_visiblePasswordField, EditText p_confirmPasswordField, EditText p_newPasswordField, EditText p_usernameField, EditText p_passwordField) {
        this.activity = parent;
        this.visiblePasswordField = p_visiblePasswordField;
        this.confirmPasswordField = p_confirmPasswordField;
        this.newPasswordField = p_newPasswordField;
        this.usernameField = p_usernameField;
        this.passwordField = p_passwordField;
    }

    @Override
    public void onClick(View v) {
		boolean isValid = true;
		boolean usePanelData = false;
		String username;
		String password;
		String newPassword;

		// The visibility of visiblePasswordField decides which field holds the current password.
		if (visiblePasswordField.getVisibility() == View.VISIBLE)
			usePanelData = true;
		// Example: with the visible field shown but empty, isValid becomes false, the confirm
		// check still runs, the error is shown and no request is made.
		if (usePanelData) {
			isValid = FormValidator.validateNotEmpty(visiblePasswordField, false);
		}
		// The confirm check is the left operand, so it always runs, even after the empty check
		// failed.
		isValid = FormValidator.validatePasswordConfirm(confirmPasswordField, newPasswordField) && isValid;
		if (!isValid) {
			// Any failed check shows one error and sends nothing.
			AppUtils.showInvalidFieldsError(activity);
			return;
		}
		// In panel mode 2 the username comes from the stored profile
		if (activity.defaultPanel == 2) {
			UserProfile userProfile = UserProfile.loadLoggedInUser();
			username = userProfile.email;
		} else
			username = usernameField.getText().toString();
		if (usePanelData)
			password = visiblePasswordField.getText().toString();
		else
			password = passwordField.getText().toString();
		// The new password field's text is sent, and LoginCallback receives the same username and
		// new password.
		newPassword = newPasswordField.getText().toString();
		HashMap params = new HashMap();
		params.put("username", username);
		params.put("password", password);
		params.put("newPassword", newPassword);
		(new ApiRequest("updatePassword", ApiEnvironments.getBaseUrl(), params)).execute(new LoginCallback(activity, activity, username, newPassword));
    }
}
