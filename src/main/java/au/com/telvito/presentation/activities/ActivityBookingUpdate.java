/*
 * Edits an existing booking and sends the changes as an "UpdateBooking" request. onCreate asks for
 * this drive's booking data. FinishActivityListener.onBookingDataLoaded then fills and locks the
 * form by status and keeps the loaded Drive in booking, alongside the selected vehicle and driver.
 * onSelectionConfirmed writes the form back into that Drive and builds params and multipart parts
 * from it. A cancel confirmed through CancelBookingClickListener ends in onBookingCancelled, which
 * returns the drive id and a delete action to the caller and closes the screen.
 */
package au.com.telvito.presentation.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.base.AddBookingActivity;
import app.base.ClearSelectionWatcher;
import app.callbacks.CancelBookingClickListener;
import app.core.Car;
import app.core.ConsentRule;
import app.core.Drive;
import app.core.ImageCacheEntry;
import app.core.TokenRecord;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.network.RequestManager;
import app.network.UpdateBookingCallback;
import responses.ApiResponse;
import responses.ApiResult;
import app.util.ApiEnvironments;
import app.util.AppUtils;
import app.util.FormViews;

import applock.ActionDialogClickListener;

import au.com.telvito.App;
import au.com.telvito.R;

import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityBookingUpdate extends AddBookingActivity {

    /**
     * Disables the view and draws it at half opacity; it is static so the handler can lock fields
     * by booking status.
     */
    public static void disableView(TextView view) {
        view.setEnabled(false);
        view.setAlpha(0.5f);
    }

    @Override
    public final void onSelectionConfirmed() {
        if (!isFormValid()) return;
        // booking is set only once onBookingDataLoaded has run, so a confirm before the data
        // arrives sends nothing.
        if (this.booking == null) return;

        // The loaded Drive is changed in place, and every param below is read back from it.
        booking.id = getDriveId();
        booking.startTimestamp = AppUtils.formatTimestamp(pickupSpinner.getTime());
        booking.endTimestamp = AppUtils.formatTimestamp(dropoffSpinner.getTime());
        booking.notes = notesField.getText().toString();

        // A selected vehicle whose carId is -1 is treated like no vehicle and sent as 0.
        if (selectedVehicle != null && selectedVehicle.carId != -1) {
            booking.carId = selectedVehicle.carId;
        } else {
            booking.carId = 0;
        }

        booking.dealershipId = dealershipId;
        // With a salesperson chosen, staffAssignRequired is cleared. With none chosen, a test
        // drive sets it true. For any other purpose, the value loaded with the booking is kept.
        if (bookingDraft != null) {
            booking.salesPersonId = bookingDraft.expiresAt;
            booking.staffAssignRequired = false;
        } else if (isTestDrive()) {
            booking.staffAssignRequired = true;
        }
        if (driverDetails != null) booking.driver.id = driverDetails.id;
        booking.driver.firstName = firstNameField.getText().toString();
        booking.driver.lastName = lastNameField.getText().toString();
        booking.driver.email = emailField.getText().toString();
        booking.driver.telephone = phoneField.getText().toString();

        // When the licence image field is not required, photoFront and photoBack keep whatever the
        // loaded Drive held.
        if (isDocumentRequired(ConsentRule.FieldKind.driverLicenceImage)) {
            booking.photoFront = this.frontPhoto;
            booking.photoBack = this.backPhoto;
        }

        // isVerified carries the override switch; when true, overrideConflict is sent.
        booking.isVerified = this.overrideEnabled;

        HashMap<String, Object> additionalValues = FormViews.collectValues(additionalFieldsContainer, additionalFields);
        ArrayList<ImageCacheEntry> documents = documentImages;
        HashMap<String, Object> params = new HashMap<>();
        params.put("idDrive", booking.id);
        params.put("startTimestamp", AppUtils.formatTimestamp(AppUtils.parseDateTime(booking.startTimestamp)));
        params.put("endTimestamp", AppUtils.formatTimestamp(AppUtils.parseDateTime(booking.endTimestamp)));
        params.put("idCar", booking.carId);
        params.put("driveNotes", booking.notes);
        // Unlike the add screen, no driveType is sent here.
        params.put("isStaffAssignRequired", booking.staffAssignRequired ? 1 : 0);
        if (booking.salesPersonId > 0) {
            params.put("SalesPerson_idUser", booking.salesPersonId);
        }
        if (booking.isVerified) {
            params.put("overrideConflict", Boolean.TRUE);
        }
        params.put("additionalDriveInfoFieldsValues", additionalValues);
        boolean hasDealership = booking.dealershipId != 0 && booking.dealershipId > 0;

        // Photos and documents are sent as multipart parts
        MultipartEntityBuilder builder = null;
        // Licence photos are attached only when both bitmaps are present.
        if (booking.photoFront != null && booking.photoBack != null) {
            builder = MultipartEntityBuilder.create();
            RequestManager.addLicencePhoto(booking.photoFront, "driver_license_front", builder);
            RequestManager.addLicencePhoto(booking.photoBack, "driver_license_back", builder);
        }
        // A non-null list always creates the builder, even when it is empty. Each image i is sent
        // as driver_document[i] with file name driver_document_i.jpg; no photo id keys are added
        // for documents in this request.
        if (documents != null) {
            if (builder == null) {
                builder = MultipartEntityBuilder.create();
            }
            for (int i = 0; i < documents.size(); i++) {
                ImageCacheEntry document = documents.get(i);
                String partName = String.format("driver_document[%d]", i);
                String fileName = String.format("driver_document_%d.jpg", i);
                AppUtils.addImagePart(document.bitmap, partName, fileName, builder);
            }
        }
        if (builder != null) {
            params.put("meb", builder);
        }
        // idDriver is always sent here, even when the id is zero, unlike the add screen, which
        // sends it only when above zero.
        params.put("idDriver", booking.driver.id);
        params.put("firstName", booking.driver.firstName);
        params.put("lastName", booking.driver.lastName);
        params.put("email", booking.driver.email);
        params.put("telephone", booking.driver.telephone);

        UserProfile user = UserProfile.loadLoggedInUser();
        String baseUrl = ApiEnvironments.getBaseUrl();
        // A positive booking dealership id is used; otherwise the logged-in user's current
        // dealership is used.
        long requestDealershipId = hasDealership ? booking.dealershipId : user.currentDealershipId;
        ApiRequest request = new ApiRequest("UpdateBooking", baseUrl, params, user, requestDealershipId);
        // The callback gets suggestionHelper and its context to handle the server's answer.
        request.execute(new UpdateBookingCallback(suggestionHelper, suggestionHelper.context));
    }

    @Override
    public final RequestManager.SuggestionConfig newSuggestionConfig() {
        return new FinishActivityListener();
    }

    /**
     * The form's answers to its requests; an error dialog's OK closes this screen.
     */
    public final class FinishActivityListener extends RequestManager.SuggestionConfig {
        /**
         * Gives code holding the handler a direct reference to the enclosing screen.
         */
        public final ActivityBookingUpdate activity = ActivityBookingUpdate.this;

            @Override
            public void onError(String title, String msg) {
                // The OK button is wired through ActionDialogClickListener with this handler and
                // 2.
                AppUtils.createOkDialogWithListener(ActivityBookingUpdate.this,
                        title, msg,
                        new ActionDialogClickListener(this, 2)).show();
            }

            @Override
            public void onBookingUpdated(JSONObject response) {
                // true marks this result as an update, where the add screen passes false.
                showBookingResult(true, new ApiResult(response));
            }

            @Override
            public void onBookingCancelled() {

                // The caller gets drive_id and crud_action "crud_delete" with RESULT_OK, so it can
                // remove that booking from its own data before this screen finishes.
                Toast.makeText(ActivityBookingUpdate.this,
                        App.instance.getResources().getString(R.string.bookings_booking_cancelled),
                        Toast.LENGTH_SHORT).show();
                // Place the affected ID in the result intent
                Intent resultIntent = new Intent();
                resultIntent.putExtra("drive_id", getDriveId());
                resultIntent.putExtra("crud_action", "crud_delete");
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onUpdateConflicts(JSONObject response) {
                // A null conflict response is ignored and nothing is shown.
                if (response != null) {
                    ApiResponse triggerResults = ApiResponse.parse(response);
                    showConflicts(triggerResults);
                }
            }

            @Override
            public void onBookingDataLoaded(Drive pickupDefaults, ArrayList additionalFields,
                           ArrayList additionalFieldValues, ArrayList salespeople) {

                // Set fields
                ActivityBookingUpdate.this.additionalFields = additionalFields;
                // Views must exist before applyFieldValues can write the booking's saved values
                // into them, so the build comes first.
                FormViews.buildForm(ActivityBookingUpdate.this,
                        additionalFieldsContainer, additionalFields,
                        clickListener, ActivityBookingUpdate.this.switchClickListener,
                        new ClearSelectionWatcher(ActivityBookingUpdate.this), null, getPurposeType());
                FormViews.applyFieldValues(additionalFieldValues,
                        ActivityBookingUpdate.this.additionalFieldsContainer, additionalFields);
                setSalespersonList(salespeople);

                // An overrideStatus of 1 switches the override on and shows the override message.
                if (pickupDefaults.overrideStatus == 1) {
                    setOverrideEnabled(true);
                    overrideLabel.setText(R.string.bookings_update_message_override);
                }

                // These three assignments are what onSelectionConfirmed relies on: booking stops
                // being null, and the vehicle and driver supply the car and driver ids.
                selectedVehicle = Car.fromDrive(pickupDefaults);
                driverDetails = pickupDefaults.driver;
                booking = pickupDefaults;

                // Status 2 also locks the drop-off time; statuses 1 and 2 lock the rest of the form
                switch (pickupDefaults.status) {

                    // Case 2 falls through into case 1 with no break. Status 2 locks drop-off plus
                    // everything case 1 locks, status 1 leaves drop-off editable, and any other
                    // status locks nothing.
                    case 2:
                        disableView(dropoffSpinner);
                    case 1:

                        findViewById(R.id.llRecentCustomer).setVisibility(View.GONE);
                        disableView(pickupSpinner);
                        disableView(firstNameField);
                        disableView(lastNameField);
                        disableView(phoneField);
                        disableView(emailField);
                        disableView(vehicleLabel);
                        disableView(notesField);
                        disableView(salespersonField);
                        break;
                }

                // A salesperson already assigned is turned into a bookingDraft, with expiresAt as
                // the id and token and value as first and last name. The next confirm then sends
                // that id and clears staffAssignRequired.
                if (!pickupDefaults.staffAssignRequired) {
                    // Fill in the assigned salesperson
                    bookingDraft = new TokenRecord();
                    bookingDraft.expiresAt = pickupDefaults.salesPersonId;
                    bookingDraft.token = pickupDefaults.salesPersonFirstName;
                    bookingDraft.value = pickupDefaults.salesPersonLastName;
                    salespersonField.setText(String.format("%s %s", bookingDraft.token, bookingDraft.value));
                }

                // Obtain photos
                loadDriverPhotos(pickupDefaults.driver);
                // Extra documents are fetched only when that field is required and the driver has
                // at least one URL. The URLs are queued in pendingDocumentUrls before
                // loadNextDocument starts.
                if (isDocumentRequired(ConsentRule.FieldKind.driverAdditionalDocuments)) {
                    if (driverDetails.driverDocumentUrls != null &&
                            driverDetails.driverDocumentUrls.isEmpty() == false) {
                        pendingDocumentUrls = driverDetails.driverDocumentUrls;
                        loadNextDocument();
                    }
                }

                // unusedFlag is true only while the loaded values are written into the fields
                // below and is reset at the end of this method.
                unusedFlag = true;

                // Set values
                firstNameField.setText(pickupDefaults.driver.firstName);
                lastNameField.setText(pickupDefaults.driver.lastName);
                // Built from the name fields just set: first name X and last name Y give "X Y".
                customerField.setText(String.format("%s %s", firstNameField.getText(), lastNameField.getText()));
                phoneField.setText(pickupDefaults.driver.telephone);
                emailField.setText(pickupDefaults.driver.email);
                // The vehicle label, pickup and drop-off are filled only when empty, so values
                // already shown are kept.
                if (TextUtils.isEmpty(vehicleLabel.getText())) {
                    vehicleLabel.setText(Car.fromDrive(pickupDefaults).toString());
                }
                notesField.setText(pickupDefaults.notes);
                Date startDate = AppUtils.parseDateTime(pickupDefaults.startTimestamp);
                Date endDate = AppUtils.parseDateTime(pickupDefaults.endTimestamp);
                if (TextUtils.isEmpty(pickupSpinner.getText())) {
                    pickupSpinner.setDate(startDate);
                }

                // Drop-off defaults to 90 minutes after pickup when there is no end time or the
                // end is not after the start. For example, start 10:00 with end 10:00 gives 11:30;
                // start 10:00 with end 12:00 keeps 12:00.
                if (endDate == null || !endDate.after(startDate)) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    calendar.add(Calendar.MINUTE, 90);
                    if (TextUtils.isEmpty(dropoffSpinner.getText())) {
                        dropoffSpinner.setDate(calendar.getTime());
                    }
                } else {

                    if (TextUtils.isEmpty(dropoffSpinner.getText())) {
                        dropoffSpinner.setDate(endDate);
                    }
                }
                unusedFlag = false;
            }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        heading = App.instance.getResources().getString(R.string.bookings_update_verb);
        super.onCreate(savedInstanceState);

        // Show cancel button
        cancelButton.setVisibility(View.VISIBLE);

        // Show remove vehicle button
        removeVehicleButton.setVisibility(View.VISIBLE);
        // With selectedVehicle null, the next confirm sends carId 0.
        removeVehicleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clear the vehicle
                vehicleLabel.setText("");
                selectedVehicle = null;
            }
        });

        // Set cancel button listener
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ask before cancelling the booking
                new AlertDialog.Builder(ActivityBookingUpdate.this)
                        .setTitle(App.instance.getResources().getString(R.string.bookings_dialog_cancel_title))
                        .setMessage(App.instance.getResources().getString(R.string.bookings_dialog_cancel_message))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.yes, new CancelBookingClickListener(ActivityBookingUpdate.this))
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        // The shared confirm button is relabelled for updating.
        Button confirm = findViewById(R.id.confirm_add_agenda);
        confirm.setText(R.string.bookings_layout_button_update_booking);

        // Loads this drive's data by id; the form is filled only when onBookingDataLoaded runs
        // with the result.
        suggestionHelper.loadBookingData(getDriveId(), dealershipId, getPurposeType());
        applyIntentExtras();
    }
}
