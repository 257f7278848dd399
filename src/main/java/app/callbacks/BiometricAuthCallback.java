package app.callbacks;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;

/**
 * Flips the switch to the opposite of targetState when authentication ends in an error, so the
 * switch keeps the new state only on success.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final SwitchCompat switchView;
    public final boolean targetState;

    public BiometricAuthCallback(SwitchCompat swBiometric, boolean expectedState) {
        this.switchView = swBiometric;
        this.targetState = expectedState;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        this.switchView.setChecked(!this.targetState);
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // A rejected attempt leaves the prompt open for another try, which ends in success or an
        // error, so the switch is left as it is.
    }
}
