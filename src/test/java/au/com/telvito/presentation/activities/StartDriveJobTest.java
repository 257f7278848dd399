/*
 * Walks ActivityStartDrive, the start-drive wizard, page by page from a feed button. open() logs
 * in and taps the button, then helpers each cover one stretch: pick chooses a car, photo answers a
 * camera request, driver fills the driver page, odometerToTerms and sign go through the odometer,
 * consents, driver, terms and signature pages, and odometerToStart ends on the start page with a
 * GPS fix. Tests then start a drive or loan and read the rows host.server holds. feed is static
 * and names the current test's feed for later taps. After each test the host is stopped and any
 * active DriveTracker session cleared.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapters.AgendaListAdapter;
import app.base.StartDriveActivity;
import app.core.ActivityEntry;
import app.core.Car;
import app.core.DriveTracker;
import au.com.telvito.AppHost;
import au.com.telvito.R;

/** The start-drive wizard from the feed against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartDriveJobTest {
    /**
     * The host for the current test; server rows and outbox are read through it.
     */
    AppHost host;
    /**
     * Static so the static helpers can reach it; set by open(), or directly by a test that starts
     * from the feed itself.
     */
    static ActivityFeed feed;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
        // A started drive leaves DriveTracker active; clearing it keeps the next test from
        // beginning inside that session.
        if (DriveTracker.isActive()) DriveTracker.clearSession();
    }

    /** The wizard from a feed button; the location permission answered as the user does. */
    static ActivityStartDrive open(String user, String password, int button, boolean allowLocation) throws Exception {
        feed = AppHost.login(user, password);
        feed.findViewById(button).performClick();
        ActivityStartDrive wizard = AppHost.follow(feed);
        // The wizard asks for location as it opens, and the answer must come before any page is
        // used.
        answerPermission(wizard, allowLocation);
        return wizard;
    }

    static void answerPermission(Activity activity, boolean allow) {
        // The activity's last permission request; the activity must have made one, or asked is
        // null.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Granting on the application makes later checkSelfPermission calls match the answer
        // given.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // 0 and -1 are PackageManager's granted and denied values; only one result is given, so
        // this suits a request for a single permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{allow ? 0 : -1});
    }

    /** Waits for the page and keeps a picture of it. */
    static void at(ActivityStartDrive wizard, int page, String name) throws Exception {
        try {
            AppHost.waitFor(() -> wizard.currentPageId == page);
        } finally {
            // In finally, so a picture is kept even when the page never appears and waitFor fails.
            AppHost.picture(wizard, "startdrive-" + name);
        }
    }

    /** Taps the car with this rego in the list, then Yes on the usage warning if one shows. */
    static void pick(ActivityStartDrive wizard, String rego) throws Exception {
        ListView list = wizard.findViewById(R.id.vehicle_list);
        // Polls until the adapter holds a Car with this rego, then yields its position; items that
        // are not a Car, such as headers, are skipped.
        int at = AppHost.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Car && rego.equals(((Car) item).rego)) return i;
            }
            return null;
        });
        // Position and id are both the index; no row view is passed.
        list.performItemClick(null, at, at);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog is answered; an older, dismissed one still kept by
        // ShadowAlertDialog is left alone.
        if (warning != null && warning.isShowing()) warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Presses a button of the newest alert dialog; which is a DialogInterface BUTTON_ constant.
     */
    static void button(int which) {
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
    }

    /** Answers the camera intent the button starts: a JPEG in EXTRA_OUTPUT, then the result. */
    static void photo(ActivityStartDrive wizard, int buttonId) throws Exception {
        wizard.findViewById(buttonId).performClick();
        // The first camera use asks for the permission; later uses skip the request.
        if (wizard.checkSelfPermission(Manifest.permission.CAMERA) != 0) answerPermission(wizard, true);
        Intent camera = AppHost.startedForResult(wizard).intent;
        // The tap must have started an image capture for a result.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The JPEG goes to StartDriveActivity.tempFile, the file the wizard reads after RESULT_OK;
        // an empty intent comes with the result.
        try (FileOutputStream out = new FileOutputStream(StartDriveActivity.tempFile)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(wizard).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The driver page filled as a user does, the email as given. */
    static void driver(ActivityStartDrive wizard, String email) throws Exception {
        // Fixed driver values; only the email varies, so a refusal can depend on it alone.
        type(wizard, R.id.driver_field_text_licence_number, "032145678");
        type(wizard, R.id.driver_field_text_firstname, "Ruby");
        type(wizard, R.id.driver_field_text_lastname, "Road");
        type(wizard, R.id.driver_field_text_email, email);
        type(wizard, R.id.driver_field_text_phone, "0412345678");
        type(wizard, R.id.driver_field_text_postcode, "3186");
        photo(wizard, R.id.driver_photo_front_button);
        photo(wizard, R.id.driver_photo_back_button);
        // the test drive's lead source (a loan has none)
        Button leadSource = button(wizard.findViewById(R.id.llAdditionalDriverFieldsContainer));
        // No Button in the container means no lead source to choose.
        if (leadSource == null) return;
        leadSource.performClick();
        // Chooses the item at position 1 of the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    static Button button(View view) {
        // Depth-first: the view itself if it is a Button, otherwise the first Button among its
        // descendants in child order.
        if (view instanceof Button) return (Button) view;
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group, which then yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Terms agreed, signed on the pad of ActivitySignature, and the start page reached. */
    static void sign(ActivityStartDrive wizard) throws Exception {
        // Agreeing starts ActivitySignature.
        wizard.findViewById(R.id.startdrive_terms_agree_btn).performClick();
        ActivitySignature signature = AppHost.follow(wizard);
        View pad = signature.findViewById(R.id.drawPadSignature);
        // DOWN, MOVE and UP are 0, 2 and 1, so the points are (40,60), (100,80) and (70,70): a
        // stroke with some length on the pad.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // obtain takes downTime, eventTime, action, x, y and metaState; both times are 0.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40 + action * 30, 60 + action * 10, 0));
        }
        AppHost.picture(signature, "startdrive-10-signature");
        signature.findViewById(R.id.signature_accept_btn).performClick();
        // Accepting finishes the signature screen, and its result takes the wizard on.
        assertTrue(signature.isFinishing());
    }

    /** The tap leaves the wizard on its page with the form's "Invalid fields" dialog. */
    static void refused(ActivityStartDrive wizard, int next, int page) {
        wizard.findViewById(next).performClick();
        // The page stays the same, and the form's dialog must be the newest alert dialog.
        assertEquals(page, wizard.currentPageId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid fields", shadowOf(dialog).getTitle());
        // Dismissed so that later checks for a showing dialog do not find this one.
        dialog.dismiss();
    }

    /** From the odometer page, signed on the pad, to the start page. */
    static void odometerToStart(ActivityStartDrive wizard) throws Exception {
        odometerToTerms(wizard);
        sign(wizard);
        // A loan ends on the loan start page, a test drive on the drive start page.
        at(wizard, wizard.isLoanPurpose() ? R.id.carloan_start_container : R.id.startdrive_start_container, "09-start");
        // a good GPS fix, so the start goes on without the weak-GPS screen
        TestDriveJobTest.fix(-37.9, 145.0, 5, 0);
    }

    /**
     * From the odometer page to the terms: an empty odometer, a missing required consent and an
     * invalid email are refused by the pages' own checks before the right values go through.
     */
    static void odometerToTerms(ActivityStartDrive wizard) throws Exception {
        at(wizard, R.id.odometer_container, "05-odometer");
        type(wizard, R.id.odometer_start, "");
        // An empty odometer is refused.
        refused(wizard, R.id.odometer_next_btn, R.id.odometer_container);
        type(wizard, R.id.odometer_start, "12510");
        wizard.findViewById(R.id.odometer_next_btn).performClick();
        at(wizard, R.id.consents_container, "06-consents");
        // With no consent tapped, the consents page refuses.
        refused(wizard, R.id.startdrive_consents_next_btn, R.id.consents_container);
        ((ViewGroup) wizard.findViewById(R.id.llConsents)).findViewWithTag(1).performClick();
        // The consent view tagged with the Integer 1 was tapped just above, so the page now goes
        // on.
        wizard.findViewById(R.id.startdrive_consents_next_btn).performClick();
        at(wizard, R.id.driver_container, "07-driver");
        // This first email is refused by the driver page; the corrected one below passes.
        driver(wizard, "ruby.road@mail");
        refused(wizard, R.id.startdrive_driver_next_btn, R.id.driver_container);
        type(wizard, R.id.driver_field_text_email, "ruby.road@mail.example");
        wizard.findViewById(R.id.startdrive_driver_next_btn).performClick();
        at(wizard, R.id.startdrive_terms_container, "08-terms");
    }

    static JSONObject lastDrive(AppHost host) {
        // The newest row of drives, taken as the one the test just created.
        return host.server.rows("drives").get(host.server.rows("drives").size() - 1);
    }

    @Test
    public void fullTestDriveFromTheFeedWithATradePlate() throws Exception {
        ActivityStartDrive wizard = open("sam@bayside.example", "drive123", R.id.feed_titlebar_testdrive, true);
        at(wizard, R.id.vehicle_select_container, "01-vehicles");
        // a tap on the "Available" header picks no car, and the list still takes the pick after it
        ListView cars = wizard.findViewById(R.id.vehicle_list);
        // Waits for the list to fill before tapping.
        AppHost.waitFor(() -> cars.getCount() > 0);
        cars.performItemClick(null, 0, 0);
        // An empty rego picks the first car whose rego is "", which leads to the trade-plate page;
        // the saved drive shows it as car 203.
        pick(wizard, "");
        at(wizard, R.id.trade_plate_container, "01-tradeplate");
        ListView plates = wizard.findViewById(R.id.plate_list);
        // row() yields null until the plate's row is laid out, so waitFor returns the view once it
        // is there, and it is tapped.
        AppHost.waitFor(() -> row(plates, "TP-0101")).performClick();
        at(wizard, R.id.startdrive_vehicle_check, "02-check");
        wizard.findViewById(R.id.startdrive_check_vehicle_btn).performClick();
        at(wizard, R.id.startdrive_damage_container, "03-damage");
        // Answering Yes to damage leads to the damage report page.
        wizard.findViewById(R.id.tvDealershipVehicleDamageYes).performClick();
        wizard.findViewById(R.id.startdrive_damage_question_next_btn).performClick();
        at(wizard, R.id.startdrive_damagereport_container, "04-damagereport");
        type(wizard, R.id.startdrive_damagereport_dealership_desc, "Dent in the left door");
        photo(wizard, R.id.startdrive_damagereport_dealership_addphoto);
        wizard.findViewById(R.id.startdrive_damagereport_next_btn).performClick();
        odometerToStart(wizard);
        wizard.findViewById(R.id.startdrive_start_startdrive_btn).performClick();
        // Starting opens ActivityTestDriveProgress.
        assertEquals(ActivityTestDriveProgress.class, AppHost.follow(wizard).getClass());
        JSONObject drive = lastDrive(host);
        assertEquals(203, drive.getLong("idCar"));
        assertEquals("TP-0101", drive.getString("tradePlateReg"));
        assertEquals(12510, drive.getInt("startOdometerKm"));
        // The consent tapped on the consents page (1) follows 2 in the saved list.
        assertEquals("2,1", drive.getString("acceptedConsents"));
        assertEquals("Dent in the left door", drive.getString("DamageReportBefore_description"));
        assertEquals(1, drive.getJSONArray("DamageReportBefore_idDamageReportPhotos").length());
        assertTrue(drive.has("_signature"));
        // The driver row found through idDriver holds the corrected email, not the refused one.
        assertEquals("ruby.road@mail.example", host.server.row("drivers", "idDriver", drive.getLong("idDriver")).getString("email"));
        // back on the feed
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(feed);
        // A pause and resume of the feed stand for returning to it; the wait ends when its adapter
        // holds the new drive's id.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(feed);
        AppHost.waitFor(() -> {
            // Yields true when found and null otherwise, so waitFor keeps polling.
            for (int i = 0; i < feed.adapter.getCount(); i++) if (feed.adapter.getItemId(i) == drive.getLong("idDrive")) return true;
            return null;
        });
    }

    /** The list row on screen showing this text. */
    static View row(ListView list, String text) {
        // Only the child views, the rows laid out on screen, are searched, so a row scrolled off
        // is not found; a row without text1 is skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(android.R.id.text1) != null
                    && text.equals(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void refusedLocationOrNoCreditClosesTheWizard() throws Exception {
        ActivityStartDrive refused = open("sue@bayside.example", "staff123", R.id.feed_titlebar_testdrive, false);
        // With location denied, the wizard closes right away.
        assertTrue(refused.isFinishing());
        // A second try from the same feed, this time with location allowed.
        feed.findViewById(R.id.feed_titlebar_testdrive).performClick();
        ActivityStartDrive wizard = AppHost.follow(feed);
        answerPermission(wizard, true);
        // After the permission, this dealership's lack of credit shows a dialog; its positive
        // button closes the wizard.
        AlertDialog dialog = AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("This test drive cannot be conducted because your dealership has run out of credit.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(wizard::isFinishing);
    }

    /** The check's conflict dialog continued past (its negative button), then on to the start page. */
    static void continuedPastTheConflict(ActivityStartDrive wizard, String name) throws Exception {
        wizard.findViewById(R.id.startdrive_check_vehicle_btn).performClick();
        // conflictDialog stays null until the check finds the booking conflict.
        AlertDialog conflict = AppHost.waitFor(() -> wizard.conflictDialog);
        // With name "c" the pictures are "startdrive-c2-conflict" and then "startdrive-c3-damage".
        AppHost.picture(wizard, "startdrive-" + name + "2-conflict");
        // The negative button is the one that continues past the conflict.
        conflict.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        at(wizard, R.id.startdrive_damage_container, name + "3-damage");
        wizard.findViewById(R.id.startdrive_damage_question_next_btn).performClick();
        odometerToStart(wizard);
    }

    @Test
    public void bookedCarConflictsAtTheCheckAndAtTheStart() throws Exception {
        ActivityStartDrive wizard = open("sam@bayside.example", "drive123", R.id.feed_titlebar_testdrive, true);
        pick(wizard, "HLX777");
        at(wizard, R.id.startdrive_vehicle_check, "c1-check");
        continuedPastTheConflict(wizard, "c");
        // Drives counted before the start tap, so any new row would show.
        int drives = host.server.rows("drives").size();
        // Cleared so the wait below finds a new conflict dialog from the start tap, not the one
        // from the check.
        wizard.conflictDialog = null;
        wizard.findViewById(R.id.startdrive_start_startdrive_btn).performClick();
        assertTrue(AppHost.waitFor(() -> wizard.conflictDialog).isShowing());
        // The refused start added no drive row.
        assertEquals(drives, host.server.rows("drives").size());
    }

    @Test
    public void driveFromASeededBookingStartsTheBooking() throws Exception {
        feed = AppHost.login("sam@bayside.example", "drive123");
        feed.findViewById(R.id.menu_left_testcal).performClick();
        ActivityAgenda agenda = AppHost.follow(feed);
        ExpandableListView list = agenda.findViewById(R.id.agenda_list);
        AgendaListAdapter adapter = (AgendaListAdapter) list.getExpandableListAdapter();
        // Group and child position of the entry for drive 314, searched across every group.
        int[] at = AppHost.waitFor(() -> {
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    if (((ActivityEntry) adapter.getChild(g, c)).driveId == 314) return new int[]{g, c};
                }
            }
            return null;
        });
        // getChildView builds the row straight from the adapter, so its button can be tapped
        // without the list laying it out.
        adapter.getChildView(at[0], at[1], false, null, list).findViewById(R.id.agenda_list_action_button).performClick();
        ActivityStartDrive wizard = AppHost.follow(agenda);
        answerPermission(wizard, true);
        at(wizard, R.id.startdrive_vehicle_check, "b1-check");
        // At the check a dialog shows for the booking; its positive button goes on.
        AppHost.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        button(DialogInterface.BUTTON_POSITIVE);
        wizard.findViewById(R.id.startdrive_check_vehicle_btn).performClick();
        at(wizard, R.id.startdrive_damage_container, "b2-damage");
        wizard.findViewById(R.id.startdrive_damage_question_next_btn).performClick();
        odometerToStart(wizard);
        wizard.findViewById(R.id.startdrive_start_startdrive_btn).performClick();
        AppHost.follow(wizard);
        JSONObject booking = host.server.row("drives", "idDrive", 314);
        // The booking's own row is updated, with driveStatus 1 and the entered odometer 12510,
        // instead of a new row being added.
        assertEquals(1, booking.getInt("driveStatus"));
        assertEquals(12510, booking.getInt("startOdometerKm"));
    }

    /** A car added in the wizard without a rego goes to the trade plates, where this plate is tapped. */
    static ActivityStartDrive addedCarOnPlate(String plate) throws Exception {
        ActivityStartDrive wizard = open("sam@bayside.example", "drive123", R.id.feed_titlebar_testdrive, true);
        at(wizard, R.id.vehicle_select_container, "a1-vehicles");
        // Opens the add-vehicle form; no rego is typed.
        wizard.findViewById(R.id.vehicle_select_add_button).performClick();
        type(wizard, R.id.add_vehicle_item_field_stock, "B-7731");
        type(wizard, R.id.add_vehicle_item_field_make, "Toyota");
        type(wizard, R.id.add_vehicle_item_field_model, "GR86");
        type(wizard, R.id.add_vehicle_item_field_color, "White");
        type(wizard, R.id.add_vehicle_item_field_year, "2024");
        wizard.findViewById(R.id.startdrive_add_next_btn).performClick();
        at(wizard, R.id.trade_plate_container, "a2-tradeplate");
        ListView plates = wizard.findViewById(R.id.plate_list);
        AppHost.waitFor(() -> row(plates, plate)).performClick();
        return wizard;
    }

    /** The check shows the added car selected and lets it go on to the damage page. */
    static void addedCarIsChecked(ActivityStartDrive wizard) throws Exception {
        at(wizard, R.id.startdrive_vehicle_check, "a3-check");
        // The wizard's car is the one just added.
        assertEquals("B-7731", wizard.car.stockNumber);
        wizard.findViewById(R.id.startdrive_check_vehicle_btn).performClick();
        at(wizard, R.id.startdrive_damage_container, "a4-damage");
    }

    @Test
    public void addedCarWithAPlateInDateIsChecked() throws Exception {
        addedCarIsChecked(addedCarOnPlate("TP-0101"));
    }

    @Test
    public void addedCarWithAnExpiredPlateIsChecked() throws Exception {
        ActivityStartDrive wizard = addedCarOnPlate("TP-0103");
        // Tapping this plate brings up a dialog; its positive button goes on to the check.
        button(DialogInterface.BUTTON_POSITIVE);
        addedCarIsChecked(wizard);
    }

    @Test
    public void loanContinuedPastABookingSendsTheOverride() throws Exception {
        ActivityStartDrive wizard = open("sam@bayside.example", "drive123", R.id.feed_titlebar_loan, true);
        pick(wizard, "HLX777");
        at(wizard, R.id.startdrive_vehicle_check, "l1-check");
        // back three hours from now, past the HiLux's booking in 45 minutes
        Calendar back = Calendar.getInstance();
        // Three hours ahead of now, set on the drop-off spinner through BookingJobTest's helper.
        back.add(Calendar.HOUR_OF_DAY, 3);
        BookingJobTest.setDateTime(wizard.dropoffSpinner, back);
        continuedPastTheConflict(wizard, "l");
        // Loans start from the loan start page, and the wizard closes after.
        wizard.findViewById(R.id.carloan_start_startloan_btn).performClick();
        AppHost.waitFor(wizard::isFinishing);
        // the server takes a loan over a booking only with overrideConflict
        JSONObject loan = lastDrive(host);
        // The loan row names car 207 with driveType 2.
        assertEquals(207, loan.getLong("idCar"));
        assertEquals(2, loan.getInt("driveType"));
    }

    /** The customer signs on their phone at the texted link; the app fetches the signature for the drive. */
    @Test
    public void remoteSignatureFromTheTextedLink() throws Exception {
        // Remote signing is turned on for dealership 11 in the server data before the wizard reads
        // its settings.
        host.server.row("dealerships", "id", 11).getJSONObject("testDriveSettings").put("remoteSignature", 1);
        ActivityStartDrive wizard = open("sam@bayside.example", "drive123", R.id.feed_titlebar_testdrive, true);
        pick(wizard, "ABC123");
        at(wizard, R.id.startdrive_vehicle_check, "r1-check");
        wizard.findViewById(R.id.startdrive_check_vehicle_btn).performClick();
        at(wizard, R.id.startdrive_damage_container, "r2-damage");
        wizard.findViewById(R.id.startdrive_damage_question_next_btn).performClick();
        // the Corolla's last damage report, kept
        at(wizard, R.id.startdrive_damagereport_container, "r3-damagereport");
        // Keeps the last report and goes on.
        wizard.findViewById(R.id.startdrive_damagereport_next_btn).performClick();
        odometerToTerms(wizard);
        wizard.findViewById(R.id.startdrive_terms_agree_btn).performClick();
        ActivitySignature signature = AppHost.follow(wizard);
        // Chooses remote signing; the confirmation is an AppCompat dialog, not an
        // android.app.AlertDialog, so it is read through ShadowDialog.
        signature.findViewById(R.id.verbal_or_remote_btn).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once lastLoadedId is above 0, the newest alert dialog is taken as the check for the
        // signature; it is pressed after the phone has sent one.
        AlertDialog check = AppHost.waitFor(() -> signature.lastLoadedId > 0 ? ShadowAlertDialog.getLatestAlertDialog() : null);

        // the customer's phone opens the texted link and sends the signature with the code
        String text = AppHost.waitFor(() -> host.server.outbox.isEmpty() ? null : host.server.outbox.get(host.server.outbox.size() - 1).getString("body"));
        // Group 1 is the link, any run of non-space characters after "at "; group 2 is the digits
        // after "with the code ".
        Matcher link = java.util.regex.Pattern.compile("at (\\S+) with the code (\\d+)").matcher(text);
        // On no match, the message body is the failure text.
        assertTrue(text, link.find());
        HttpURLConnection phone = (HttpURLConnection) new URL(link.group(1)).openConnection();
        phone.setDoOutput(true);
        // Multipart with boundary "b": a "code" field, then a "signature" file part holding the
        // JPEG, then the closing "--b--".
        phone.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (OutputStream out = phone.getOutputStream()) {
            // Headers go out as ISO-8859-1, one byte per character, with the CRLF line ends
            // multipart needs; the JPEG bytes are written raw between them.
            out.write(("--b\r\nContent-Disposition: form-data; name=\"code\"\r\n\r\n" + link.group(2) + "\r\n--b\r\n"
                    + "Content-Disposition: form-data; name=\"signature\"; filename=\"s.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(jpeg.toByteArray());
            out.write("\r\n--b--\r\n".getBytes("ISO-8859-1"));
        }
        // The reply is JSON, and code 0 means the signature was taken.
        assertEquals(0, new JSONObject(new String(phone.getInputStream().readAllBytes(), "UTF-8")).getInt("code"));

        // The app's check now finds the signature.
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the signature screen holds the fetched image.
        AppHost.waitFor(() -> signature.savedBitmap);
        signature.findViewById(R.id.signature_accept_btn).performClick();
        at(wizard, R.id.startdrive_start_container, "r4-start");
        TestDriveJobTest.fix(-37.9, 145.0, 5, 0);
        wizard.findViewById(R.id.startdrive_start_startdrive_btn).performClick();
        AppHost.follow(wizard);
        // The drive row holds the remote signature.
        assertTrue(lastDrive(host).has("_signature"));
    }
}
