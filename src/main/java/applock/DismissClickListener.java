/*
 * Closes the dialog whose button was pressed, and the action code selects only the branch that
 * runs. Each listed code dismisses without a check, while an unlisted code first tests the dialog
 * for null.
 */
package applock;

import android.content.DialogInterface;

import au.com.telvito.applock.ActivityLock;
import au.com.telvito.presentation.activities.ActivityProfileSettings;
import au.com.telvito.presentation.activities.ActivitySignature;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import java.io.File;
import java.util.ArrayList;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int action;

    @Override
    public final void onClick(DialogInterface di, int i) {
        // Code 0 is the No button of the logout warning, and codes 1 and 2 are the No buttons of
        // the two biometric settings prompts.
        switch (action) {
            case 6:
                ArrayList listeners = ActivitySignature.listeners;
                di.dismiss();
                break;
            case 4:
                File tempImageFile = ActivityProfileSettings.tempImageFile;
                di.dismiss();
                break;
            case 5:
                File tempImageFile1 = ActivityProfileSettings.tempImageFile;
                di.dismiss();
                break;
            case 0:
                int defaultMode = ActivityLock.DEFAULT_MODE;
                di.dismiss();
                break;
            case 3:
                di.dismiss();
                break;
            case 1:
                di.dismiss();
                break;
            case 2:
                di.dismiss();
                break;
            default:
                int[] pageContainerIds = ActivityStartDrive.pageContainerIds;
                // Only this fallback branch guards against a null dialog; a numbered branch given
                // null would throw NullPointerException on dismiss.
                if (di != null) {
                    di.dismiss();
                    break;
                }
                break;
        }
    }

    public DismissClickListener(int action) {
        this.action = action;
    }
}
