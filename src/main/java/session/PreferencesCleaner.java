package session;

import android.app.Activity;
import android.content.Intent;

import au.com.telvito.presentation.activities.ActivityLogin;

import app.core.UserProfile;

/**
 * Removes a session that the server no longer accepts (-10010) from the preferences.
 */
public final class PreferencesCleaner {

    /**
     * A screen whose requests can end in a session error.
     */
    public interface SessionErrorListener {
        void onTestDriveSessionError(int status);

        void onAvailabilitySessionError(int status);
    }

    /**
     * Removes the stored user and its app-lock setting.
     */
    public static void clear() {
        UserProfile.logout();
    }

    /**
     * Clears the session, then returns to the login screen in a new task.
     */
    public void clear(Activity activity) {
        clear();
        Intent intent = new Intent(activity, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
