/*
 * Receives the biometric prompt's outcome for the lock screen. Errors and failed attempts only
 * pass to the base class, so the lock activity stays open after them, while a successful unlock
 * ends it.
 */
package applock;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import au.com.telvito.applock.ActivityLock;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final ActivityLock activity;

    @Override
    public final void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        // Nothing else happens on an error or cancel, so the lock screen remains showing.
        super.onAuthenticationError(errorCode, errString);
    }

    @Override
    public final void onAuthenticationFailed() {
        super.onAuthenticationFailed();
    }

    @Override
    public final void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        // The caller sees a successful unlock when the lock activity finishes.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public BiometricAuthCallback(ActivityLock activity) {
        super();
        this.activity = activity;
    }
}
