/*
 * Tests the feed screen under Robolectric at a fixed 400x720 dp screen size against AppHost's
 * server. The tests cover paging and day grouping, card actions, menu navigation, and how the feed
 * reacts to tracker state and drive update events. The static helpers read the adapter's mixed
 * list of day headers and drives. row() scrolls a position into view before returning its child
 * view, and loaded() waits until a given number of drives is present. Started activities are
 * checked by popping intents with getNextStartedActivity rather than by launching them.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.adapters.ActivityFeedAdapter;
import app.core.DriveInfo;
import app.core.DriveTracker;
import app.util.AppUtils;
import au.com.telvito.AppHost;
import au.com.telvito.R;
import events.DriveSelectedEvent;
import events.DriveUpdatedEvent;
import server.StandInServer;

/** The feed: the home screen after login, from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class FeedJobTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        // DriveTracker keeps static state, which one test sets directly, so it is cleared before
        // the server stops.
        DriveTracker.clearSession();
        host.stop();
    }

    /**
     * The adapter's items mix day headers and drives, and only the DriveInfo entries are kept, in
     * list order.
     */
    static List<DriveInfo> drives(ActivityFeed feed) {
        List<DriveInfo> drives = new ArrayList<>();
        for (Object item : feed.adapter.items) {
            if (item instanceof DriveInfo) drives.add((DriveInfo) item);
        }
        return drives;
    }

    /**
     * Returns the feed once exactly count drives are listed, and null before that, so waitFor
     * keeps polling.
     */
    static ActivityFeed loaded(ActivityFeed feed, int count) throws Exception {
        return AppHost.waitFor(() -> drives(feed).size() == count ? feed : null);
    }

    /** The row of the list at an adapter position, scrolled into view. */
    static View row(ActivityFeed feed, int position) {
        ListView list = feed.findViewById(R.id.feed_list);
        // setSelection alone does not lay the rows out, so the main looper is idled before the
        // child is read.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Child indexes count from the first visible row. For example, position 12 with row 10
        // first visible gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void feedListsTheDealershipsDrivesByDayAndLoadsMorePages() throws Exception {
        // 20 older drives of dealership 11: its 8 seeded ones and these fill two pages
        JSONObject seeded = host.server.row("drives", "idDrive", 302);
        // Copy i starts (100 + 12 * i) hours ago, so 401 is 112 hours old and 420 is 340 hours
        // old, and the ids run oldest last.
        for (int i = 1; i <= 20; i++) {
            host.server.insert("drives", new JSONObject(seeded.toString()).put("idDrive", 400 + i)
                    .put("startTimestamp", StandInServer.stamp(System.currentTimeMillis() - (100 + 12 * i) * 3600000L)));
        }
        // The first page holds 20 drives: the 8 seeded ones and copies 401 to 412.
        ActivityFeed feed = loaded(AppHost.login("sam@bayside.example", "drive123"), 20);
        AppHost.picture(feed, "feed");
        // newest first, dealership 11 only (303, 305 and 313 are dealership 12's)
        long[] first = {321, 312, 311, 314, 301, 302, 304, 306, 401};
        for (int i = 0; i < first.length; i++) assertEquals(first[i], drives(feed).get(i).idDrive);
        // each day header counts the drives under it, all of that day
        ActivityFeedAdapter.FeedDateHeader header = null;
        int counted = 0;
        // When a new header is reached, the previous header's count must equal the drives counted
        // since it. Each drive's start day must also equal its header's date.
        for (Object item : feed.adapter.items) {
            if (item instanceof ActivityFeedAdapter.FeedDateHeader) {
                if (header != null) assertEquals(header.count, counted);
                header = (ActivityFeedAdapter.FeedDateHeader) item;
                counted = 0;
            } else {
                assertEquals(header.date, AppUtils.clearTimeOfDay(((DriveInfo) item).getStartTime()));
                counted++;
            }
        }
        assertTrue(feed.adapter.showLoadMore);
        // The last adapter position is the load-more row, and clicking it fetches the next page.
        row(feed, feed.adapter.getCount() - 1).performClick();
        // The second page adds the remaining 8 copies, for 28 in all, ending with 420, and then no
        // more pages are offered.
        loaded(feed, 28);
        assertEquals(420, drives(feed).get(27).idDrive);
        assertFalse(feed.adapter.showLoadMore);
    }

    static int position(ActivityFeed feed, long idDrive) {
        // The drive must be in the adapter, because the loop stops only on a match.
        for (int i = 0; ; i++) {
            Object item = feed.adapter.getItem(i);
            if (item instanceof DriveInfo && ((DriveInfo) item).idDrive == idDrive) return i;
        }
    }

    @Test
    public void cardsOpenTheirDriveEndARunningLoanStartALoanAndCancelATestDrive() throws Exception {
        ActivityFeed feed = loaded(AppHost.login("mia@bayside.example", "manage123"), 11);
        View loan = row(feed, position(feed, 303));
        loan.findViewById(R.id.feed_item_back_icon_return).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityEndDrive.class.getName(), next.getComponent().getClassName());
        assertEquals("purpose_return", next.getStringExtra("purpose"));
        assertEquals(303, next.getLongExtra("drive_id", -1));

        loan.findViewById(R.id.feed_item_front_container).performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityDriveDetails.class.getName(), next.getComponent().getClassName());
        // The details screen gets its drive from a sticky DriveSelectedEvent posted by the card,
        // not from an extra.
        assertEquals(303, EventBus.getDefault().getStickyEvent(DriveSelectedEvent.class).drive.idDrive);

        // a loan of a booked drive's car, through the wizard's extras
        row(feed, position(feed, 312)).findViewById(R.id.feed_item_back_icon_loan).performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityStartDrive.class.getName(), next.getComponent().getClassName());
        assertEquals("purpose_loan_or_selfloan", next.getStringExtra("purpose"));
        assertEquals(R.id.startdrive_vehicle_check, next.getIntExtra("start_page", 0));
        assertEquals(203, next.getLongExtra("car_id", -1));
        assertEquals(11, next.getLongExtra("dealership_id", -1));

        // a test drive running on another device can be ended from its card
        row(feed, position(feed, 301)).findViewById(R.id.feed_item_back_icon_testdrive).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> host.server.row("drives", "idDrive", 301).optInt("driveStatus") == 3);
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        ActivityFeed feed = loaded(AppHost.login("sam@bayside.example", "drive123"), 8);
        Object[][] entries = {
                {R.id.menu_left_profile, ActivityProfileSettings.class},
                {R.id.menu_left_testcal, ActivityAgenda.class},
                {R.id.menu_left_loancal, ActivityAgenda.class},
                {R.id.menu_left_external_booking, ActivityExternalBooking.class},
                {R.id.menu_left_enquiry, ActivityEnquiryOnly.class},
                {R.id.menu_left_stats, ActivityStats.class},
                {R.id.menu_left_dealer_stats, ActivityStats.class},
                {R.id.menu_left_dealership_settings, ActivityDealershipSettings.class},
                {R.id.menu_left_settings, ActivityPrefs.class},
                {R.id.menu_left_intro, IntroActivity.class},
                {R.id.menu_left_about, ActivityAbout.class},
                {R.id.menu_left_switch_dealer, ActivitySelectDealer.class},
                {R.id.feed_titlebar_testdrive, ActivityStartDrive.class},
        };
        // Each click must start exactly the mapped activity. Popping its intent each time keeps
        // the entries from reading each other's intents.
        for (Object[] entry : entries) {
            feed.findViewById((Integer) entry[0]).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            if (entry[1] == ActivityEnquiryOnly.class) {
                // the wizard's purpose (not a loan) and the dealership the enquiry is for
                assertEquals("purpose_testdrive", next.getStringExtra("purpose"));
                assertEquals(11, next.getLongExtra("dealership_id", -1));
            }
        }
        feed.findViewById(R.id.menu_left_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The logout confirmation starts the login screen only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityLogin.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void staleDriveOfThisDeviceIsClearedAndDriveUpdatesReachTheList() throws Exception {
        // a test drive this device ran, ended meanwhile elsewhere
        DriveTracker.instance = new DriveTracker(302, 11, false, new Date().getTime(), 0f, null, null);
        ActivityFeed feed = loaded(AppHost.login("sam@bayside.example", "drive123"), 8);
        // The feed must drop that tracker, after which the title bar shows its test-drive button
        // again instead of progress.
        AppHost.waitFor(() -> !DriveTracker.isActive());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.feed_titlebar_testdrive).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.feed_titlebar_progress).getVisibility());

        // a drive changed on its details screen replaces its row
        int index = feed.adapter.items.indexOf(drives(feed).get(0));
        DriveInfo changed = new DriveInfo(new JSONObject().put("idDrive", drives(feed).get(0).idDrive).put("driveStatus", 3));
        // The replacement must already be in place on the next line, so this relies on the feed
        // handling the event during postSticky. It must also remove the sticky event afterwards.
        EventBus.getDefault().postSticky(new DriveUpdatedEvent(index, changed));
        assertTrue(feed.adapter.items.get(index) == changed);
        assertEquals(null, EventBus.getDefault().getStickyEvent(DriveUpdatedEvent.class));
    }
}
