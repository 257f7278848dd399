/*
 * Lock screen that swallows the back button, so it stays until unlocked; it offers two click
 * actions and prompts for biometrics straight away when the lock manager allows them.
 */
package au.com.telvito.applock;

import android.os.Bundle;

import app.base.BaseActivity;

import applock.AppLockManager;
import applock.BiometricAuthCallback;
import applock.ScanCropClickListener;
import applock.SwitchClickListener;

import au.com.telvito.R;

public class ActivityLock extends BaseActivity {

    public static final int DEFAULT_MODE = 0;
    @Override
    public final void onBackPressed() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);

		findViewById(R.id.btnUnlock).setOnClickListener(new SwitchClickListener(this,0));
		findViewById(R.id.tvCantUnlock).setOnClickListener(new ScanCropClickListener(this,0));

		// The biometric callback receives this activity so it can act on it once authentication
		// finishes.
		AppLockManager appLockManager = AppLockManager.getInstance();
		if(appLockManager.canUseBiometrics(this, false)){
			appLockManager.authenticate2(this,new BiometricAuthCallback(this));
		}
    }
}
