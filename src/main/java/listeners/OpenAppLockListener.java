package listeners;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import applock.AppLockManager;

import au.com.telvito.presentation.activities.ActivityPrefs;
import au.com.telvito.presentation.activities.ActivityPrefs$PrefsFragment$BiometricCallback;

/**
 * The app-lock switch in the settings changes only through the lock prompt: the change is refused
 * here, and the prompt's callback sets the switch and the stored flag. A device that can't
 * authenticate gets the explanation dialog instead.
 */
public final class OpenAppLockListener implements Preference.OnPreferenceChangeListener {
    public final ActivityPrefs.PrefsFragment fragment;
    public final SwitchPreference preference;

    public OpenAppLockListener(ActivityPrefs.PrefsFragment fragment, SwitchPreference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference changed, Object newValue) {
        AppCompatActivity activity = (AppCompatActivity) fragment.requireActivity();
        if (AppLockManager.getInstance().canUseBiometrics(activity, true)) {
            AppLockManager.getInstance().authenticate2(activity, new ActivityPrefs$PrefsFragment$BiometricCallback(newValue, preference));
        }
        return false;
    }
}
