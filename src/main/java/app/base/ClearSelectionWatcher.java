package app.base;

import android.text.Editable;
import android.text.TextWatcher;

// Text watcher that clears the selected driver and the customer field when the user edits the watched field.
public final class ClearSelectionWatcher implements TextWatcher {
    public final AddBookingActivity owner;
    public ClearSelectionWatcher(AddBookingActivity owner) { this.owner = owner; }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

    @Override
    public void afterTextChanged( Editable s ) {}

    /**
     * Any edit clears the selection, even one that leaves the same text.
     */
    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count ) {

        // Ignore changes while the flag is set.
        if( owner.unusedFlag ) return;

        // When the user edits the customer selection fields, assume that it no longer represents the customer that
        // was selected.
        if( owner.driverDetails != null ) {
            // Set to null first, so the customerField change below re-enters this watcher and
            // returns without doing anything.
            owner.driverDetails = null;
            owner.customerField.setText( "" );
        }
    }
}
