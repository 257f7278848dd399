/*
 * Handles a click in the login code dialog: an empty entry reopens the MFA dialog with false and
 * the stored server response, otherwise the text is sent to attemptLogin.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;

import au.com.telvito.presentation.activities.ActivityLogin;

import org.json.JSONObject;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {
    public final ActivityLogin activity;
    public final EditText textInput;
    public final JSONObject response;

    public LoginDialogClickListener(ActivityLogin parent, EditText p_textInput, JSONObject p_local_response) {
        this.activity = parent;
        this.textInput = p_textInput;
        this.response = p_local_response;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
		String text = textInput.getText().toString();
		// An empty entry shows the dialog again instead of sending a blank code.
		if (text.isEmpty()) {
			ActivityLogin.showMfaDialog(activity, false, response);
			return;
		}
		ActivityLogin.attemptLogin(activity, text);
    }
}
