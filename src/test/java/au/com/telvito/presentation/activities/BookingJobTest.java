/*
 * Robolectric tests that work the booking screens through their views and then check the rows
 * recorded by the host's server. Work starts either from the add button of an agenda day or from a
 * tap on a booking's row. Each test builds its own AppHost in start and stops it in stop. The
 * static helpers each perform one user step and then wait, through AppHost, until the next screen
 * has loaded. They must therefore be chained in screen order: open a form, fill it, pick customer
 * and car, then save and collect the agenda it returns to.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import app.adapters.AgendaListAdapter;
import app.base.AddBookingActivity;
import app.core.ActivityEntry;
import app.core.Car;
import app.core.TimeRange;
import app.util.AppUtils;
import au.com.telvito.AppHost;
import au.com.telvito.R;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

/** Add, update and cancel a booking from the agenda, with its customer and vehicle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class BookingJobTest {
    /**
     * The app under test with its server; the tests read its "drives" and "drivers" rows to see
     * what the forms sent.
     */
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        // Runs after every test, including failed ones, so each test's AppHost is stopped before
        // the next one builds its own.
        host.stop();
    }

    /** The "+" of the agenda's day that holds the booking: the add form, loaded. */
    static ActivityBookingAdd addOnDayOf(ActivityAgenda agenda, long driveId) throws Exception {
        return addFormOnDayOf(agenda, driveId).get();
    }

    /** As addOnDayOf, with the form's controller (to recreate it). */
    static ActivityController<ActivityBookingAdd> addFormOnDayOf(ActivityAgenda agenda, long driveId) throws Exception {
        // Walks the day groups and takes the first one whose activities include driveId, so the
        // form opens from that day's header.
        AgendaListAdapter adapter = agenda.testDriveAdapter;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (adapter.groups.get(g).activities.stream().anyMatch(e -> e.driveId == driveId)) {
                // The header view is built fresh through getGroupView with no view to reuse, and
                // its add button is clicked directly.
                adapter.getGroupView(g, true, null, agenda.agendaList).findViewById(R.id.list_header_add_button).performClick();
                // Collects the controller of the activity the agenda started, so callers such as
                // the rotation test can recreate the form.
                ActivityController<ActivityBookingAdd> form = AppHost.followController(agenda);
                // The salesperson field gets its adapter only once the form has loaded, so this is
                // the signal to hand the form back.
                AppHost.waitFor(() -> form.get().salespersonField.getAdapter() != null);
                return form;
            }
        }
        // No day holds the booking, so the test fails here instead of returning a form that was
        // never opened.
        throw new AssertionError("no day with " + driveId);
    }

    /** Taps the agenda's row of the booking: the update form, loaded. */
    static ActivityBookingUpdate open(ActivityAgenda agenda, long driveId) throws Exception {
        // Polls until some day's activityView lists the booking and then yields the adapter;
        // before that the lambda gives null and waitFor keeps retrying.
        AgendaListAdapter adapter = AppHost.waitFor(() -> agenda.testDriveAdapter.groups.stream()
                .anyMatch(d -> d.activityView.stream().anyMatch(e -> e.driveId == driveId)) ? agenda.testDriveAdapter : null);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((ActivityEntry) adapter.getChild(g, c)).driveId == driveId) {
                    // The group is expanded first, because only a child of an expanded group has a
                    // flat position in the list to click.
                    agenda.agendaList.expandGroup(g);
                    // Packs group g and child c into one position, which getFlatListPosition turns
                    // into the list row the click needs.
                    long packed = android.widget.ExpandableListView.getPackedPositionForChild(g, c);
                    agenda.agendaList.performItemClick(null, agenda.agendaList.getFlatListPosition(packed), 0);
                    ActivityBookingUpdate form = AppHost.follow(agenda);
                    // The update form is ready only when its booking has arrived and no download
                    // is still pending.
                    AppHost.waitFor(() -> form.booking != null && form.pendingDownload == null);
                    return form;
                }
            }
        }
        throw new AssertionError();
    }

    /** Types part of a recent customer's name and picks the customer from the suggestions. */
    static void pickCustomer(AddBookingActivity form, String typed) throws Exception {
        // Setting the text starts the suggestion lookup for the typed part of the name, for
        // example "Lee".
        form.customerField.setText(typed);
        // Waits for a first suggestion that is a Driver with a positive id, that is a stored
        // customer rather than an empty or new entry.
        AppHost.waitFor(() -> form.customerField.getAdapter().getCount() > 0
                && ((app.core.Driver) form.customerField.getAdapter().getItem(0)).id > 0);
        // The dropdown is shown first, and then the item listener is called for position 0, as a
        // tap would.
        form.customerField.showDropDown();
        // a tap on the first suggestion
        form.customerField.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Opens the vehicle list of the form's period, taps the car and returns it to the form. */
    static void chooseCar(AddBookingActivity form, long carId) throws Exception {
        form.vehicleLabel.performClick();
        // The vehicle picker is the activity the form started; later its result is handed back by
        // hand.
        ActivitySelectVehicle picker = AppHost.follow(form);
        ListView list = picker.findViewById(R.id.vehicle_list);
        // The search runs against a list that has already loaded.
        AppHost.waitFor(() -> picker.vehicleAdapter.getCount() > 0);
        // searched by its stock number with the keyboard's action key
        TextView search = picker.findViewById(R.id.vehicle_select_search_box);
        // Stock numbers are searched as "T" plus the id, so car 203 is searched as "T203".
        search.setText("T" + carId);
        // Masking the IME options leaves just the action bits, which is what the keyboard's action
        // key passes to onEditorAction.
        search.onEditorAction(search.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // After the search exactly one row must be a Car; any rows of other types in the list are
        // not counted.
        assertEquals(1, java.util.stream.IntStream.range(0, list.getCount()).filter(i -> list.getItemAtPosition(i) instanceof Car).count());
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Car && ((Car) list.getItemAtPosition(i)).carId == carId) {
                // Clicks only the row whose carId matches; any other rows are left alone.
                shadowOf(list).performItemClick(i);
            }
        }
        // Tapping a car finishes the picker with its result set.
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are delivered to the form's onActivityResult here.
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Sets the spinner's time of day through its pickers, keeping its date. */
    static void setTime(DateTimeSpinner spinner, int hour, int minute) {
        // Works on a clone so that the spinner's own calendar changes only through the pickers;
        // for example, a spinner at 07:00 with setTime(0, 0) gives 00:00 on the same day.
        Calendar at = (Calendar) spinner.calendar.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        setDateTime(spinner, at);
    }

    /** Picks the date and the time in the spinner's two pickers, as a user does. */
    static void setDateTime(DateTimeSpinner spinner, Calendar at) {
        // One click shows both a date picker and a time picker.
        spinner.performClick();
        // The spinner's pickers are taken to be the two most recently shown dialogs, in either
        // order.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Each picker is set by type and confirmed with OK.
        for (Dialog dialog : shown.subList(shown.size() - 2, shown.size())) {
            if (dialog instanceof TimePickerDialog) ((TimePickerDialog) dialog).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            if (dialog instanceof DatePickerDialog) ((DatePickerDialog) dialog).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // the date picker's OK reaches the spinner through the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the form: the agenda it returns to, loaded. */
    static ActivityAgenda save(AddBookingActivity form) throws Exception {
        // The confirm button sends the form; saved then handles what follows.
        form.findViewById(R.id.confirm_add_agenda).performClick();
        return saved(form);
    }

    /** Closes the car's next booking notice, if shown: the agenda the saved form returns to, loaded. */
    static ActivityAgenda saved(AddBookingActivity form) throws Exception {
        // Saving ends either with the form finishing or with an alert, the car's next booking
        // notice; waits for whichever comes first.
        AppHost.waitFor(() -> form.isFinishing() || ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // If the form is still open, the notice is what is showing, and OK on it lets the form
        // finish.
        if (!form.isFinishing()) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityAgenda agenda = AppHost.follow(form);
        // The agenda counts as loaded once it has at least one day group.
        AppHost.waitFor(() -> !agenda.testDriveAdapter.groups.isEmpty());
        return agenda;
    }

    /** The add form on the day of booking 321 (07:00 to 08:00), with a new customer and the required field filled. */
    ActivityBookingAdd newBooking(String firstName) throws Exception {
        // Opens as the seeded salesperson and starts from the day of booking 321, so the form's
        // times begin at that booking's 07:00.
        ActivityBookingAdd add = addOnDayOf(AgendaJobTest.openAgenda("sam@bayside.example", "drive123"), 321);
        // The container tagged 2L holds the purchase plan field, and 1002 tags its input; the
        // input opens a list that pick answers.
        add.additionalFieldsContainer.findViewWithTag(2L).findViewWithTag(1002).performClick();
        AgendaJobTest.pick("Finance");
        // A blank first name is what the refusal test passes.
        add.firstNameField.setText(firstName);
        add.lastNameField.setText("Walker");
        add.phoneField.setText("0411000077");
        add.emailField.setText("walker@mail.example");
        return add;
    }

    @Test
    public void addUpdateAndCancelABookingFromTheAgenda() throws Exception {
        ActivityAgenda agenda = AgendaJobTest.openAgenda("sam@bayside.example", "drive123");
        ActivityBookingAdd add = addOnDayOf(agenda, 321);
        // the dealership's required "Purchase plan" field (1002: the tag of a field's input)
        add.additionalFieldsContainer.findViewWithTag(2L).findViewWithTag(1002).performClick();
        AgendaJobTest.pick("Finance");
        // Typing "Lee" and picking the first suggestion fills the form from the stored customer.
        pickCustomer(add, "Lee");
        // The last name comes from the stored customer, not from typing.
        assertEquals("Buyer", add.lastNameField.getText().toString());
        chooseCar(add, 203);
        // waitFor yields the label once it has text; that text is kept to compare against the
        // update form later.
        String car = AppHost.waitFor(() -> add.vehicleLabel.getText().length() > 0 ? add.vehicleLabel.getText().toString() : null);
        add.notesField.setText("Bring the trailer");
        // a document photographed with the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.btDriverDocumentsAdd).performClick();
        // The intent the form started for a result is the camera request, and it is answered
        // below.
        Intent camera = AppHost.startedForResult(add).intent;
        // A 60×40 JPEG is written into tempPhotoFile, where the form reads the camera's photo
        // from, before the result arrives.
        try (FileOutputStream out = new FileOutputStream(AddBookingActivity.tempPhotoFile)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data: the form must take the photo from the file written above.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.picture(add, "booking-add");
        // The server's count of drives before saving is the index the new booking's row will have.
        int before = host.server.rows("drives").size();
        agenda = save(add);

        JSONObject booking = host.server.rows("drives").get(before);
        // The first ten characters of booking 321's start are its date, so the expected timestamps
        // are built on that day.
        String day = host.server.row("drives", "idDrive", 321).getString("startTimestamp").substring(0, 10);
        // No time was set, so the booking keeps the 07:00 start of the day's slot.
        assertEquals(day + " 07:00:00", booking.getString("startTimestamp"));
        assertEquals(503, booking.getLong("idDriver"));
        assertEquals(203, booking.getLong("idCar"));
        assertEquals("Bring the trailer", booking.getString("driveNotes"));
        assertEquals(1, booking.getJSONArray("_documents").length());
        // The new row's id is used to find the booking's row on the agenda.
        long id = booking.getLong("idDrive");

        ActivityBookingUpdate update = open(agenda, id);
        assertEquals(car, update.vehicleLabel.getText().toString());
        // Pickup moves to 00:00 and return to 01:30 on the same day, because setTime keeps each
        // spinner's date.
        setTime(update.pickupSpinner, 0, 0);
        setTime(update.dropoffSpinner, 1, 30);
        agenda = save(update);
        // booking is the row object fetched before the update; these checks depend on the update
        // changing that same object.
        assertEquals(day + " 00:00:00", booking.getString("startTimestamp"));
        assertEquals(day + " 01:30:00", booking.getString("endTimestamp"));
        // the document was fetched once into the form and sent back with the update
        assertEquals(1, booking.getJSONArray("_documents").length());

        update = open(agenda, id);
        // Cancel asks for confirmation, and OK on that alert sends the cancellation.
        update.findViewById(R.id.cancel_add_agenda).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits until the server row's driveStatus reaches 3, and then until the form
        // finishes.
        AppHost.waitFor(() -> booking.getInt("driveStatus") == 3);
        assertTrue(AppHost.waitFor(update::isFinishing));
    }

    @Test
    public void anOverlappingBookingShowsTheConflictDialogAndTakesASuggestedTime() throws Exception {
        // A new customer, "Ann", so her drivers row can be found afterwards by first name.
        ActivityBookingAdd add = newBooking("Ann");
        chooseCar(add, 203);
        AppHost.waitFor(() -> add.vehicleLabel.getText().length() > 0);
        // meanwhile someone else books the car from 07:30 that day
        JSONObject other = new JSONObject(host.server.row("drives", "idDrive", 321).toString()).put("idDrive", 399).put("idCar", 203);
        String day = other.getString("startTimestamp").substring(0, 10);
        // 07:30 to 08:30 overlaps the form's 07:00 start on car 203, so saving must meet a
        // conflict.
        host.server.insert("drives", other.put("startTimestamp", day + " 07:30:00").put("endTimestamp", day + " 08:30:00"));

        add.findViewById(R.id.confirm_add_agenda).performClick();
        // The conflict shows as the form's conflictDialog instead of a finished form.
        AppHost.waitFor(() -> add.conflictDialog != null && add.conflictDialog.isShowing());
        ListView suggestions = add.conflictDialog.findViewById(R.id.list);
        // The first suggested range is kept so the saved start can be compared with it.
        TimeRange suggested = (TimeRange) suggestions.getItemAtPosition(0);
        shadowOf(suggestions).performItemClick(0);
        // Choosing a suggestion shows an alert; its OK accepts the suggested time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saved(add);
        // The new booking is the last row in "drives".
        JSONObject booking = host.server.rows("drives").get(host.server.rows("drives").size() - 1);
        assertEquals("Ann", host.server.row("drivers", "idDriver", booking.getLong("idDriver")).getString("firstName"));
        assertEquals(AppUtils.formatTimestamp(suggested.startTime), booking.getString("startTimestamp"));
        // The saved range must not overlap 07:30–08:30: it starts at or after 08:30 or ends at or
        // before 07:30. Comparing the strings works because both timestamps share one format.
        assertTrue(booking.getString("startTimestamp").compareTo(day + " 08:30:00") >= 0
                || booking.getString("endTimestamp").compareTo(day + " 07:30:00") <= 0);
    }

    /** The return time cleared in its picker stays empty when the form is recreated (turned). */
    @Test
    public void aClearedReturnTimeStaysEmptyWhenTheFormTurns() throws Exception {
        // The controller is kept so that the form can be recreated as on rotation.
        ActivityController<ActivityBookingAdd> form = addFormOnDayOf(AgendaJobTest.openAgenda("sam@bayside.example", "drive123"), 321);
        form.get().dropoffSpinner.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The clear reaches the spinner through the main looper, which is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", form.get().dropoffSpinner.getText().toString());
        // The form is recreated, and the return time must still read empty rather than a default.
        assertEquals("", form.recreate().get().dropoffSpinner.getText().toString());
    }

    @Test
    public void aBookingWithoutTheCustomersNameIsRefusedByTheForm() throws Exception {
        // The first name is left blank, so the form must refuse to send the booking.
        ActivityBookingAdd add = newBooking("");
        int drives = host.server.rows("drives").size();
        add.findViewById(R.id.confirm_add_agenda).performClick();
        // Refusal shows an "Invalid fields" alert and leaves the form open.
        assertEquals("Invalid fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AppHost.waitFor(() -> true);
        // The server's drive count must not change, because nothing was sent.
        assertEquals(drives, host.server.rows("drives").size());
        assertTrue(!add.isFinishing());
    }
}
