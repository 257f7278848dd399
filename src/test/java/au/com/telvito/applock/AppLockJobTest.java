/*
 * Drives the app lock end to end: each test starts a fresh AppHost, logs in with the lock switch
 * on, and answers the biometric prompt through ShadowBiometricPrompt. One test starts the splash
 * screen again and checks both exits from the lock screen: unlocking leads on to the feed, while
 * giving up logs out and clears the lock flag. The other moves the process lifecycle by hand to
 * check that coming back locks only after a minute away.
 */
package au.com.telvito.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;

import app.core.UserProfile;
import applock.AppLockManager;
import au.com.telvito.AppHost;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityFeed;
import au.com.telvito.presentation.activities.ActivityLogin;
import au.com.telvito.presentation.activities.ActivitySplash;

/** The app lock, switched on at login, asked for at start and again after a minute away. */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        // A new AppHost per test clears the statics that hold the user and the lock manager, so no
        // lock state carries over from another test.
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The device answers the prompt (Robolectric's BiometricPrompt) with the user's finger. */
    static void unlock() throws Exception {
        // The prompt appears only after posted work runs, so waitFor keeps idling the main looper
        // until a current prompt exists.
        AppHost.waitFor(ShadowBiometricPrompt::getCurrentPrompt);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Runs what the successful prompt posts to the main thread before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<ActivityFeed> loginWithLock() throws Exception {
        // With no stored user, the splash screen leads to the login screen, which the cast
        // assumes.
        ActivityLogin login = (ActivityLogin) AppHost.launch();
        ((SwitchCompat) login.findViewById(R.id.swAppLock)).setChecked(true);
        // Checking the switch raises the prompt, and it is answered here, before the credentials
        // are submitted.
        unlock();
        AppHost.submitLogin(login, "sam@bayside.example", "drive123");
        return AppHost.followController(login);
    }

    @Test
    public void lockOnStartUnlocksOrLogsOut() throws Exception {
        loginWithLock();
        assertTrue(AppLockManager.isAppLockEnabled(RuntimeEnvironment.getApplication()));
        // A second splash screen stands for a new start of the app; with the lock flag set, it
        // must lead to ActivityLock.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        ActivityLock lock = AppHost.follow(splash);
        unlock();
        assertTrue(lock.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself, so the lock's
        // result code is delivered to the splash screen, which then opens the feed.
        shadowOf(splash).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), null);
        assertTrue(AppHost.follow(splash) instanceof ActivityFeed);

        splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        lock = AppHost.follow(splash);
        // The unlock-failure path: the confirming dialog's positive button must log out, returning
        // to login with no stored user and the lock flag off.
        lock.findViewById(R.id.tvCantUnlock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.follow(lock) instanceof ActivityLogin);
        assertNull(UserProfile.loadLoggedInUser());
        assertFalse(AppLockManager.isAppLockEnabled(RuntimeEnvironment.getApplication()));
    }

    /**
     * App's foreground observer on the process lifecycle. Robolectric starts no manifest provider, so
     * nothing attaches ProcessLifecycleOwner to the activities: the test moves its lifecycle as
     * ProcessLifecycleOwner does when the app's last activity leaves and one comes back.
     */
    @Test
    public void locksAgainAfterAMinuteAway() throws Exception {
        loginWithLock();
        // The cast gives write access to the process lifecycle so that its events can be sent by
        // hand.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // Each pass backdates the pause. At 30 s no lock may start, while at 61 s, past the 60 s
        // threshold in the assertion, ActivityLock must be the next screen.
        for (int seconds : new int[]{30, 61}) {
            process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            // App reads the wall clock (System.currentTimeMillis), which Robolectric leaves alone
            AppLockManager.getInstance().lastPauseTime -= seconds * 1000L;
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
            process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            // Reading the next started screen also removes it, so a null here means nothing was
            // started on this return.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(seconds + " s away", seconds >= 60, next != null && next.getComponent().getClassName().equals(ActivityLock.class.getName()));
        }
    }
}
