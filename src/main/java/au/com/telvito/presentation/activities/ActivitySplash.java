/*
 * Shows the splash layout, waits, then either opens the lock screen when app lock is enabled or
 * moves on to login or the feed. The wait is 1000 ms, or 0 when either self-loan reminder flag
 * came in the launching Intent, and navigateNext forwards both flags. A lock result other than OK
 * reopens the lock screen with the same request code 9003, so the splash only moves on after an OK
 * result. NewRelic tracing wraps onCreate, and onStart and onStop report to its
 * ApplicationStateMonitor.
 */
package au.com.telvito.presentation.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import au.com.telvito.R;
import au.com.telvito.applock.ActivityLock;

import app.core.UserProfile;
import applock.AppLockManager;
import app.util.AppUtils;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.tracing.TraceMachine;

@Instrumented
public class ActivitySplash extends Activity implements TraceFieldInterface {
    public Trace _nr_trace;

    public final static int DEFAULT_VALUE = 0;

    public boolean launchFromSelfLoanReminder;
    public boolean launchFromReturnSelfLoanReminder;

    /**
     * Bound to the thread that builds the activity. onDestroy clears its pending callbacks so the
     * delayed step does not run after the activity is gone.
     */
    public Handler handler = new Handler();

    @Override
    public void _nr_setTrace(Trace trace) {
        try {
            _nr_trace = trace;
        } catch (Exception e) {

        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // lock screen request
            case 9003:
                if (Activity.RESULT_OK == resultCode) {
                    navigateNext();
                } else {
                    Intent lockIntent = new Intent(ActivitySplash.this, ActivityLock.class);
                    // SINGLE_TOP reuses a lock screen already at the top of the task instead of
                    // stacking another one.
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(lockIntent, 9003);
                }

                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        TraceMachine.startTracing(ActivitySplash.class.getSimpleName());
        TraceMachine.enterMethod(null, "ActivitySplash#onCreate", null);
        super.onCreate(savedInstanceState);

        launchFromSelfLoanReminder = getIntent().getBooleanExtra("KEY_LAUNCH_FROM_SELFLOAN_REMINDER", false);
        launchFromReturnSelfLoanReminder = getIntent().getBooleanExtra("KEY_LAUNCH_FROM_RETURN_SELFLOAN_REMINDER", false);

        // A normal launch waits 1000 ms. A launch with either reminder flag set posts with no
        // delay, which still runs on a later pass of the handler's message loop rather than inside
        // onCreate.
        int waitTime = (launchFromSelfLoanReminder || launchFromReturnSelfLoanReminder) ? 0 : 1000;

        setContentView(R.layout.activity_splash);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppLockManager.getInstance().isAppLockEnabled(ActivitySplash.this)) {
                    Intent lockIntent = new Intent(ActivitySplash.this, ActivityLock.class);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(lockIntent, 9003);
                } else {
                    navigateNext();
                }
            }
        }, waitTime);
        TraceMachine.exitMethod();
    }

    public final void navigateNext() {
        UserProfile user = UserProfile.loadLoggedInUser();

        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_LAUNCH_FROM_SELFLOAN_REMINDER", launchFromSelfLoanReminder);
        bundle.putBoolean("KEY_LAUNCH_FROM_RETURN_SELFLOAN_REMINDER", launchFromReturnSelfLoanReminder);
        // With no logged-in user this opens ActivityLogin, otherwise ActivityFeed. Finishing
        // removes the splash so back does not return to it.
        AppUtils.startActivitySafe(this, user == null ? ActivityLogin.class : ActivityFeed.class, bundle);
        finish();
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

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
