/*
 * Checked change listener for the start drive screen. Every toggle, on or off, clears the selected
 * customer, as DriveStartTextWatcher does for text edits.
 */
package app.callbacks;

import android.widget.CompoundButton;

import au.com.telvito.presentation.activities.ActivityStartDrive;

/**
 * Listens for checked state changes, then revalidates the form.
 */
public final class StartDriveCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final ActivityStartDrive drive;

    public StartDriveCheckedListener(ActivityStartDrive drive) {
        this.drive = drive;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        drive.clearSelectedCustomer();
    }
}
