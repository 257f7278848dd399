/*
 * When a button of a profile settings delete dialog is pressed, sends a delete request for the
 * logged-in user. Type 0 deletes the licence images and any other type deletes the profile image.
 * Both branches send an empty parameter map to the current environment's base URL and log the same
 * analytics event.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.presentation.activities.ActivityProfileSettings;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.ApiEnvironments;

import java.util.HashMap;

public final class ProfileDeleteClickListener  implements DialogInterface.OnClickListener {
    public final int type;
    public final ActivityProfileSettings activity;

    public ProfileDeleteClickListener(ActivityProfileSettings activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Type 0 selects licence image deletion; every other value falls to profile image
        // deletion.
        switch (type) {
        case 0: {
            HashMap<String, String> params = new HashMap<>();
            String baseUrl = ApiEnvironments.getBaseUrl();
            UserProfile user = UserProfile.loadLoggedInUser();
            // Each deletion has its own callback: license deletion goes to ProfileSettingsRefreshHandler,
            // profile image deletion to ProfileRefreshCallback.
            new ApiRequest("deleteUserLicenseImages", baseUrl, params, user, -1L)
                    .execute(new ProfileSettingsRefreshHandler(activity, activity));
            // Both branches report the same "Update clicked" event, so analytics cannot tell the
            // two deletions apart.
            Analytics.trackScreen(activity.screenName, "Update clicked");
            return;
        }
        default: {
            HashMap<String, String> params = new HashMap<>();
            String baseUrl = ApiEnvironments.getBaseUrl();
            UserProfile user = UserProfile.loadLoggedInUser();
            new ApiRequest("deleteUserProfileImage", baseUrl, params, user, -1L)
                    .execute(new ProfileRefreshCallback(activity, activity));
            Analytics.trackScreen(activity.screenName, "Update clicked");
            return;
        }
        }
    }
}
