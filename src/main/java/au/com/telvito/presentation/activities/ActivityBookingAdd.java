/*
 * Builds a new booking from the form and sends it as a "CreateBooking" request, with licence
 * photos and extra document images attached as multipart parts. onCreate sets the heading, wires
 * the remove-vehicle and clear buttons, requests booking data with no drive id and then applies
 * the intent extras. When that data arrives, BookingAddDialogHandler.onBookingDataLoaded stores
 * additionalFields and builds their views. onSelectionConfirmed later reads those views back
 * through FormViews.collectValues. The same handler shows the create result, the conflict list or
 * an error dialog for the request's outcome.
 */
package au.com.telvito.presentation.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import app.base.AddBookingActivity;
import app.base.ClearSelectionWatcher;
import app.callbacks.DialogActionListener;
import app.core.ConsentRule;
import app.core.Drive;
import app.core.Driver;
import app.core.ImageCacheEntry;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.network.CreateBookingCallback;
import app.network.RequestManager;
import responses.ApiResponse;
import responses.ApiResult;
import app.util.ApiEnvironments;
import app.util.AppUtils;
import app.util.FormViews;

import au.com.telvito.App;
import au.com.telvito.R;

import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityBookingAdd extends AddBookingActivity {

    @Override
    public final void onSelectionConfirmed() {
        // Returns before any field is read when the form fails its checks, so an invalid form
        // never sends a request.
        if (!isFormValid()) return;

        final Driver formDriver = new Driver();
        final long idDrive = getDriveId();
        final int driveType = getPurposeType();
        // Times are turned into text here and later parsed back and reformatted for the
        // startTimestamp and endTimestamp params.
        final String startString = AppUtils.formatTimestamp(pickupSpinner.getTime());
        final String endString = AppUtils.formatTimestamp(dropoffSpinner.getTime());
        final String notes = notesField.getText().toString();
        // With no vehicle chosen (for example after remove-vehicle or clear), idCar is sent as 0.
        final long carId = (selectedVehicle != null ? selectedVehicle.carId : 0);
        final long dealershipId = this.dealershipId;
        boolean isStaffAssignRequired = false;
        long idSalesperson = 0;
        Bitmap photoFront = null;
        Bitmap photoBack = null;

        // The id is copied only when an existing driver was picked; otherwise formDriver.id keeps
        // what new Driver() gives it, and idDriver is sent only when the id is above zero.
        if (driverDetails != null) formDriver.id = driverDetails.id;
        formDriver.firstName = firstNameField.getText().toString();
        formDriver.lastName = lastNameField.getText().toString();
        formDriver.email = emailField.getText().toString();
        formDriver.telephone = phoneField.getText().toString();

        // Only include the licence photos when that field is shown
        if (isDocumentRequired(ConsentRule.FieldKind.driverLicenceImage)) {
            photoFront = this.frontPhoto;
            photoBack = this.backPhoto;
        }

        // A chosen salesperson supplies SalesPerson_idUser through bookingDraft.expiresAt and
        // leaves isStaffAssignRequired at 0. With none chosen, a test drive sends
        // isStaffAssignRequired 1 and no salesperson key, and any other purpose sends 0 and no
        // salesperson key.
        if (bookingDraft != null) {
            idSalesperson = bookingDraft.expiresAt;
        } else if (isTestDrive()) {
            isStaffAssignRequired = true;
        }

        // When the override is on, overrideConflict true is added to params; otherwise the key is
        // left out.
        boolean showOverlappingCars = this.overrideEnabled;

        // Reads the current values from the additional-field views that onBookingDataLoaded built
        // from the same additionalFields list.
        HashMap<String, Object> additionalValues = FormViews.collectValues(additionalFieldsContainer, additionalFields);
        ArrayList<ImageCacheEntry> documents = documentImages;
        HashMap<String, Object> params = new HashMap<>();
        params.put("idDrive", idDrive);
        params.put("driveType", driveType);
        params.put("startTimestamp", AppUtils.formatTimestamp(AppUtils.parseDateTime(startString)));
        params.put("endTimestamp", AppUtils.formatTimestamp(AppUtils.parseDateTime(endString)));
        if (formDriver.id > 0) {
            params.put("idDriver", formDriver.id);
        }
        params.put("firstName", formDriver.firstName);
        params.put("lastName", formDriver.lastName);
        params.put("email", formDriver.email);
        params.put("telephone", formDriver.telephone);
        params.put("idCar", carId);
        params.put("driveNotes", notes);
        params.put("isStaffAssignRequired", isStaffAssignRequired ? 1 : 0);
        if (idSalesperson > 0) {
            params.put("SalesPerson_idUser", idSalesperson);
        }
        if (showOverlappingCars) {
            params.put("overrideConflict", Boolean.TRUE);
        }
        params.put("additionalDriveInfoFieldsValues", additionalValues);
        // Only a positive id counts as a dealership; 0 or a negative id falls back to the
        // logged-in user's current dealership when the request is built.
        boolean hasDealership = dealershipId != 0 && dealershipId > 0;

        // Photos and documents are sent as multipart parts
        MultipartEntityBuilder builder = null;
        // Licence photos go only as a pair: if either bitmap is null, neither is attached.
        if (photoFront != null && photoBack != null) {
            builder = MultipartEntityBuilder.create();
            RequestManager.addLicencePhoto(photoFront, "driver_license_front", builder);
            RequestManager.addLicencePhoto(photoBack, "driver_license_back", builder);
        }
        // A non-null list creates the builder even when it is empty, so "meb" is then sent with no
        // document parts. Each image i goes out as part driver_document[i] with file name
        // driver_document_i.jpg, and its timestamp as driverDocumentPhotoIds[i]. Two documents
        // give parts driver_document[0] and driver_document[1] and keys driverDocumentPhotoIds[0]
        // and driverDocumentPhotoIds[1].
        if (documents != null) {
            if (builder == null) {
                builder = MultipartEntityBuilder.create();
            }
            for (int i = 0; i < documents.size(); i++) {
                ImageCacheEntry document = documents.get(i);
                String partName = String.format("driver_document[%d]", i);
                String fileName = String.format("driver_document_%d.jpg", i);
                AppUtils.addImagePart(document.bitmap, partName, fileName, builder);
                params.put(String.format("driverDocumentPhotoIds[%d]", i), document.timestamp);
            }
        }
        // The multipart builder travels inside params under "meb"; with no photo pair and a null
        // document list there is no such key.
        if (builder != null) {
            params.put("meb", builder);
        }

        UserProfile user = UserProfile.loadLoggedInUser();
        String baseUrl = ApiEnvironments.getBaseUrl();
        // Example: dealershipId 0 or -1 sends the user's currentDealershipId; dealershipId 12
        // sends 12.
        long requestDealershipId = hasDealership ? dealershipId : user.currentDealershipId;
        ApiRequest request = new ApiRequest("CreateBooking", baseUrl, params, user, requestDealershipId);
        // The callback gets suggestionHelper and its context to handle the server's answer.
        request.execute(new CreateBookingCallback(suggestionHelper, suggestionHelper.context));
    }

    @Override
    public final void applyIntentExtras() {
        // Base extras are applied first, then the dates are read.
        super.applyIntentExtras();

        Date startDate = null;
        Date endDate = null;

        // Each date is parsed in its own try, so a missing or malformed return_date leaves endDate
        // null without stopping pickup_date from being read.
        try {
            endDate = AppUtils.parseDateTime(getIntent().getStringExtra("return_date"));
        } catch (Exception ignored) {
        }
        try {
            startDate = AppUtils.parseDateTime(getIntent().getStringExtra("pickup_date"));
        } catch (Exception ignored) {
        }

        // Only for a test drive with a pickup date and no return date, a calendar is set to the
        // pickup time plus 60 minutes (10:00 gives 11:00).
        if (isTestDrive() && endDate == null && startDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.MINUTE, 60);
        }
    }

    @Override
    public final RequestManager.SuggestionConfig newSuggestionConfig() {
        return new BookingAddDialogHandler();
    }

    /**
     * The form's answers to its requests; an error dialog's OK closes this screen.
     */
    public final class BookingAddDialogHandler extends RequestManager.SuggestionConfig {
        /**
         * Gives code holding the handler a direct reference to the enclosing screen.
         */
        public final ActivityBookingAdd activity = ActivityBookingAdd.this;

            @Override
            public void onBookingCreated(@Nullable JSONObject response) {
                // false is passed here, while the update screen passes true for the same result
                // call.
                showBookingResult(false, new ApiResult(response));
            }

            @Override
            public void onError(String title, String msg) {
                AppUtils.createOkDialogWithListener(ActivityBookingAdd.this,
                        title, msg,
                        new DialogActionListener(this, 0)).show();
            }

            @Override
            public void onCreateConflicts(@Nullable JSONObject response) {
                // A null conflict response is ignored and nothing is shown.
                if (response != null) {
                    ApiResponse triggerResults = ApiResponse.parse(response);
                    showConflicts(triggerResults);
                }
            }

            @Override
            public void onBookingDataLoaded(Drive pickupDefaults, ArrayList additionalFields,
                           ArrayList additionalFieldValues, ArrayList salespeople) {
                // Stored before the views are built so that collectValues on confirm and
                // applyValues on clear use the same list the form was made from.
                ActivityBookingAdd.this.additionalFields = additionalFields;
                FormViews.buildForm(ActivityBookingAdd.this,
                        additionalFieldsContainer, additionalFields,
                        clickListener, ActivityBookingAdd.this.switchClickListener,
                        new ClearSelectionWatcher(ActivityBookingAdd.this), null, getPurposeType());
                setSalespersonList(salespeople);
            }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the heading is already in place during the base class's
        // creation steps.
        heading = App.instance.getResources().getString(R.string.bookings_add_verb);
        super.onCreate(savedInstanceState);

        // This screen has no call action, so that button is hidden.
        callButton.setVisibility(View.GONE);
        removeVehicleButton.setVisibility(View.VISIBLE);
        removeVehicleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clear the vehicle
                vehicleLabel.setText("");
                // With selectedVehicle null, the next confirm sends idCar 0.
                selectedVehicle = null;
            }
        });

        clearButton.setVisibility(View.VISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is cleared until Yes is pressed; No only closes the dialog.
                new AlertDialog.Builder(ActivityBookingAdd.this)
                        .setTitle(App.instance.getResources().getString(R.string.bookings_dialog_clear_title))
                        .setMessage(App.instance.getResources().getString(R.string.bookings_dialog_clear_message))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Clear the field values
                                customerField.setText("");
                                firstNameField.setText("");
                                lastNameField.setText("");
                                phoneField.setText("");
                                emailField.setText("");
                                vehicleLabel.setText("");
                                pickupSpinner.setText("");
                                dropoffSpinner.setText("");
                                notesField.setText("");
                                salespersonField.setText("");

                                // Dropping these selections stops the next confirm from reusing
                                // the previous driver id, salesperson id or car id.
                                driverDetails = null;
                                bookingDraft = null;
                                selectedVehicle = null;

                                // Rewrites the additional-field views from the stored field list
                                // and refreshes their validity state.
                                FormViews.applyValues(additionalFieldsContainer, additionalFields);
                                FormViews.applyValidity(additionalFieldsContainer, additionalFields);

                                // Clear focus
                                View reset = getCurrentFocus();
                                if (reset != null) reset.clearFocus();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
        // A new booking has no drive id yet, so null is passed; the form's extra fields are built
        // only when the loaded data comes back to onBookingDataLoaded.
        suggestionHelper.loadBookingData(null, dealershipId, getPurposeType());
        applyIntentExtras();
    }
}
