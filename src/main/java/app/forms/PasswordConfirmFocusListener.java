/*
 * On focus loss, marks the password field by whether its trimmed text has at least 6 characters,
 * then rechecks the confirm field against it.
 */
package app.forms;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public final class PasswordConfirmFocusListener implements View.OnFocusChangeListener {
    public final TextView passwordField;
    public final TextView confirmField;

    public PasswordConfirmFocusListener(TextView passwordField, TextView confirmField) {
        this.passwordField = passwordField;
        this.confirmField = confirmField;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            TextView textView = passwordField;
            String password = textView.getText().toString();
            FormValidator.setFieldValidState(textView, !TextUtils.isEmpty(password) && password.trim().length() >= 6);
            // The confirm field is only rechecked once it holds text, so leaving the password
            // field does not flag an untouched confirm field.
            if (confirmField.getText().toString().length() > 0) {
                FormValidator.validatePasswordConfirm(confirmField, textView);
            }
        }
    }
}
