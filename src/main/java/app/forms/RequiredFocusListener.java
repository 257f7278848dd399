/*
 * When its view loses focus, checks it as a TextView with validateMaxLength, which requires
 * non-empty text of at most 10 characters.
 */
package app.forms;

import android.view.View;
import android.widget.TextView;

public final class RequiredFocusListener implements View.OnFocusChangeListener {
    public final boolean allowEmpty;

    public RequiredFocusListener(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // An empty field passes when allowEmpty is true.
            FormValidator.validateMaxLength((TextView) view, allowEmpty);
        }
    }
}
