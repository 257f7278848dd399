/*
 * Carries a biometric prompt's outcome to the app-lock switch and to AppLockManager, so the two
 * always get the same value. Success applies the stored `enabled` value; an error or a failed
 * attempt applies its negation instead.
 */
package au.com.telvito.presentation.activities;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.preference.SwitchPreference;

import applock.AppLockManager;

public final class ActivityPrefs$PrefsFragment$BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * Must hold a Boolean. Every handler casts and unboxes it, so null or another type throws
     * there.
     */
    public final Object enabled;
    public final SwitchPreference preference;

    public ActivityPrefs$PrefsFragment$BiometricCallback(Object enabled, SwitchPreference preference) {
        super();
        this.enabled = enabled;
        this.preference = preference;
    }

    @Override
    public final void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // Errors and failed attempts share this path. For example, with enabled true, both leave
        // the switch unchecked and the lock off.
        boolean enable = !(Boolean) this.enabled;
        this.preference.setChecked(enable);
        AppLockManager.getInstance().setAppLockEnabled(enable);
    }

    @Override
    public final void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        boolean enable = !(Boolean) this.enabled;
        this.preference.setChecked(enable);
        AppLockManager.getInstance().setAppLockEnabled(enable);
    }

    @Override
    public final void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        boolean enable = ((Boolean) this.enabled).booleanValue();
        this.preference.setChecked(enable);
        AppLockManager.getInstance().setAppLockEnabled(enable);
    }
}
