package app.forms;

import android.view.View;
import android.widget.TextView;

public final class PasswordMatchFocusListener implements View.OnFocusChangeListener {
    public final TextView confirmField;
    public final TextView passwordField;

    public PasswordMatchFocusListener(TextView confirmField, TextView passwordField) {
        this.confirmField = confirmField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // The background is set on confirmField, and the length rule runs against
            // passwordField's text.
            FormValidator.validatePasswordConfirm(confirmField, passwordField);
        }
    }
}
