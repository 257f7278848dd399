package app.forms;

import android.view.View;
import android.widget.TextView;

public final class PasswordMatchFocusListener implements View.OnFocusChangeListener {
    public final TextView passwordField;
    public final TextView confirmField;

    public PasswordMatchFocusListener(TextView passwordField, TextView confirmField) {
        this.passwordField = passwordField;
        this.confirmField = confirmField;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // The background is set on passwordField, and the length rule runs against
            // confirmField's text.
            FormValidator.validatePasswordConfirm(passwordField, confirmField);
        }
    }
}
