package app.base;

import android.view.View;

/**
 * Forwards a click to the form's confirm-selection handler.
 */
public final class SubmitClickListener implements View.OnClickListener {

    public final AddBookingActivity form;

    public SubmitClickListener(AddBookingActivity form) {
        this.form = form;
    }

    @Override
    public void onClick(View v) {
        this.form.onSelectionConfirmed();
    }
}
