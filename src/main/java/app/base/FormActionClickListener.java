/*
 * Opens the booking form's vehicle selection on click, passing the form to the static helper.
 */
package app.base;

import android.view.View;

public final class FormActionClickListener implements View.OnClickListener {
    public final AddBookingActivity form;

    public FormActionClickListener(AddBookingActivity form) {
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        AddBookingActivity.openVehicleSelection(this.form);
    }
}
