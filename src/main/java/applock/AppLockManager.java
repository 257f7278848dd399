/*
 * Holds the app-lock helpers: a lazily created shared instance, a stored on/off flag, a biometric
 * capability check that can explain failures in dialogs, and the prompt that asks the user to
 * unlock. Callers check canUseBiometrics before authenticate2. authenticate2 repeats the check
 * silently and does nothing when it fails. Prompt callbacks reach the caller on the main thread
 * through MainThreadExecutor. The enabled flag lives in the "APP" preferences under the
 * pref_applock_key string, and setAppLockEnabled and isAppLockEnabled read and write that same
 * key.
 */
package applock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import au.com.telvito.App;
import au.com.telvito.R;

import app.util.AppUtils;

import java.util.concurrent.Executor;

public final class AppLockManager {
    public static AppLockManager instance;
    public long lastPauseTime = 0;

    /**
     * The null check and assignment are not synchronized, so first use is expected from a single
     * thread.
     */
    public static AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    /**
     * Opens a system screen where the user can enrol a biometric or set a device lock. Request
     * codes 9001 and 9002 let an activity caller tell in onActivityResult which screen returned. A
     * non-activity context cannot receive a result, so it only starts the screen. Below API 23
     * nothing opens.
     */
    public static void openBiometricSettings(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // From API 28 the enrol screen is tried first; if starting it throws, for example
                // because no activity handles that action, the general security settings open
                // instead.
                Intent intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 9001);
                } else {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Intent fallback = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(fallback, 9002);
                } else {
                    context.startActivity(fallback);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 9002);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * commit writes to storage before returning, unlike apply, and that is why the lint warning is
     * suppressed here.
     */
    @SuppressLint("ApplySharedPref")
    public static void setAppLockEnabled(boolean enabled) {
        android.content.SharedPreferences.Editor prefs = App.getPreferences("APP").edit();
        prefs.putBoolean(App.instance.getString(R.string.pref_applock_key), enabled);
        prefs.commit();
    }

    public final void authenticate2(AppCompatActivity activity, BiometricPrompt.AuthenticationCallback biometricCallback) {
        // Passing false means a device that cannot authenticate returns here silently, with no
        // explanation dialog.
        if (!canUseBiometrics((Context) activity, false)) {
            return;
        }
        Executor executor = new MainThreadExecutor();
        // The prompt is tied to the activity, and the callback's methods are delivered through the
        // executor onto the main thread.
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, biometricCallback);
        // 33023 = BIOMETRIC_WEAK | DEVICE_CREDENTIAL
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Acme App is Locked")
                .setSubtitle("Unlock it to continue.")
                .setAllowedAuthenticators(33023)
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Returns true only when the check reports BIOMETRIC_SUCCESS; every other status returns
     * false, whether or not a dialog is shown. With showDialog set, a missing enrolment or a
     * needed security update offers Yes to open settings and No to dismiss. Any other status shows
     * a plain notice.
     */
    public final boolean canUseBiometrics(Context context, boolean showDialog) {
        BiometricManager biometricManager = BiometricManager.from(context);
        int canAuthenticate = biometricManager.canAuthenticate(33023);
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        }
        if (showDialog) {
            if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                AppUtils.createTwoButtonDialog(
                        context,
                        "Feature is not enabled",
                        "You need to setup your device security first. do you want to go to security settings?",
                        "Yes",
                        new SecuritySettingsClickListener(this, context, 0),
                        "No",
                        new DismissClickListener(1)
                ).show();
            } else if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED) {
                AppUtils.createTwoButtonDialog(
                        context,
                        "",
                        "You need to update your device security first. do you want to go to security settings?",
                        "Yes",
                        new SecuritySettingsClickListener(this, context, 1),
                        "No",
                        new DismissClickListener(2)
                ).show();
            } else {
                AppUtils.createOkDialog(context, "", "This feature is not available at this time.").show();
            }
        }
        return false;
    }

    public static boolean isAppLockEnabled(Context context) {
        // Reads false when the key has never been written.
        return App.getPreferences("APP").getBoolean(context.getString(R.string.pref_applock_key), false);
    }

    public static final class MainThreadExecutor implements Executor {
        /**
         * Posting to the main looper's handler runs each command on the UI thread later, even when
         * execute is already called from that thread.
         */
        public final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public final void execute(@NonNull Runnable command) {
            mainHandler.post(command);
        }
    }
}
