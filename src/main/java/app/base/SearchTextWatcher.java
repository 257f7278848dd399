/*
 * Drops the form's booking draft as soon as the typed text no longer matches the draft's stored
 * name.
 */
package app.base;

import android.text.Editable;
import android.text.TextWatcher;

import app.core.TokenRecord;

public final class SearchTextWatcher implements TextWatcher {

    public final AddBookingActivity form;

    public SearchTextWatcher(AddBookingActivity form) {
        this.form = form;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: with token "Ann" and value "Lee" the expected text is "ann lee". Typing "ANN
        // LEE" keeps the draft, while "Ann Le" clears it. A null token or value appears as "null"
        // in that expected text.
        String text = s.toString().toLowerCase();
        TokenRecord draft = this.form.bookingDraft;
        if (draft != null && !text.equals(String.format("%s %s", draft.token,
            draft.value).toLowerCase())) {
            this.form.bookingDraft = null;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
