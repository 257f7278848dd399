/*
 * Handles a choice in a list dialog; the mode decides what target, extra and the chosen index
 * mean. Mode 0 reassigns a drive to the chosen staff member on the server, and mode 1 copies the
 * chosen staff member onto an external booking. Mode 2 records a date record's label as the
 * registration and moves to the vehicle check page. Any other mode closes the start-drive screen
 * and opens the drive given as extra.
 */
package app.callbacks;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityExternalBookingDetails;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.core.DateRecord;
import app.core.DriveInfo;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.ApiEnvironments;
import app.util.DriveBundles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MultiModeClickListener implements DialogInterface.OnClickListener
{
    public final int mode;
    /**
     * Its class depends on the mode: a drive details presenter, an external booking details
     * activity, or a start-drive activity.
     */
    public final Object target;
    /**
     * Depends on the mode: the list the dialog shows, a context for toasts, a date record, or the
     * drive to open.
     */
    public final Object extra;

    public MultiModeClickListener(final Object target, final Object extra, final int mode)
    {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i)
    {
        switch (mode) {
            case 0:
                final DriveDetailsPresenter presenter = (DriveDetailsPresenter) target;
                // The dialog index is used directly as a position in this list, so the list must
                // be in the same order as the items shown.
                final List values = (List) extra;

                final UserProfile chosenUser = (UserProfile) values.get(i);
                if (chosenUser != null) {
                    final Map<Object, Object> map = new HashMap<>();
                    map.put("idDrive", presenter.activity.drive.idDrive);
                    map.put("idUser", chosenUser.userId);

                    final String url = ApiEnvironments.getBaseUrl();

                    // The request sends the drive id and the chosen user id; StaffAssignCallback
                    // updates the screen once the server answers.
                    new ApiRequest("ReassignDriveStaff", url, map, UserProfile.loadLoggedInUser(),
                            presenter.activity.drive.dealershipId).execute(
                            new StaffAssignCallback(presenter, presenter.activity, chosenUser));

                    // The dialog is dismissed only after a request is sent; for a null user it
                    // stays open and a toast is shown.
                    dialog.dismiss();
                }
                else {
                    Toast.makeText(presenter.activity, "Could not assign the selected user", Toast.LENGTH_SHORT).show();
                }
                break;

            case 1:
                final ActivityExternalBookingDetails details = (ActivityExternalBookingDetails) target;
                final Context context = (Context) extra;

                // Uses the activity's own staff list, which must match the order of the dialog
                // items.
                final UserProfile user = details.staffList.get(i);
                if (user != null) {
                    details.booking.userEmail = user.email;
                    details.booking.userFirstName = user.firstName;
                    details.booking.userLastName = user.lastName;
                    details.booking.userTelephone = user.telephone;
                    details.booking.userId = user.userId;
                    // The field shows first and last name joined by a space, so "Sam" and "Lee"
                    // give "Sam Lee".
                    details.assignStaffField.setText(user.firstName + " " + user.lastName);
                }
                else
                    Toast.makeText(context, "Could not assign the selected user", Toast.LENGTH_SHORT).show();
                break;

            case 2:
                final ActivityStartDrive startDrive = (ActivityStartDrive) target;
                final DateRecord chosenDateRecord = (DateRecord) extra;

                startDrive.regId = chosenDateRecord.label;
                // A car added for this plate is selected, as for a plate in date.
                if (startDrive.pendingCar != null) {
                    startDrive.setCar(startDrive.pendingCar);
                    if (startDrive.vehicleAdapter != null) {
                        startDrive.vehicleAdapter.selectedVehicle = startDrive.car;
                        startDrive.vehicleAdapter.regroup();
                    }
                }
                // Runs even with no pending car, so the vehicle check page opens with whatever car
                // is already set.
                startDrive.showPage(R.id.startdrive_vehicle_check, false);
                break;

            default:
                final ActivityStartDrive currentDrive = (ActivityStartDrive) target;
                // The current screen is finished before the fetch starts; the drive is then loaded
                // for the logged-in user's current dealership and opened.
                currentDrive.finish();
                final long idDrive = ((DriveInfo) extra).idDrive;

                DriveBundles.fetchAndOpenDrive(currentDrive, UserProfile.loadLoggedInUser().currentDealershipId, idDrive);
                break;
        }
    }
}
