/*
 * Turns a salesperson picked from the dropdown into a fresh booking draft and writes the full name
 * into the salesperson field.
 */
package app.base;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import au.com.telvito.R;

import app.core.TokenRecord;
import app.core.UserProfile;
import app.util.AppUtils;

/**
 * Records the salesperson selected from the dropdown and shows the name in the
 * salesperson field.
 */
public final class SalespersonItemClickListener implements AdapterView.OnItemClickListener {

    public final AddBookingActivity form;

    public final ArrayAdapter adapter;

    public SalespersonItemClickListener(AddBookingActivity form, ArrayAdapter adapter) {
        this.form = form;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the listener's own adapter at the clicked position; its items must
        // be UserProfile objects.
        UserProfile worker = (UserProfile) this.adapter.getItem(position);
        AddBookingActivity form = this.form;
        // A new draft replaces any earlier one. The user id goes into expiresAt, the first name
        // into token, and the last name into value; SearchTextWatcher later compares token and
        // value against the typed text.
        form.bookingDraft = new TokenRecord();
        form.bookingDraft.expiresAt = worker.userId;
        form.bookingDraft.token = worker.firstName;
        form.bookingDraft.value = worker.lastName;
        AppUtils.setTextViewText(form, R.id.add_agenda_salesperson, worker.getFullName());
    }
}
