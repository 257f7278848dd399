/*
 * Robolectric tests that drive the app through its activities against a server held by a fresh
 * AppHost for each test, checking trip tracking, the trip progress screen, the weak-GPS prompt,
 * resuming after a restart and the scheduled alarms and reminders. GPS fixes reach the app through
 * the shadowed LocationManager, and the main looper is idled by hand so that queued callbacks run
 * before each assertion. Alarms and notifications are read back from the AlarmManager and
 * NotificationManager shadows and fired by sending their PendingIntents. DriveTracker.instance is
 * static and shared across tests, so it is cleared after every test before the host stops.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.core.DriveTracker;
import app.util.AppUtils;
import app.util.NotificationIntents;
import au.com.telvito.App;
import au.com.telvito.AppHost;
import au.com.telvito.R;
import au.com.telvito.presentation.system.BroadcastReceiverAlarm;
import au.com.telvito.presentation.system.SelfLoanReminderBroadcastReceiver;
import server.StandInServer;

/** Drive tracking, the progress screen, weak GPS and the test-drive alarm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class TestDriveJobTest {
    /**
     * Assigned in start(), so each test gets its own host and server data.
     */
    AppHost host;
    /**
     * The Robolectric application, used for permissions, the started-activity list, system
     * services and the files directory.
     */
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that no server state carries over from an earlier one.
     */
    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    /**
     * Clears the static drive session before stopping the host; otherwise a tracker left by one
     * test would still be active in the next.
     */
    @After
    public void stop() {
        DriveTracker.clearSession();
        host.stop();
    }

    /**
     * Delivers one GPS fix to every location listener registered with the shadowed
     * LocationManager, as if the device had moved.
     */
    static void fix(double lat, double lng, float accuracy, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setSpeed(speed);
        // the tracker asked for a fix at most every 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The fix's time and elapsed-realtime stamps are set after the clock is advanced, so they
        // fall after the previous fix rather than two seconds behind the clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the listener callbacks that simulateLocation queued, so the tracker's samples and
        // distance are current when the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text shown by the TextView with the given id; it fails with a ClassCastException
     * if that view is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void accompaniedTestDriveIsTrackedResumedAndFinishedAtTheEndDriveScreen() throws Exception {
        // Imperial units switch the progress screen to miles and mph, which the text assertions
        // below expect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_units", "imperial").commit();
        ActivityFeed feed = AppHost.login("sam@bayside.example", "drive123");
        feed.findViewById(R.id.feed_titlebar_testdrive).performClick();
        ActivityStartDrive start = AppHost.follow(feed);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // no fix yet: the weak-GPS screen asks first, its continue answers the start
        start.findViewById(R.id.startdrive_accompanied).performClick();
        start.findViewById(R.id.startdrive_start_startdrive_btn).performClick();
        // The weak-GPS screen is started for a result, and its request code is the layout id of
        // the start hint.
        ShadowActivity.IntentForResult weak = AppHost.startedForResult(start);
        assertEquals(ActivityWeakGps.class.getName(), weak.intent.getComponent().getClassName());
        assertEquals(R.layout.activity_view_startdrive_starthint, weak.requestCode);
        ActivityWeakGps weakGps = Robolectric.buildActivity(ActivityWeakGps.class, weak.intent).setup().get();
        weakGps.findViewById(R.id.continue_btn).performClick();
        // RESULT_OK from the weak-GPS screen is what lets the start proceed.
        assertEquals(Activity.RESULT_OK, shadowOf(weakGps).getResultCode());

        // the server started drive 301 (RAV4, dealership 11)
        long started = System.currentTimeMillis();
        // Called directly instead of waiting for a server reply, with drive id 301; the next
        // started activity must then be the progress screen.
        start.onDriveCreated(1, 301);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityTestDriveProgress.class.getName(), next.getComponent().getClassName());
        ActivityController<ActivityTestDriveProgress> controller = Robolectric.buildActivity(ActivityTestDriveProgress.class, next).setup();
        ActivityTestDriveProgress progress = controller.get();
        DriveTracker tracker = DriveTracker.instance;
        assertTrue(tracker.tracking);

        // fixes of 20 m or better count, a 50 m one does not; about 1.11 km north in all
        fix(-37.9, 145.0, 5, 10);
        fix(-37.5, 145.5, 50, 30);
        fix(-37.89, 145.0, 10, 20);
        // Only the 5 m and 10 m fixes are kept. The 50 m fix at (-37.5, 145.5) is dropped, so it
        // adds no distance even though it lies far away.
        assertEquals(2, tracker.samples.size());
        // 0.01 degrees of latitude between -37.9 and -37.89 is about 1112 m, checked to within 5
        // m.
        assertEquals(1112, tracker.distanceTravelled, 5);
        // The distance is also written to the TEST_DRIVE preferences, which is what makes the
        // resume further down possible.
        assertEquals(tracker.distanceTravelled, App.getPreferences("TEST_DRIVE").getFloat("distanceTravelled", 0), 0);
        // Each kept fix is stored as one JSON line in TestDriveLocations, so two kept fixes give
        // two lines with the second fix last.
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "TestDriveLocations").toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("{\"lat\":-37.89,\"lng\":145"));

        // the progress screen in miles: 1.11 km = 0.7 miles, 15 m/s average = 54 km/h = 33.6 mph
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(progress, R.id.testdrive_progress_time).startsWith("00:00:"));
        assertEquals("0.7 miles", text(progress, R.id.testdrive_progress_distance));
        assertEquals("33.6 mph", text(progress, R.id.testdrive_progress_average_speed));
        AppHost.picture(progress, "testdrive-progress");

        // the 75-minute alarm reaches its receiver (an explicit broadcast) and posts on a channel that exists
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 75 minutes is 4,500,000 ms after the current elapsed realtime, allowed to be off by up
        // to one minute.
        assertEquals(SystemClock.elapsedRealtime() + 75 * 60000, alarm.getTriggerAtMs(), 60000);
        assertEquals(BroadcastReceiverAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm's PendingIntent runs BroadcastReceiverAlarm, and idling lets the
        // notification it posts appear under id 0.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification running = shadowOf(notifications).getNotification(0);
        // A notification whose channel was never created would not be shown on Android 8 and
        // later, so the channel lookup must return one.
        assertNotNull(notifications.getNotificationChannel(running.getChannelId()));
        assertEquals(ActivitySplash.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        // a new process: App.onCreate resumes the drive with its real start time and fixes
        DriveTracker.instance = null;
        ((App) app).onCreate();
        DriveTracker resumed = DriveTracker.instance;
        assertEquals(301, resumed.driveId);
        assertEquals(11, resumed.dealershipId);
        // The resumed start time is the stored one, within one second of the moment onDriveCreated
        // was called, not the time of the restart.
        assertEquals(started, resumed.startTime, 1000);
        assertEquals(2, resumed.samples.size());
        assertEquals(tracker.distanceTravelled, resumed.distanceTravelled, 0);

        // Finish asks, finds the drive still running and opens the end-drive screen; the wizard's
        // permission request, still on the started list, is not that screen
        shadowOf(app).clearNextStartedActivities();
        progress.findViewById(R.id.testdrive_progress_finish_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing checks the drive status with the server first, so the test polls until an
        // activity has been started.
        next = AppHost.waitFor(() -> shadowOf(app).getNextStartedActivity());
        System.err.println("DEBUGNEXT " + next+ " " + next.getExtras());
        assertEquals(ActivityEndDrive.class.getName(), next.getComponent().getClassName());
        assertEquals("purpose_enddrive_accompanied", next.getStringExtra("purpose"));
        // The drive id travels as a long extra; -1 is returned only when it is missing.
        assertEquals(301, next.getLongExtra("drive_id", -1));
        // the ticker stops with the screen
        controller.pause().stop().destroy();
        // After destroy, no run of the ticker may still be queued on its handler.
        assertFalse(progress.progressTicker.handler.hasCallbacks(progress.progressTicker));
    }
    @Test
    public void finishingADriveThatEndedElsewhereClearsTheSession() throws Exception {
        // A tracker for drive 301 that started ten minutes (600,000 ms) ago, so the device counts
        // the drive as its own.
        DriveTracker.instance = new DriveTracker(301, 11, true, System.currentTimeMillis() - 600000, 0f, null, null);
        DriveTracker tracker = DriveTracker.instance;
        ActivityFeed feed = FeedJobTest.loaded(AppHost.login("sam@bayside.example", "drive123"), 8);
        // the card of the drive this device runs can't end it
        FeedJobTest.row(feed, FeedJobTest.position(feed, 301)).findViewById(R.id.feed_item_back_icon_testdrive).performLongClick();
        assertEquals("End test drive not permitted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The server now holds driveStatus 2 for drive 301, so the finish that follows ends in the
        // error dialog.
        host.server.row("drives", "idDrive", 301).put("driveStatus", 2);
        feed.findViewById(R.id.feed_titlebar_progress).performClick();
        ActivityTestDriveProgress progress = AppHost.follow(feed);
        progress.findViewById(R.id.testdrive_progress_finish_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The session is cleared after the server reply arrives, so the test waits for that before
        // checking the dialog and the stored state.
        AppHost.waitFor(() -> !DriveTracker.isActive());
        assertEquals("Error completing test drive", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The locations file and the stored drive id are removed together when the session is
        // cleared.
        assertFalse(new File(app.getFilesDir(), "TestDriveLocations").exists());
        assertFalse(App.getPreferences("TEST_DRIVE").contains("driveId"));
        // Writing to the log stream of the old tracker must fail with an IOException, because the
        // stream is closed once the session is cleared.
        try {
            tracker.logStream.write(1);
            throw new AssertionError("the log stays open");
        } catch (java.io.IOException closed) {
        }
    }

    @Test
    public void selfLoanReminderIsScheduledPostedAndOpensTheFeedsDialog() throws Exception {
        AppHost.login("sam@bayside.example", "drive123");
        // dealership 11 reminds at 08:30 on weekdays; sam has no self loan out, so no return reminder
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // Every scheduled alarm must carry the self-loan reminder action; the last one found is
        // kept to check its time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            assertEquals("au.com.telvito.SelfLoanReminder", action);
            reminder = alarm;
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.getTriggerAtMs());
        // 08:30 is 510 minutes after midnight in the default time zone.
        assertEquals(8 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        reminder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder receiver posts under id 1001, and its notification must have a channel that
        // exists.
        Notification posted = shadowOf(notifications).getNotification(1001);
        assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));
        // tapping it: splash, then the feed offers the self loan
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AppHost.follow(splash);
        // Accepting the feed's dialog opens the start-drive screen for a self loan at dealership
        // 11.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityStartDrive.class.getName(), next.getComponent().getClassName());
        assertEquals("purpose_selfloan", next.getStringExtra("purpose"));
        assertEquals(11, next.getLongExtra("dealership_id", -1));

        // a notification handed to NotificationPublisher is posted under its id
        NotificationIntents.buildPendingIntent(7, posted).send();
        shadowOf(Looper.getMainLooper()).idle();
        // The publisher posts the handed notification under the id given to buildPendingIntent,
        // here 7.
        assertNotNull(shadowOf(notifications).getNotification(7));
    }
    @Test
    public void selfLoanReturnReminderOpensTheReturnOfTheUsersLoan() throws Exception {
        long now = System.currentTimeMillis();
        // Inserts drive 330, which began an hour ago and ends five hours from now, so that sam has
        // a self loan out.
        host.server.insert("drives", new JSONObject().put("idDrive", 330).put("idDealership", 11).put("idCar", 207).put("idDriver", 503)
                .put("idSalesPerson", 101).put("driveType", 3).put("driveStatus", 1)
                .put("startTimestamp", StandInServer.stamp(now - 3600000)).put("endTimestamp", StandInServer.stamp(now + 5 * 3600000)));
        // Marks car 207 as holding drive 330 in progress, matching the drive row above.
        host.server.row("cars", "idCar", 207).put("carStatus", 7).put("driveTypeInProgress", 3).put("idDriveInProgress", 330);
        AppHost.login("sam@bayside.example", "drive123");
        // with a self loan out only the return reminder is set, at 17:30
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertFalse(alarms.isEmpty());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertEquals("au.com.telvito.ReturnSelfLoanReminder", shadowOf(alarm.operation).getSavedIntent().getAction());
            // 17:30 is 1050 minutes after the start of the alarm's own day.
            assertEquals(17 * 60 + 30, (alarm.getTriggerAtMs() - AppUtils.startOfDay(new Date(alarm.getTriggerAtMs())).getTime()) / 60000);
        }
        // Called directly with false; the notification it posts is read back under id 2002.
        SelfLoanReminderBroadcastReceiver.showReminderNotification(app, false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(2002).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The feed must be loaded before its dialog is looked up, or the latest dialog would not
        // be the return prompt.
        ActivityFeed feed = FeedJobTest.loaded(AppHost.follow(splash), 9);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityEndDrive.class.getName(), next.getComponent().getClassName());
        assertEquals("purpose_return", next.getStringExtra("purpose"));
        // Accepting opens the end-drive screen to return the loan, carrying drive 330 as a long
        // extra.
        assertEquals(330, next.getLongExtra("drive_id", -1));
    }
}
