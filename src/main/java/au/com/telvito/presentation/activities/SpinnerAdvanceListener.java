/*
 * When the keyboard's Next or Done action fires in one of two text fields, it opens the matching
 * spinner's dropdown: postcode leads to the country spinner, and the group code leads to the
 * referral spinner. Fields are matched by reference, so any other field is ignored, and returning
 * false keeps the keyboard's default handling.
 */
package au.com.telvito.presentation.activities;

import android.view.KeyEvent;
import android.widget.TextView;

import au.com.telvito.presentation.widgets.NoDefaultSpinner;

public final class SpinnerAdvanceListener implements TextView.OnEditorActionListener {
    public final TextView postcodeField;
    public final NoDefaultSpinner countrySpinner;
    public final TextView groupCodeField;
    public final NoDefaultSpinner hearFromSpinner;

    @Override
    public final boolean onEditorAction(TextView field, int actionId, KeyEvent event) {
        // 5 and 6 are EditorInfo.IME_ACTION_NEXT and IME_ACTION_DONE.
        if (actionId == 5 || actionId == 6) {
            if (this.postcodeField == field) {
                this.countrySpinner.performClick();
            } else if (this.groupCodeField == field) {
                this.hearFromSpinner.performClick();
            }
        }

        return false;
    }

    public SpinnerAdvanceListener(TextView postcodeField, NoDefaultSpinner countrySpinner, TextView groupCodeField, NoDefaultSpinner hearFromSpinner) {
        this.postcodeField = postcodeField;
        this.countrySpinner = countrySpinner;
        this.groupCodeField = groupCodeField;
        this.hearFromSpinner = hearFromSpinner;
    }
}
