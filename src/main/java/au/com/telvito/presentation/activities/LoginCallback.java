/*
 * When its request succeeds, it returns the activity to the login form, fills the password field
 * with the stored password, and clicks the login button, so attemptLogin runs through the handler
 * set in ActivityLogin.onCreate. If the activity opened on the change-password panel, the stored
 * username is also put into the email field, that field is disabled, and the forgot-password link
 * is hidden. Server errors are recorded with the response text.
 */
package au.com.telvito.presentation.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.telvito.R;

import app.network.ApiRequest;
import app.util.Analytics;

import org.json.JSONObject;

public final class LoginCallback extends ApiRequest.ApiCallback2 {
    public final ActivityLogin login;
    public final String username;
    public final String password;

    @Override
    public final void onSuccess(JSONObject response) {
        super.onSuccess(response);
        this.login.showPage(this.login.getStartPage(R.id.login_form_container), false);
        EditText email = this.login.findViewById(R.id.login_email);
        TextView password = this.login.findViewById(R.id.login_password);
        boolean isPasswordReset = this.login.defaultPanel == 2;
        if (isPasswordReset) {
            email.setText(this.username);
            email.setEnabled(false);
            this.login.findViewById(R.id.login_link_forgot_password).setVisibility(View.INVISIBLE);
        }

        password.setText(this.password);
        this.login.findViewById(R.id.login_submit_button).performClick();
    }

    @Override
    public final void onServerError(int statusCode, String responseString, JSONObject json) {
        super.onServerError(statusCode, responseString, json);
        Analytics.trackScreen(this.login.screenName, "Login failed with " + responseString);
    }

    /**
     * login is used for every view lookup, while baseActivity goes to ApiCallback2.
     */
    public LoginCallback(ActivityLogin activity, ActivityLogin baseActivity, String username, String password) {
        super(baseActivity);
        this.login = activity;
        this.username = username;
        this.password = password;
    }
}
