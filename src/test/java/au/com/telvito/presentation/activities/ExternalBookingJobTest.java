/*
 * Tests the external booking request screens under Robolectric against AppHost's server. Every
 * test starts on the request list, which is opened from the feed's menu after login. open(id) then
 * moves to a request's details screen. Accept and reject act on the request there, and the tests
 * check both the rows the host's server holds and the status title shown in the list at the tapped
 * position.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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

import app.core.BookingDrive;
import app.core.Car;
import au.com.telvito.AppHost;
import au.com.telvito.R;

/** External booking requests, from the feed's menu against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalBookingJobTest {
    AppHost host;
    ActivityExternalBooking list;

    @Before
    public void openList() throws Exception {
        host = new AppHost();
        Activity feed = AppHost.login("sam@bayside.example", "drive123");
        feed.findViewById(R.id.menu_left_external_booking).performClick();
        list = AppHost.follow(feed);
        // Waits until the list screen has set its filter button, which the first test reads and
        // taps.
        AppHost.waitFor(() -> list.filterButton);
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The row of the request, tapped: its details screen. */
    ActivityExternalBookingDetails open(String id) throws Exception {
        // Walks the adapter until the booking's idExternalApiDriveSync equals id, so the id must
        // be in the list, because the loop has no end bound.
        int pos = 0;
        while (!((BookingDrive) list.adapter.getItem(pos)).idExternalApiDriveSync.equals(id)) pos++;
        ListView view = list.listView;
        // Passes the real row view from adapter.getView so the click handler receives a row view
        // along with the position.
        view.performItemClick(list.adapter.getView(pos, null, view), pos, pos);
        return AppHost.follow(list);
    }

    @Test
    public void listShowsPendingRequestsAndTheFilterFollowsThePick() throws Exception {
        AppHost.picture(list, "external-list");
        // The pending filter is the default, and it shows three requests.
        assertEquals(3, list.adapter.items.size());
        TextView customer = list.adapter.getView(0, null, list.listView).findViewById(R.id.external_booking_item_customer);
        assertEquals("Mia Clash", customer.getText().toString());
        assertEquals("Status : Pending", list.filterButton.getText().toString());

        list.filterButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the filter dialog switches to All, which relabels the button at once and then
        // reloads the list to four requests.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("Status : All", list.filterButton.getText().toString());
        AppHost.waitFor(() -> list.adapter.items.size() == 4);
    }

    @Test
    public void acceptWithAPickedVehicleMakesABooking() throws Exception {
        ActivityExternalBookingDetails details = open("701");
        AppHost.picture(details, "external-details");
        details.selectVehicleField.performClick();
        ActivitySelectVehicle picker = AppHost.follow(details);
        // Yields the picker's index of the car with carId 203, or null until the picker's list
        // holds it.
        int pos = AppHost.waitFor(() -> {
            for (int i = 0; i < picker.vehicleAdapter.getCount(); i++) {
                if (picker.vehicleAdapter.getItem(i) instanceof Car && ((Car) picker.vehicleAdapter.getItem(i)).carId == 203) return i;
            }
            return null;
        });
        ListView cars = picker.findViewById(R.id.vehicle_list);
        cars.performItemClick(null, pos, pos);
        // Hands the picker's result code and data back to the details screen by hand, using the
        // picker's own intent as the request.
        shadowOf(details).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        details.findViewById(R.id.external_booking_accept_btn).performClick();
        AppHost.waitFor(() -> details.isFinishing());

        // The accepted request row links to the booking it made through idDrive.
        JSONObject request = host.server.row("externalBookingRequests", "idExternalApiDriveSync", 701);
        JSONObject booking = host.server.row("drives", "idDrive", request.getLong("idDrive"));
        assertEquals(203, booking.getLong("idCar"));
        assertEquals(4, booking.getInt("driveStatus"));
        // The list item at the position the details screen was opened from shows the new status.
        assertEquals("Accepted", ((BookingDrive) list.adapter.items.get(list.listPosition)).statusTitle);
    }

    @Test
    public void rejectOne() throws Exception {
        ActivityExternalBookingDetails details = open("702");
        details.findViewById(R.id.external_booking_reject_btn).performClick();
        AppHost.waitFor(() -> details.isFinishing());
        // Rejecting updates the request row's status on the server.
        assertEquals(3, host.server.row("externalBookingRequests", "idExternalApiDriveSync", 702).getInt("status"));
        assertEquals("Rejected", ((BookingDrive) list.adapter.items.get(list.listPosition)).statusTitle);
    }

    @Test
    public void aTakenCarIsBookedOnlyOnOverride() throws Exception {
        ActivityExternalBookingDetails details = open("704");
        details.findViewById(R.id.external_booking_accept_btn).performClick();
        // Accepting request 704 raises a dialog instead of finishing at once.
        AlertDialog dialog = AppHost.waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // While the dialog is open, the request's status is unchanged.
        assertEquals(1, host.server.row("externalBookingRequests", "idExternalApiDriveSync", 704).getInt("status"));
        // Here the negative button is the choice that books anyway, and it leaves overrideStatus
        // set on the booking.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> details.isFinishing());
        JSONObject request = host.server.row("externalBookingRequests", "idExternalApiDriveSync", 704);
        assertEquals(1, host.server.row("drives", "idDrive", request.getLong("idDrive")).getInt("overrideStatus"));
    }
}
