/*
 * Text watcher for the start drive screen's address part fields. On each change it reads all eight
 * parts (unit, street number, street name, suburb, city, state, country, postcode), joins them
 * through AppUtils.joinAddress and writes the result to the combined address view. One watcher can
 * serve every part field, because it rereads all of them instead of using the changed text.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppUtils;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

/**
 * Rebuilds the combined driver address whenever one of the address parts changes.
 */
public final class DriverAddressWatcher implements TextWatcher {

    public final ActivityStartDrive drive;

    public DriverAddressWatcher(ActivityStartDrive drive) {
        this.drive = drive;
    }

    @Override
    public final void afterTextChanged(Editable edit) {
    }

    @Override
    public final void beforeTextChanged(CharSequence edit, int start, int before, int count) {
    }

    @Override
    public final void onTextChanged(CharSequence edit, int start, int before, int count) {
        ActivityStartDrive drive = this.drive;
        TextView address = (TextView) drive.findViewById(R.id.driver_field_text_address);
        // The argument order sets the order of the parts in the joined address.
        String addr = AppUtils.joinAddress(
                ((EditText) drive.findViewById(R.id.driver_field_text_unit)).getText().toString(),
                ((EditText) drive.findViewById(R.id.driver_field_text_streetNumber)).getText().toString(),
                ((EditText) drive.findViewById(R.id.driver_field_text_streetName)).getText().toString(),
                ((EditText) drive.findViewById(R.id.driver_field_text_suburb)).getText().toString(),
                ((EditText) drive.findViewById(R.id.driver_field_text_city)).getText().toString(),
                ((EditText) drive.findViewById(R.id.driver_field_text_state)).getText().toString(),
                ((EditText) drive.findViewById(R.id.driver_field_text_country)).getText().toString(),
                ((EditText) drive.findViewById(R.id.driver_field_text_postcode)).getText().toString());
        address.setText(addr);
        // The tag is reset to an empty string each time the address is retyped, so any tag set on
        // the combined view elsewhere is discarded.
        address.setTag("");
        // Button colours are refreshed with true after each change.
        drive.setAddressButtonColors(true);
    }

}
