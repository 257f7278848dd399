/*
 * Makes the keyboard's Go action press a given button, so submitting from a text field acts like
 * tapping that button.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EnterKeyClickListener implements TextView.OnEditorActionListener
{
    public final Button button;

    public EnterKeyClickListener(final Button actionButton)
    {
        button = actionButton;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO)
            button.performClick();
        // False leaves the action unconsumed for default handling.
        return false;
    }
}
