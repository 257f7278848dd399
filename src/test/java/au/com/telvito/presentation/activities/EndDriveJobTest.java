/*
 * Robolectric tests of ending a test drive and returning a loan car. endDrive301 sets up a running
 * tracking session by hand: it assigns DriveTracker.instance, writes the TEST_DRIVE preferences
 * and feeds simulated GPS readings. It then walks from the feed's progress button through the
 * damage, odometer and required-field pages to the notes page. The tests finish from there and
 * check the server's drive and car rows. stop clears the tracker session before stopping the host,
 * because DriveTracker.instance is static and would otherwise outlive the test.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.DriveTracker;
import au.com.telvito.App;
import au.com.telvito.AppHost;
import au.com.telvito.R;

/** Ending a test drive and returning a loan car, from the feed against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndDriveJobTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        // DriveTracker.instance is static, so the session is cleared before the host stops and
        // does not reach the next test.
        DriveTracker.clearSession();
        host.stop();
    }

    /**
     * The session ActivityStartDrive keeps for the seed's running accompanied drive 301, fed three
     * fixes 1.1 km apart; then from the feed's progress button to the end-drive notes page.
     */
    ActivityEndDrive endDrive301() throws Exception {
        // Fine location is granted before the simulated readings are fed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Drive 301 at dealership 11, started 600000 ms (ten minutes) earlier; the preferences
        // below name the same drive and dealership.
        DriveTracker.instance = new DriveTracker(301, 11, true, System.currentTimeMillis() - 600000, 0, null, null);
        // commit writes the preferences at once, so they are in place before the feed is opened.
        App.getPreferences("TEST_DRIVE").edit().putLong("driveId", 301).putLong("dealershipId", 11).commit();
        LocationManager locations = (LocationManager) App.instance.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Latitude steps of 0.01° are about 1.1 km each, so three readings give two steps of
            // roughly 2.2 km, which is why the test expects over 2000 m.
            fix.setLatitude(-37.9 + i * 0.01);
            fix.setLongitude(145.0);
            fix.setAccuracy(5);
            fix.setSpeed(10);
            // The readings are three seconds apart both in wall time and in elapsed nanoseconds
            // (3000000000 ns).
            fix.setTime(System.currentTimeMillis() + i * 3000);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 3000000000L);
            shadowOf(locations).simulateLocation(fix);
        }
        ActivityFeed feed = AppHost.login("sam@bayside.example", "drive123");
        feed.findViewById(R.id.feed_titlebar_progress).performClick();
        ActivityTestDriveProgress progress = AppHost.follow(feed);
        progress.findViewById(R.id.testdrive_progress_finish_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityEndDrive end = AppHost.follow(progress);
        // Requirements load after the screen opens, and the pages that follow depend on them.
        AppHost.waitFor(() -> end.requirements != null);
        // Moving past the damage question without reporting any damage is what makes the card read
        // "complete" later.
        end.findViewById(R.id.startdrive_damage_question_next_btn).performClick();
        ((EditText) end.findViewById(R.id.odometer_end)).setText("8321");
        end.findViewById(R.id.odometer_next_btn).performClick();
        // the dealership's required purchase plan was not given at the start: picked here (Finance)
        firstButton(end.driverDocumentsLayout).performClick();
        // Item 1 of the list is the one the test expects to be stored as "finance".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        end.findViewById(R.id.odometer_next_btn).performClick();
        // The notes page must be the current page, otherwise a step of the walk failed.
        assertEquals(R.id.enddrive_notes_container, end.currentPageId);
        return end;
    }

    static View firstButton(View view) {
        // Depth-first: a view's children are searched before the view itself, so the first Button
        // in tree order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View button = firstButton(((ViewGroup) view).getChildAt(i));
            if (button != null) return button;
        }
        // A leaf that is not a Button gives null, and the search moves on to its next sibling.
        return view instanceof Button ? view : null;
    }

    @Test
    public void endsTrackedDriveFromFeedWithItsDistance() throws Exception {
        ActivityEndDrive end = endDrive301();
        // The distance is read before finishing, because finishing sets DriveTracker.instance to
        // null.
        float distance = DriveTracker.instance.distanceTravelled;
        assertTrue(distance > 2000);
        end.findViewById(R.id.enddrive_notes_finish_btn).performClick();
        AppHost.waitFor(() -> end.currentPageId == R.id.enddrive_finished_container);
        AppHost.picture(end, "enddrive-finished");
        JSONObject drive = host.server.row("drives", "idDrive", 301);
        assertEquals(2, drive.getInt("driveStatus"));
        assertEquals(8321, drive.getInt("endOdometerKm"));
        // The server's routeDistance must match the tracked distance to within 0.5.
        assertEquals(distance, drive.getDouble("routeDistance"), 0.5);
        assertFalse(drive.getString("routePolyline").isEmpty());
        // The purchase plan chosen on the end page is stored under field "2" in the drive's
        // _values.
        assertEquals("finance", drive.getJSONObject("_values").getString("2"));
        assertNull(DriveTracker.instance);
        // no damage reported: the feed's card says complete, not damaged
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(ActivityFeed.instance);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(ActivityFeed.instance);
        AppHost.waitFor(() -> "Test drive complete".equals(DriveDetailsJobTest.text(DriveDetailsJobTest.card(ActivityFeed.instance, 301), R.id.feed_item_type_title)));
    }

    /** The drive timed out on the server while the page was open: -10038's message, and the session ends. */
    @Test
    public void endingClosedDriveShowsNoLongerInProgress() throws Exception {
        ActivityEndDrive end = endDrive301();
        // The server row is closed with driveStatus 3 while the notes page is open, before the
        // finish is sent.
        host.server.row("drives", "idDrive", 301).put("driveStatus", 3);
        end.findViewById(R.id.enddrive_notes_finish_btn).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Test drive is no longer in progress, it might have timed out.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The session ends even though the server refused the finish.
        assertNull(DriveTracker.instance);
    }

    /**
     * Sue returns the loan car of drive 303 from its feed card: the odometer page refuses an empty
     * reading and one below the start, then the car is signed for and handed back.
     */
    @Test
    public void returnsLoanCarWithSignature() throws Exception {
        ActivityFeed feed = AppHost.login("sue@bayside.example", "staff123");
        // The return icon on the back of Sue's card for drive 303 starts the return.
        DriveDetailsJobTest.card(feed, 303).findViewById(R.id.feed_item_back_icon_return).performClick();
        ActivityEndDrive end = AppHost.follow(feed);
        AppHost.waitFor(() -> end.requirements != null);
        end.findViewById(R.id.startdrive_damage_question_next_btn).performClick();
        EditText odometer = end.findViewById(R.id.odometer_end);
        // An empty reading and one below the start are each refused with an "Invalid fields"
        // alert.
        for (String refused : new String[]{"", "45100"}) {
            odometer.setText(refused);
            end.findViewById(R.id.odometer_next_btn).performClick();
            assertEquals("Invalid fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // Reset so the next pass reads its own alert and not the previous one.
            ShadowAlertDialog.reset();
        }
        odometer.setText("45260");
        end.findViewById(R.id.odometer_next_btn).performClick();
        // The controller of the signature screen is kept so it can be recreated mid-signing.
        ActivityController<ActivitySignature> signing = AppHost.followController(end);
        View pad = signing.get().findViewById(R.id.drawPadSignature);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (20,20), a move to (120,60) after 50 ms, and up at 90 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 120, 60, 0));
        String title = ((TextView) signing.get().findViewById(R.id.actionbar_title)).getText().toString();
        // turned while signing: the recreated screen keeps its title and the drawn signature
        ActivitySignature signature = signing.recreate().get();
        assertEquals(title, ((TextView) signature.findViewById(R.id.actionbar_title)).getText().toString());
        signature.findViewById(R.id.signature_accept_btn).performClick();
        // Accepting returns to the end screen through the main looper, which is idled before the
        // page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.enddrive_notes_container, end.currentPageId);
        end.findViewById(R.id.enddrive_notes_finish_btn).performClick();
        AppHost.waitFor(() -> end.currentPageId == R.id.returnloan_finish_container);
        JSONObject drive = host.server.row("drives", "idDrive", 303);
        assertEquals(2, drive.getInt("driveStatus"));
        assertEquals(45260, drive.getInt("endOdometerKm"));
        assertTrue(drive.has("_returnSignature"));
        // The returned car, 205, must have carStatus 1 on the server.
        assertEquals(1, host.server.row("cars", "idCar", 205).getInt("carStatus"));
    }
}
