/*
 * Dialog button listener for the profile settings screen. Kind 0 hands the screen to
 * ActivityProfileSettings.navigateBack, and every other kind finishes it. The button pressed does
 * not change the result.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.presentation.activities.ActivityProfileSettings;

public final class ProfileSettingsDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final ActivityProfileSettings settings;

    public ProfileSettingsDialogListener(ActivityProfileSettings settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ActivityProfileSettings.navigateBack(settings);
                break;
            default:
                settings.finish();
        }
    }
}
