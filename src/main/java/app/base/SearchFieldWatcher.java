package app.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import app.core.Driver;
import app.network.ApiRequest;
import app.util.FormViews;

import au.com.telvito.R;

// Text watcher that forgets the selected driver, their details, pending requests and photos once the watched text
// no longer matches the selected driver.
public final class SearchFieldWatcher implements TextWatcher {
    /**
     * Held for the watcher's lifetime; every change reads and clears fields on this activity.
     */
    public final AddBookingActivity owner;
    public SearchFieldWatcher(AddBookingActivity owner) { this.owner = owner; }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

    @Override
    public void afterTextChanged( Editable s ) {}

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count ) {

        // Ignore changes while the flag is set.
        if( owner.unusedFlag ) return;

        // Both sides are lower-cased, so the match ignores case, e.g. "AB12" in the field still
        // matches licence "ab12".
        String text = s.toString().toLowerCase();
        Driver driver = owner.driverDetails;

        // The text no longer matches the selected driver, so clear everything that belongs to that driver.
        if( driver != null && !driver.licenceNumber.toLowerCase().equals( text ) ) {
            // Cleared before the fields are emptied, so any watcher fired by these setText calls
            // that checks driverDetails finds null and does nothing.
            owner.driverDetails = null;
            owner.firstNameField.setText( "" );
            owner.lastNameField.setText( "" );
            owner.phoneField.setText( "" );
            owner.emailField.setText( "" );

            // A null request field means nothing is outstanding; each one is cancelled on its own.
            ApiRequest lookupRequest = owner.frontPhotoDownload;
            if( lookupRequest != null ) lookupRequest.cancel();
            ApiRequest detailsRequest = owner.backPhotoDownload;
            if( detailsRequest != null ) detailsRequest.cancel();
            ApiRequest frontPhotoRequest = owner.frontPhotoRequest;
            if( frontPhotoRequest != null ) frontPhotoRequest.cancel();
            ApiRequest backPhotoRequest = owner.backPhotoRequest;
            if( backPhotoRequest != null ) backPhotoRequest.cancel();

            // Put the placeholder image back on both photo views.
            int[] photoIds = { R.id.driver_photo_front, R.id.driver_photo_back };
            // The bound of 2 must match the length of photoIds.
            for( int i = 0; i < 2; i++ ) {
                ImageView photoView = ( ImageView )owner.findViewById( photoIds[i] );
                photoView.setImageResource( R.drawable.ic_addphoto );
                photoView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
            }
            owner.frontPhoto = null;
            owner.backPhoto = null;
            owner.clearDocuments();

            // Errors are cleared first, then validation runs again against the emptied fields.
            FormViews.applyValues( owner.additionalFieldsContainer, owner.additionalFields );
            FormViews.applyValidity( owner.additionalFieldsContainer, owner.additionalFields );
        }
    }
}
