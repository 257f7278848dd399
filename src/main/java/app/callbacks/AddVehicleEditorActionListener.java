/*
 * Turns an editor action from the keyboard, such as pressing Done or Enter, into a click on the
 * add-vehicle screen's next button, so submitting the field behaves like tapping that button.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityAddVehicle;

public final class AddVehicleEditorActionListener implements TextView.OnEditorActionListener {

    public final ActivityAddVehicle activity;

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        View button = activity.findViewById(R.id.startdrive_add_next_btn);
        if (button != null)
            button.performClick();
        // Returning false reports the action as not consumed, so the text view may still apply its
        // default handling.
        return false;
    }

    public AddVehicleEditorActionListener(ActivityAddVehicle activity) {
        this.activity = activity;
    }
}
