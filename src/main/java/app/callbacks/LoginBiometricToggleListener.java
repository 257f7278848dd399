/*
 * When the biometric switch on the login screen is turned on, starts a biometric prompt;
 * BiometricAuthCallback turns the switch back off if the prompt ends in an error.
 */
package app.callbacks;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import au.com.telvito.presentation.activities.ActivityLogin;

import applock.AppLockManager;

public final class LoginBiometricToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final ActivityLogin activity;
    public final SwitchCompat biometricSwitch;

    public LoginBiometricToggleListener(ActivityLogin parent, SwitchCompat swBiometric) {
        this.activity = parent;
        this.biometricSwitch = swBiometric;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch off, or canUseBiometrics returning false, starts no prompt and leaves
        // the switch as set.
        if (AppLockManager.getInstance().canUseBiometrics(activity, true) && isChecked)
			AppLockManager.getInstance().authenticate2(activity, new BiometricAuthCallback(biometricSwitch, isChecked));
    }
}
