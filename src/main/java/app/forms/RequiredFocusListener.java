package app.forms;

import android.view.View;
import android.widget.TextView;

public final class RequiredFocusListener implements View.OnFocusChangeListener {
    public final boolean required;

    public RequiredFocusListener(boolean required) {
        this.required = required;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // required is passed as allowEmpty, so true lets an empty field pass.
            FormValidator.validateMaxLength((TextView) view, required);
        }
    }
}
