/*
 * Tests the enquiry-only wizard end to end under Robolectric against the server that AppHost runs
 * for each test. Every test logs in, opens the wizard from the feed's left menu through open(),
 * and then walks the vehicle, consent and customer pages with the shared helpers. The helpers all
 * read the enquiry field, so open() must come first. submit() must follow a customer page that
 * passed validation. Each page change is awaited with AppHost.waitFor rather than assumed, and the
 * results are checked against the rows the host's server holds.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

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
import java.util.List;

import app.core.Car;
import au.com.telvito.App;
import au.com.telvito.AppHost;
import au.com.telvito.R;

/** An enquiry about a stock or non-stock vehicle, from the feed's menu against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnquiryOnlyJobTest {
    /**
     * Created fresh for each test in login() and shut down in stop(), so no server rows carry over
     * between tests.
     */
    AppHost host;
    Activity feed;
    /**
     * Set by open() and read by every helper below it.
     */
    ActivityEnquiryOnly enquiry;

    @Before
    public void login() throws Exception {
        host = new AppHost();
        feed = AppHost.login("sam@bayside.example", "drive123");
    }

    /**
     * Taps the feed's enquiry menu entry, then takes the activity that the feed started through
     * AppHost.follow.
     */
    void open() throws Exception {
        feed.findViewById(R.id.menu_left_enquiry).performClick();
        enquiry = AppHost.follow(feed);
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Taps the vehicle in the list once the list has it. */
    void pick(long idCar) throws Exception {
        ListView cars = enquiry.findViewById(R.id.vehicle_list);
        // Polls until the adapter holds a Car with the wanted carId and yields its index. The
        // lambda returns null while the list is still loading or lacks the car. The instanceof
        // check skips adapter items that are not cars.
        int pos = AppHost.waitFor(() -> {
            for (int i = 0; i < enquiry.vehicleAdapter.getCount(); i++) {
                if (enquiry.vehicleAdapter.getItem(i) instanceof Car && ((Car) enquiry.vehicleAdapter.getItem(i)).carId == idCar) return i;
            }
            return null;
        });
        // Clicks with no row view, using the index found above as both the position and the row
        // id.
        cars.performItemClick(null, pos, pos);
    }

    /** Ticks the required consent, fills the customer page and taps Next. */
    void consentAndCustomer(String email) throws Exception {
        // Only the consent row tagged 1 is ticked, so that is the one this path needs to get past
        // the consent page.
        AppHost.waitFor(() -> enquiry.currentPageId == R.id.consents_container);
        enquiry.findViewById(R.id.llConsents).findViewWithTag(1).performClick();
        enquiry.findViewById(R.id.enquiryonly_consents_next_btn).performClick();
        // Also waits for the lead sources to load, because the lead-source dialog opened below
        // lists them and item 0 must exist.
        AppHost.waitFor(() -> enquiry.currentPageId == R.id.driver_container && enquiry.leadSources.size() > 0);
        ((TextView) enquiry.findViewById(R.id.driver_field_text_firstname)).setText("Ella");
        ((TextView) enquiry.findViewById(R.id.driver_field_text_lastname)).setText("Enquirer");
        ((TextView) enquiry.findViewById(R.id.driver_field_text_email)).setText(email);
        // the dealership's required extra field "Purchase plan" (id 2): Finance; lead source: Walk-in
        enquiry.findViewById(R.id.llAdditionalDriverFieldsContainer).findViewWithTag(2L).findViewWithTag(1002).performClick();
        // The tag-1002 view opened a choice dialog, and item 1 is its second option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        enquiry.findViewById(R.id.btn_driver_lead_source).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // With a malformed email this tap leaves the wizard on the driver page behind an "Invalid
        // fields" dialog, which the first test relies on.
        enquiry.findViewById(R.id.enquiryonly_customer_next_btn).performClick();
    }

    /** Home on the complete page: the enquiry the stand-in stored, and the event code App's listeners got. */
    JSONObject submit() throws Exception {
        // The listener is registered before Home is tapped so that the event code raised by
        // finishing is captured. codes.get(0) is the first code received.
        AppHost.waitFor(() -> enquiry.currentPageId == R.id.enquiryonly_complete_container);
        List<Integer> codes = new ArrayList<>();
        App.instance.listeners.add(new App.AppListener() {
            public void onEvent2(int code) {}
            public void onStart2() {}
            public void onEventCode(int code) {
                codes.add(code);
            }
        });
        enquiry.findViewById(R.id.enquiryonly_home_btn).performClick();
        AppHost.waitFor(() -> enquiry.isFinishing());
        // Takes the last row of the drives table as the new enquiry, so it depends on the
        // submission having appended its row last.
        JSONObject stored = host.server.rows("drives").get(host.server.rows("drives").size() - 1);
        // The stored row links to its driver through idDriver, and that driver must carry the
        // first name typed on the form.
        assertEquals("Ella", host.server.row("drivers", "idDriver", stored.getLong("idDriver")).getString("firstName"));
        // JSONObject.put returns the same object, so callers get the stored row with the captured
        // event code attached.
        return stored.put("eventCode", codes.get(0));
    }

    @Test
    public void enquiryOnAStockCarAndTheFormsEmailCheck() throws Exception {
        open();
        AppHost.picture(enquiry, "enquiry-vehicles");
        pick(203);
        // The email has no "@", so validation must reject it.
        consentAndCustomer("ella.mail.example");
        assertEquals("Invalid fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The rejection keeps the wizard on the driver page, so fixing the field and tapping Next
        // again continues from there.
        assertEquals(R.id.driver_container, enquiry.currentPageId);
        ((TextView) enquiry.findViewById(R.id.driver_field_text_email)).setText("ella@mail.example");
        enquiry.findViewById(R.id.enquiryonly_customer_next_btn).performClick();
        JSONObject stored = submit();
        assertEquals(203, stored.getLong("idCar"));
        assertEquals(4, stored.getInt("driveType"));
        assertEquals(4, stored.getInt("eventCode"));
    }

    @Test
    public void aNonStockCarIsAddedThenEnquired() throws Exception {
        open();
        // The add button is tapped only once the vehicle adapter exists.
        AppHost.waitFor(() -> enquiry.vehicleAdapter != null);
        enquiry.findViewById(R.id.vehicle_select_add_button).performClick();
        ((TextView) enquiry.findViewById(R.id.add_vehicle_item_field_make)).setText("Lotus");
        ((TextView) enquiry.findViewById(R.id.add_vehicle_item_field_model)).setText("Emira");
        ((TextView) enquiry.findViewById(R.id.add_vehicle_item_field_year)).setText("2024");
        enquiry.findViewById(R.id.enquiryonly_add_next_btn).performClick();
        consentAndCustomer("ella@mail.example");
        JSONObject stored = submit();
        // The car created on the add page is found through the idCar that the stored enquiry
        // points to.
        JSONObject car = host.server.row("cars", "idCar", stored.getLong("idCar"));
        assertEquals("Emira", car.getString("model"));
        assertEquals(1, car.getInt("isEnquiryOnly"));
        assertEquals(5, stored.getInt("eventCode"));
        // the feed's card, once the feed is back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(feed);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(feed);
        AppHost.waitFor(() -> "Enquiry (non-stock)".equals(DriveDetailsJobTest.text(DriveDetailsJobTest.card((ActivityFeed) feed, stored.getLong("idDrive")), R.id.feed_item_type_title)));
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndCloses() throws Exception {
        // Stopping the server before the wizard opens makes its first load fail.
        host.stop();
        open();
        // Searches every shown dialog, not only the latest, for the connection-error AlertDialog,
        // and yields null until it appears.
        AlertDialog error = AppHost.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && "Error connecting to server".equals(shadowOf((AlertDialog) d).getTitle())) return (AlertDialog) d;
            }
            return null;
        });
        // Confirming the error must close the wizard.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> enquiry.isFinishing());
    }
}
