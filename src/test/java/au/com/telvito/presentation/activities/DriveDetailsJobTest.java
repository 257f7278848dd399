/*
 * Robolectric tests that log in and open a drive's details from its card in the feed, then check
 * the screen and the server rows after the user's changes. card first finds the drive's index in
 * the feed adapter and scrolls the list to it. It then waits for the row view to be laid out,
 * because only rows on screen exist as child views. open chains the login, the tap on the card and
 * following the started details activity; text and shows read what a screen displays.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.DriveInfo;
import app.util.AppUtils;
import au.com.telvito.AppHost;
import au.com.telvito.R;
import au.com.telvito.presentation.widgets.ViewActivityFeed;

/** A drive's details from its feed card, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveDetailsJobTest {
    /**
     * Built before and stopped after each test; the tests check its "drives" and "cars" rows.
     */
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The feed's card of the drive, scrolled into view. */
    static ViewActivityFeed card(ActivityFeed feed, long idDrive) throws Exception {
        ListView list = feed.findViewById(R.id.feed_list);
        // waitFor retries until the feed adapter holds a DriveInfo with this idDrive and then
        // yields its index.
        int at = AppHost.waitFor(() -> {
            for (int i = 0; i < feed.adapter.items.size(); i++) {
                Object item = feed.adapter.items.get(i);
                if (item instanceof DriveInfo && ((DriveInfo) item).idDrive == idDrive) return i;
            }
            return null;
        });
        // Scrolls the list so that item becomes a laid-out child.
        list.setSelection(at);
        // The laid-out children are searched, not the adapter, because the card to click is the
        // live ViewActivityFeed row.
        return AppHost.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof ViewActivityFeed && ((ViewActivityFeed) row).feedItem.idDrive == idDrive) return (ViewActivityFeed) row;
            }
            return null;
        });
    }

    static ActivityDriveDetails open(String user, String password, long idDrive) throws Exception {
        ActivityFeed feed = AppHost.login(user, password);
        // A tap on the card's front container opens the drive's details.
        card(feed, idDrive).findViewById(R.id.feed_item_front_container).performClick();
        return AppHost.follow(feed);
    }

    static String text(View screen, int id) {
        // Reads the text of the TextView found by id on the given screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shows(View container, String text) {
        ArrayList<View> found = new ArrayList<>();
        // View.findViewsWithText matches any view whose text contains the string, ignoring case,
        // so a partial match counts as shown.
        container.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The finished test drive 302: its fields, its extra fields and the photo of its damage after the drive. */
    @Test
    public void showsSeededDriveAndItsDamagePhotos() throws Exception {
        ActivityDriveDetails details = open("sam@bayside.example", "drive123", 302);
        View screen = details.getWindow().getDecorView();
        assertEquals("Lee Buyer", text(screen, R.id.drive_field_driver));
        assertEquals("Sam Seller", text(screen, R.id.drive_field_staff));
        assertEquals("ABC123", text(screen, R.id.vechile_field_rego));
        assertEquals("Corolla", text(screen, R.id.vechile_field_model));
        // The extra fields fill in after the screen opens, so the test waits for "Corolla 2012" to
        // appear among them.
        AppHost.waitFor(() -> shows(details.driverFieldsContainer, "Corolla 2012"));
        AppHost.picture(details, "drivedetails-info");
        screen.findViewById(R.id.dealership_vehicle_damage_after_btn).performClick();
        // The damage-after button opens the photos screen for the drive's damage report.
        ActivityDamageReportPhotos photos = AppHost.follow(details);
        assertEquals("Scratch on the rear bumper", text(photos.getWindow().getDecorView(), R.id.damage_description));
        // The first photo is decoded after the screen opens, so the picture is taken only once it
        // exists.
        AppHost.waitFor(() -> photos.photoBitmaps[0] != null);
        AppHost.picture(photos, "drivedetails-damage-photos");
    }

    /** Sold as used: the purchase tab and the stand-in show it, and the feed's card (DriveUpdatedEvent). */
    @Test
    public void sellsDriveAsUsed() throws Exception {
        ActivityDriveDetails details = open("sam@bayside.example", "drive123", 302);
        // The status tab holds the sell button.
        details.findViewById(R.id.vehicle_details_tab_status).performClick();
        details.findViewById(R.id.btn_vehicle_sell).performClick();
        ActivitySellVehicle sell = AppHost.follow(details);
        ArrayList<View> used = new ArrayList<>();
        sell.getWindow().getDecorView().findViewsWithText(used, "Used vehicle", View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text contains "Used vehicle" is clicked.
        used.get(0).performClick();
        // Only the result code is handed back, with no intent, as the details screen gets nothing
        // else from the sell screen.
        shadowOf(details).receiveResult(sell.getIntent(), shadowOf(sell).getResultCode(), null);
        // The screen's purchase status updates after the sale is sent, so the test waits for it
        // before reading the server row.
        AppHost.waitFor(() -> "Sold (used)".equals(text(details.getWindow().getDecorView(), R.id.people_field_vehicle_purchase_status)));
        JSONObject drive = host.server.row("drives", "idDrive", 302);
        assertEquals("Sold (used)", drive.getString("purchaseStatus"));
        assertFalse(text(details.getWindow().getDecorView(), R.id.people_field_vehicle_date).isEmpty());
        // The sold car, 201, must have carStatus 5 on the server.
        assertEquals(5, host.server.row("cars", "idCar", 201).getInt("carStatus"));
        // ActivityFeed.instance is the feed still open behind the details screen; its card for 302
        // has to show the sale as well.
        AppHost.waitFor(() -> "Test drive complete, sold".equals(text(card(ActivityFeed.instance, 302), R.id.feed_item_type_title)));
    }

    /** A manager gives Sue's running loan 303 to herself and moves its return to tomorrow 17:30. */
    @Test
    public void managerReassignsStaffAndChangesReturnTime() throws Exception {
        // Logs in as a manager, who is offered other staff to assign.
        ActivityDriveDetails details = open("mia@bayside.example", "manage123", 303);
        details.staffEditButton.performClick();
        // The staff dialog appears as details.alertDialog; waitFor yields its shadow once it is
        // set.
        ShadowAlertDialog staff = AppHost.waitFor(() -> details.alertDialog == null ? null : shadowOf(details.alertDialog));
        assertEquals("Mia Manager", staff.getItems()[0].toString());
        staff.clickOnItem(0);
        // Waits until both the screen label and the server's idSalesPerson (102) show the
        // reassignment.
        AppHost.waitFor(() -> "Mia Manager".equals(text(details.getWindow().getDecorView(), R.id.drive_field_staff))
                && host.server.row("drives", "idDrive", 303).getLong("idSalesPerson") == 102);
        AppHost.waitFor(() -> "Mia Manager".equals(text(card(ActivityFeed.instance, 303), R.id.feed_item_text_staff)));

        // One tap shows a time picker and then a date picker; the date picker is the last shown,
        // and it is confirmed first.
        details.returnTimeEditButton.performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) shown.get(shown.size() - 1);
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog time = (TimePickerDialog) shown.get(shown.size() - 2);
        time.updateTime(17, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tomorrow.set(Calendar.HOUR_OF_DAY, 17);
        tomorrow.set(Calendar.MINUTE, 30);
        // Truncated to sixteen characters, so the server's end is compared to the minute, leaving
        // out seconds.
        String expected = AppUtils.formatTimestamp(tomorrow.getTime()).substring(0, 16);
        AppHost.waitFor(() -> host.server.row("drives", "idDrive", 303).getString("endTimestamp").startsWith(expected));
        assertFalse(text(details.getWindow().getDecorView(), R.id.drive_field_return).isEmpty());
    }
}
