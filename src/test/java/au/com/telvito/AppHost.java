package au.com.telvito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import app.util.ApiEnvironments;
import au.com.telvito.presentation.activities.ActivitySplash;
import server.StandInServer;

/**
 * What the tests and the start command share: the stand-in server on 127.0.0.1 with the app
 * pointed at it, following the app from one screen to the next, and pictures of the screens.
 */
public final class AppHost {
    /** The "Local" environment of ApiEnvironments, whose address the app.api.url setting gives. */
    public static final int LOCAL_ENVIRONMENT = 4;

    public final StandInServer server;

    public AppHost() throws Exception {
        // a new process: nothing kept in statics by an earlier test
        app.core.UserProfile.current = null;
        app.core.DriveTracker.instance = null;
        applock.AppLockManager.instance = null;
        app.base.StartDriveActivity.tempFile = null;
        app.base.AddBookingActivity.tempPhotoFile = null;
        au.com.telvito.presentation.activities.ActivityProfileSettings.tempImageFile = null;
        clearStatic(androidx.core.content.FileProvider.class, "sCache");
        clearStatic(app.cache.DocumentCache.class, "urls");
        server = new StandInServer();
        System.setProperty("app.api.url", server.start(0));
        // App.onCreate built the environments before the setting was there
        App.instance.dataStore = new ApiEnvironments();
        ApiEnvironments.selectEnvironment(LOCAL_ENVIRONMENT, true);
        // a device on which the user allowed the app's exact alarms (the reminders)
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof java.util.Map) {
            ((java.util.Map<?, ?>) value).clear();
        } else {
            ((java.util.Collection<?>) value).clear();
        }
    }

    public void stop() {
        server.stop();
    }

    /** The launcher activity, started as Android starts it, and the screen it leads to. */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        return follow(splash);
    }

    /** Types the user's name and password on the login screen and taps the button. */
    public static void submitLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_submit_button).performClick();
    }

    /** From the launcher through the login screen: the screen after a successful login. */
    public static <A extends Activity> A login(String user, String password) throws Exception {
        Activity login = launch();
        submitLogin(login, user, password);
        return follow(login);
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The next screen of the app that the current one starts, created and shown as Android would;
     * permissions it asks for on the way are granted, as a user would.
     */
    public static <A extends Activity> A follow(Activity current) throws Exception {
        return AppHost.<A>followController(current).get();
    }

    /** As follow, with the next screen's controller (to take it through its lifecycle). */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> followController(Activity current) throws Exception {
        while (true) {
            Intent next = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
            if (next.getComponent() == null && asked != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                continue;
            }
            Class<A> type = (Class<A>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup();
        }
    }

    /**
     * What the activity started for a result, taken off the application's list of started
     * screens too, so that a later follow or getNextStartedActivity waits for the screen it means.
     */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started.intent != shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            throw new AssertionError("another screen was started after " + started.intent);
        }
        return started;
    }

    /** Writes a PNG of the activity's window under target/screens. */
    public static File picture(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
