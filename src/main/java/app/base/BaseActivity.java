/*
 * Base activity that traces creation with New Relic, hides the soft keyboard, reports a screen
 * view to analytics when a screen name is set, reports start and stop to New Relic's state
 * monitor, and slides out on finish. It also routes runtime permissions into two hooks that
 * subclasses override. requestPermissionIfNeeded either calls the granted hook at once or asks the
 * system, and the system's answer comes back through onRequestPermissionsResult.
 */
package app.base;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import au.com.telvito.R;

import app.util.Analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.tracing.TraceMachine;

@Instrumented
public class BaseActivity extends AppCompatActivity implements TraceFieldInterface {
    /**
     * Read in onCreate; while it is still null, no screen view is sent.
     */
    public String screenName = null;

    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    @Override
    public final void finish() {
        super.finish();
        // Runs after super.finish so the closing transition slides out to the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TraceMachine.startTracing("BaseActivity");
        try {
            // Pairs with the exitMethod call at the end of onCreate.
            TraceMachine.enterMethod(null, "BaseActivity#onCreate", null);
        } catch (NoSuchFieldError e) {
            // the trace entry is skipped when the field is missing
        }
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden when the screen opens, even if a text field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (this.screenName != null) {
            Analytics.tracker.setScreenName(this.screenName);
            Analytics.tracker.send(new HitBuilders.ScreenViewBuilder()
                .build());
        }
        TraceMachine.exitMethod();
    }

    /**
     * Granted only when every result is granted, so an empty results array counts as denied. Only
     * the first permission name is passed on, or null if there is none.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        // Example: results {GRANTED, DENIED} start as true, and the loop turns them false at the
        // second entry.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        String permission = null;
        if (permissions != null && permissions.length > 0) {
            permission = permissions[0];
        }
        if (granted) {
            onPermissionGranted(requestCode, permission);
        } else {
            onPermissionDenied(requestCode, permission);
        }
    }

    public final void requestPermissionIfNeeded(int requestCode, String permission) {
        // Before Android 6.0, permissions are granted at install time, so the granted hook runs
        // synchronously.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionGranted(requestCode, permission);
            return;
        }

        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode, permission);
        } else {
            // The answer arrives later through onRequestPermissionsResult, with this same request
            // code.
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * Empty by default. It is reached either synchronously from requestPermissionIfNeeded or later
     * from onRequestPermissionsResult, so overrides must handle both paths.
     */
    public void onPermissionGranted(int requestCode, String permission) {
    }

    public void onPermissionDenied(int requestCode, String permission) {
    }

    /**
     * @see com.newrelic.agent.android.background.ApplicationStateMonitor#activityStarted()
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    /**
     * @see com.newrelic.agent.android.background.ApplicationStateMonitor#activityStopped()
     */
    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
