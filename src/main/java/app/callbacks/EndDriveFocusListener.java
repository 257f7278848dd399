/*
 * Checks the odometer entry on the end-drive screen whenever a field loses focus, by passing the
 * field to validateOdometer. The view must be a TextView, because it is cast without a check.
 */
package app.callbacks;

import android.view.View;
import android.widget.TextView;

import au.com.telvito.presentation.activities.ActivityEndDrive;

public final class EndDriveFocusListener implements View.OnFocusChangeListener {

    public final ActivityEndDrive activity;

    public EndDriveFocusListener(ActivityEndDrive activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            activity.validateOdometer((TextView) view);
        }
    }
}
