/*
 * Tests the test-drive agenda against the local server that AppHost starts fresh for each test.
 * openAgenda logs in, opens the agenda from the feed's menu and waits for its first load; shown,
 * ids and row then read back what the adapter displays, and pick answers the latest list dialog by
 * label. The tests compare the displayed days and ids with the server's rows, use the filter,
 * search, staff assignment, availability and date jump, and check what the server stored
 * afterwards. They also cover an expired session and the dealership chosen before the agenda
 * opens.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import app.adapters.AgendaListAdapter;
import app.core.ActivityEntry;
import app.core.DayActivities;
import app.core.UserProfile;
import au.com.telvito.AppHost;
import au.com.telvito.R;

/** The bookings calendar, opened from the feed's menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AgendaJobTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Logs in, opens the test drive calendar from the feed's menu and waits for its first load. */
    static ActivityAgenda openAgenda(String user, String password) throws Exception {
        Activity feed = AppHost.login(user, password);
        feed.findViewById(R.id.menu_left_testcal).performClick();
        ActivityAgenda agenda = AppHost.follow(feed);
        // Requests answer on background threads, so this polls until the adapter holds at least
        // one day. An agenda with no drives at all would time out here.
        AppHost.waitFor(() -> !agenda.testDriveAdapter.groups.isEmpty());
        return agenda;
    }

    /** Day (yyyy-MM-dd) to the ids of the drives shown that day. */
    static Map<String, TreeSet<Long>> shown(AgendaListAdapter adapter) {
        // Sorted maps and sets make the comparison with the expected map independent of the order
        // in which the adapter lists days and entries.
        Map<String, TreeSet<Long>> days = new TreeMap<>();
        for (DayActivities day : adapter.groups) {
            for (ActivityEntry entry : day.activityView) {
                // The first ten characters of the stamp are its yyyy-MM-dd day. A drive with
                // several entries on one day is counted once, and a drive spread over two days
                // appears under both.
                days.computeIfAbsent(day.dateStamp.substring(0, 10), k -> new TreeSet<>()).add(entry.driveId);
            }
        }
        return days;
    }

    /** The ids of the drives shown, whatever their day. */
    static String ids(AgendaListAdapter adapter) {
        // Merging all days gives each id once in sorted order, for example "[314, 321]", even when
        // a drive shows on two days.
        TreeSet<Long> ids = new TreeSet<>();
        shown(adapter).values().forEach(ids::addAll);
        return ids.toString();
    }

    /** The list's row of the booking's first entry, as the list shows it. */
    static android.view.View row(ActivityAgenda agenda, long driveId) {
        AgendaListAdapter adapter = agenda.testDriveAdapter;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((ActivityEntry) adapter.getChild(g, c)).driveId == driveId) {
                    // A null convertView makes the adapter build a fresh view from its current
                    // data, so calling row again shows later changes, which the staff wait relies
                    // on.
                    return adapter.getChildView(g, c, false, null, agenda.agendaList);
                }
            }
        }
        throw new AssertionError("booking " + driveId + " not shown");
    }

    static void pick(String item) {
        // Items are matched by their toString and clicked through the shadow list. A missing label
        // fails the test instead of clicking nothing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    @Test
    public void showsTheNextTwoWeeksOfTestDrivesByDay() throws Exception {
        ActivityAgenda agenda = openAgenda("sam@bayside.example", "drive123");
        AppHost.picture(agenda, "agenda-testcal");
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        Calendar to = (Calendar) from.clone();
        // The window runs from today's midnight up to, but not including, midnight 15 days later:
        // today plus the next fourteen days.
        to.add(Calendar.DAY_OF_MONTH, 15);
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, TreeSet<Long>> expected = new TreeMap<>();
        // The expected days come from the server's own rows, keeping dealership 11, driveType 1
        // and any driveStatus but 3. A drive is placed under the day of its start and of its end
        // whenever either falls inside the window.
        for (JSONObject drive : host.server.rows("drives")) {
            if (drive.getLong("idDealership") != 11 || drive.getInt("driveType") != 1 || drive.getInt("driveStatus") == 3) continue;
            for (String end : new String[]{"startTimestamp", "endTimestamp"}) {
                long at = stamp.parse(drive.getString(end)).getTime();
                if (at >= from.getTimeInMillis() && at < to.getTimeInMillis()) {
                    expected.computeIfAbsent(drive.getString(end).substring(0, 10), k -> new TreeSet<>()).add(drive.getLong("idDrive"));
                }
            }
        }
        // Guards against both sides being empty, in which case the equality alone would pass.
        assertTrue(expected.values().stream().anyMatch(ids -> ids.contains(311L)));
        assertEquals(expected, shown(agenda.testDriveAdapter));
    }

    @Test
    public void filterAndSearchNarrowTheAgenda() throws Exception {
        ActivityAgenda agenda = openAgenda("sam@bayside.example", "drive123");
        agenda.filterButton.performClick();
        pick("Unassigned");
        assertEquals("Unassigned", agenda.filterButton.getText().toString());
        // After the filter, only drive 321 may remain shown.
        assertEquals("[321]", ids(agenda.testDriveAdapter));

        agenda.filterButton.performClick();
        // The filter goes back to All first, so the search result below reflects the search alone.
        pick("All");
        agenda.searchBox.setText("hilux");
        // the keyboard's action key
        agenda.searchBox.onEditorAction(agenda.searchBox.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // The search runs on the keyboard's action key and leaves the drives matching "hilux".
        assertEquals("[314, 321]", ids(agenda.testDriveAdapter));
    }

    @Test
    public void assigningStaffUpdatesTheBooking() throws Exception {
        ActivityAgenda agenda = openAgenda("sam@bayside.example", "drive123");
        assertEquals("Unassigned", ((TextView) row(agenda, 321).findViewById(R.id.agenda_item_staff)).getText().toString());
        row(agenda, 321).findViewById(R.id.agenda_list_action_button).performClick();
        // The staff dialog appears only after a request answers, so the test waits for it before
        // picking.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        pick("Seller, Sam");
        // The row is rebuilt on every poll until its staff text shows the assignment.
        AppHost.waitFor(() -> "Sam Seller".equals(((TextView) row(agenda, 321).findViewById(R.id.agenda_item_staff)).getText().toString()));
        // The assignment must be stored on the server too: salesperson 101 and the staff-required
        // flag cleared to 0.
        JSONObject booking = host.server.row("drives", "idDrive", 321);
        assertEquals(101, booking.getLong("idSalesPerson"));
        assertEquals(0, booking.getInt("isStaffAssignRequired"));
    }

    @Test
    public void availabilityListsTheDaysWithAFreeCar() throws Exception {
        ActivityAgenda agenda = openAgenda("sam@bayside.example", "drive123");
        agenda.filterButton.performClick();
        pick("Available");
        // Choosing Available first opens the car choice dialog, which must be showing before a car
        // is picked.
        AppHost.waitFor(() -> agenda.noSelectionDialog != null && agenda.noSelectionDialog.isShowing());
        pick("Toyota HiLux");
        AppHost.waitFor(() -> !agenda.availabilityAdapter.groups.isEmpty());
        AppHost.picture(agenda, "agenda-available");
        assertEquals(android.view.View.VISIBLE, agenda.availabilityList.getVisibility());
        // one HiLux, booked today (314) and in five days (321): those days are not listed
        String booked = host.server.row("drives", "idDrive", 321).getString("startTimestamp").substring(0, 10);
        for (DayActivities day : agenda.availabilityAdapter.groups) {
            assertEquals(day.dateStamp, 1, day.availableCars.intValue());
            assertTrue(!day.dateStamp.startsWith(booked));
        }
        // A lower bound on the listed days, so a list that stops early fails even when every
        // listed day is correct.
        assertTrue(agenda.availabilityAdapter.groups.size() >= 11);
    }

    @Test
    public void anExpiredSessionReturnsToTheLogin() throws Exception {
        ActivityAgenda agenda = openAgenda("sam@bayside.example", "drive123");
        // Emptying the server's sessions makes the reload's request get a session error, which
        // must finish the agenda, open the login screen and remove the stored user.
        host.server.sessions.clear();
        agenda.findViewById(R.id.actionbar_reload).performClick();
        assertEquals(ActivityLogin.class, AppHost.follow(agenda).getClass());
        assertTrue(agenda.isFinishing());
        assertEquals(null, UserProfile.loadLoggedInUser());
    }

    @Test
    public void aDayJumpedToIsShownFromItsMidnight() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        // A drive starting exactly at 00:00 three days ahead is listed only if the day jumped to
        // is loaded from its midnight, not from the current time of day.
        host.server.insert("drives", new JSONObject().put("idDrive", 340).put("idDealership", 11).put("idCar", 201).put("idDriver", 503)
                .put("idSalesPerson", 101).put("driveType", 1).put("driveStatus", 4)
                .put("startTimestamp", date + " 00:00:00").put("endTimestamp", date + " 00:30:00"));
        ActivityAgenda agenda = openAgenda("sam@bayside.example", "drive123");
        agenda.findViewById(R.id.jump_to_calendar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The date is set on the picker before its positive button is clicked, so the agenda
        // reloads from that day.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !agenda.testDriveAdapter.groups.isEmpty());
        // The jumped-to day must be the first group shown.
        assertEquals(date, agenda.testDriveAdapter.groups.get(0).dateStamp.substring(0, 10));
        assertTrue(shown(agenda.testDriveAdapter).get(date).contains(340L));
    }

    @Test
    public void theDealershipPickedFromTheFeedNamesTheAgenda() throws Exception {
        // For this user the menu leads to ActivitySelectDealer before the agenda.
        Activity feed = AppHost.login("mia@bayside.example", "manage123");
        feed.findViewById(R.id.menu_left_testcal).performClick();
        ActivitySelectDealer select = AppHost.follow(feed);
        ((EditText) select.findViewById(R.id.dealership_searchbox)).setText("MAZ");
        ListView list = select.findViewById(R.id.dealership_list);
        // Typing "MAZ" filters the list, and populateItems builds its rows so that position 0 can
        // be clicked.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        ActivityAgenda agenda = AppHost.follow(select);
        // the name it shows and hands on to the booking form
        assertEquals("Bayside Mazda", agenda.dealershipName);
    }
}
