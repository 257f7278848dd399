/*
 * Text watcher for the start drive screen that clears the selected customer each time the watched
 * text changes, including on each keystroke. The before and after callbacks do nothing.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

import au.com.telvito.presentation.activities.ActivityStartDrive;

/**
 * Watches text changed events. Once the text changes, it validates the form.
 */
public final class DriveStartTextWatcher implements TextWatcher {

    public final ActivityStartDrive drive;

    public DriveStartTextWatcher(ActivityStartDrive drive) {
        this.drive = drive;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for every change, not once per editing session.
        drive.clearSelectedCustomer();
    }

}
