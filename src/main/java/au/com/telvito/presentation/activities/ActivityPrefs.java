/*
 * Hosts the preference screen. onCreate puts PrefsFragment into the window inside New Relic trace
 * calls, and onStart and onStop report to ApplicationStateMonitor. The fragment inflates
 * R.xml.preferences. Once its view exists, it wires the app-lock switch: the switch is enabled by
 * BiometricManager's status, checked from AppLockManager, and its changes are handed to
 * OpenAppLockListener.
 */
package au.com.telvito.presentation.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import applock.AppLockManager;

import au.com.telvito.R;

import listeners.OpenAppLockListener;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.tracing.TraceMachine;

@Instrumented
public class ActivityPrefs extends AppCompatActivity implements TraceFieldInterface {

    /**
     * Empty: any trace passed in is dropped.
     */
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The body runs once and returns; when enterMethod throws NoSuchFieldError it runs
        // without tracing.
        TraceMachine.startTracing("ActivityPrefs");
        while (true) {
            boolean traced = true;
            try {
                TraceMachine.enterMethod(null, "ActivityPrefs#onCreate", null);
            } catch (NoSuchFieldError ignored) {
                traced = false;
            }

            // Runs after enterMethod, so the base creation work falls inside the traced section.
            super.onCreate(savedInstanceState);
            // The fragment goes straight into the window's content container, so no layout is set
            // here. replace drops any fragment already in that container.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();

            // exitMethod is paired only with a successful enterMethod, which keeps the trace calls
            // balanced.
            if (traced) {
                TraceMachine.exitMethod();
            }
            return;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public final void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    public static class PrefsFragment extends PreferenceFragmentCompat {

        public static final int DEFAULT_MODE = 0;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            ListPreference modePreference = (ListPreference) findPreference(getString(R.string.pref_camera_mode_key));
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            SwitchPreference preference = (SwitchPreference) findPreference(getString(R.string.pref_applock_key));
            // findPreference gives null when the key isn't in the inflated XML. In that case the
            // switch is left unwired.
            if (preference != null) {
                AppLockManager.getInstance();
                // Asks about the combined authenticator set: device credential, strong biometrics
                // or weak biometrics.
                int status = BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        | BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.BIOMETRIC_WEAK);
                // The switch stays usable when authentication works now, or can work after the
                // user enrolls or updates. Any other status greys it out but leaves its checked
                // state as set below.
                preference.setEnabled(status == BiometricManager.BIOMETRIC_SUCCESS ||
                        status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
                        status == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED);

                // The checked state comes from AppLockManager, overriding whatever value the
                // preference had stored.
                preference.setChecked(AppLockManager.getInstance().isAppLockEnabled(getContext()));
                preference.setOnPreferenceChangeListener(new OpenAppLockListener(this, preference));
            }
        }
    }
}
