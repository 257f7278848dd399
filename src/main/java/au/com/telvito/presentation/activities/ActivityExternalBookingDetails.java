/*
 * Shows one external booking request, read from the sticky BookingSelectedEvent, and lets the user
 * accept or reject it. When booking.canUpdate is set, the pickup and return times, the vehicle and
 * the assigned staff member can be changed. The vehicle comes back from ActivitySelectVehicle
 * through onActivityResult, and staff are picked from a dialog built from booking.stops.
 * acceptBooking sends the chosen times, vehicle or add-vehicle flag and user; on success
 * ExternalBookingDetailsHandler posts a sticky BookingEvent with listPosition so the list screen
 * replaces that row, then closes. Reject sends only the sync id.
 */
package au.com.telvito.presentation.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.base.BaseActivity;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import applock.ScanCropClickListener;
import app.callbacks.ConfirmDialogClickListener;
import app.callbacks.DateRangeFilterListener;
import app.callbacks.DialogActionListener;
import app.callbacks.ExternalBookingCallback;
import app.callbacks.MultiModeClickListener;
import app.core.BookingDrive;
import app.core.Car;
import app.core.UserProfile;
import app.forms.FormValidator;
import app.network.ApiRequest;
import app.util.AppUtils;
import app.util.DateFormats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import events.BookingEvent;
import events.BookingSelectedEvent;

public class ActivityExternalBookingDetails extends BaseActivity implements View.OnClickListener {
    /**
     * Changed in place by onActivityResult and read again by acceptBooking, so a picked vehicle is
     * sent with the accept request.
     */
    public BookingDrive booking;
    public DateTimeSpinner returnSpinner;
    public DateTimeSpinner pickupSpinner;
    public View vehicleSelectContainer;
    public View addVehicleCheckbox;
    public static final int NO_ID = 0; // car id when no vehicle is selected
    /**
     * Set by toggleAddVehicle; while true, acceptBooking sends addVehicle instead of any selected
     * car id.
     */
    public boolean addingNewVehicle; // tells whether We're creating a new vehicle or not.
    public TextView selectVehicleField;
    public TextView assignStaffField;
    public int listPosition;
    /**
     * Empty by default, and replaced by booking.stops when the booking carries them; these are the
     * staff choices.
     */
    public List<UserProfile> staffList = new ArrayList<>();
    public ScanCropClickListener checkboxClickListener = new ScanCropClickListener(this, 2);

    //region ---> Lifecycle

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {

        // getStickyEvent leaves the event in place, so the selection stays until the list posts
        // another one.
        BookingSelectedEvent bookingEvent = EventBus.getDefault().getStickyEvent(BookingSelectedEvent.class);

        booking = bookingEvent != null ? bookingEvent.booking : null;
        listPosition = bookingEvent != null ? bookingEvent.listPosition : -1;

        // Without a booking the screen closes; super.onCreate still runs because Android requires
        // it from every onCreate.
        if (booking == null) {
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        if (booking.stops != null) staffList = booking.stops;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_booking_details);
        returnSpinner = (DateTimeSpinner) findViewById(R.id.external_booking_return_date);
        pickupSpinner = (DateTimeSpinner) findViewById(R.id.external_booking_pickup_date);

        //|||| Setup DateTime Widgets for pickup and return
        DateRangeFilterListener dateChangedListener = new DateRangeFilterListener(this);
        pickupSpinner.setPickerMode(3);
        pickupSpinner.minDateIsToday = true;
        pickupSpinner.setOnDateChangedListener(dateChangedListener);
        // The canUpdate block further down sets the enabled state of both spinners again.
        if(!booking.canUpdate){ returnSpinner.setEnabled(false); }

        // The start time is set unconditionally, but the end time only when it parses to a date.
        pickupSpinner.setDate(AppUtils.parseDateTime(booking.startTime));
        returnSpinner.setPickerMode(3);
        returnSpinner.minDateIsToday = true;
        if(AppUtils.parseDateTime(booking.endTime) != null){
            returnSpinner.setDate(AppUtils.parseDateTime(booking.endTime));
        }
        returnSpinner.setOnDateChangedListener(dateChangedListener);

        selectVehicleField = (TextView) findViewById(R.id.external_booking_select_vehicle_field);
        assignStaffField = (TextView) findViewById(R.id.external_booking_assign_staff_field);
        vehicleSelectContainer = findViewById(R.id.external_booking_select_vehicle_container);
        addVehicleCheckbox = findViewById(R.id.external_booking_add_new_vehicle_checkbox);

        //--------------------- Set data
        AppUtils.setTextViewRes(this, R.id.actionbar_title, R.string.external_booking_details_title);
        AppUtils.setTextViewText(this, R.id.external_booking_request_status, booking.statusTitle);

        AppUtils.setTextViewText(this, R.id.external_booking_type, booking.driveTypeTitle);
        AppUtils.setTextViewText(this, R.id.external_booking_integration_name, booking.integrationName);
        AppUtils.setTextViewText(this, R.id.external_booking_identifier, booking.externalRecordId);

        AppUtils.setTextViewText(this, R.id.external_booking_last_change_date,
                AppUtils.formatDateWith(AppUtils.parseDateTime(booking.updateTimestamp), DateFormats.dateTimeFormat));

        AppUtils.setTextViewText(this, R.id.external_booking_booking_status, booking.bookingStatusTitle);
        // Names are joined as they are, so a missing first or last name shows as "null".
        AppUtils.setTextViewText(this, R.id.external_booking_booking_customer_full_name, booking.customerFirstName + " " + booking.customerLastName);
        AppUtils.setTextViewText(this, R.id.external_booking_booking_customer_email, booking.customerEmail);
        AppUtils.setTextViewText(this, R.id.external_booking_booking_customer_phone, booking.customerTelephone);

        AppUtils.setTextViewText(this, R.id.external_booking_vehicle_make, booking.carMake);
        AppUtils.setTextViewText(this, R.id.external_booking_vehicle_model, booking.carModel);
        // A year of 0 or less shows an empty field.
        AppUtils.setTextViewText(this, R.id.external_booking_vehicle_year, booking.carYear > 0 ? booking.carYear + "" : "");
        AppUtils.setTextViewText(this, R.id.external_booking_vehicle_color, booking.carColor);
        AppUtils.setTextViewText(this, R.id.external_booking_vehicle_stock_number, booking.carStockNumber);
        AppUtils.setTextViewText(this, R.id.external_booking_vehicle_vin, booking.carVin);
        AppUtils.setTextViewText(this, R.id.external_booking_vehicle_rego, booking.carRego);

        // These staff fields are overwritten below when a staff entry matches booking.userId.
        AppUtils.setTextViewText(this, R.id.external_booking_staff_full_name, booking.userFirstName + " " + booking.userLastName);
        AppUtils.setTextViewText(this, R.id.external_booking_staff_email, booking.userEmail);
        AppUtils.setTextViewText(this, R.id.external_booking_staff_phone, booking.userTelephone);

        // Labels read "requested" while the booking is in its update or create state, otherwise
        // they describe the assigned staff and vehicle.
        if(booking.isInUpdateOrCreateState) {
            AppUtils.setTextViewRes(this, R.id.external_booking_staff_details_label, R.string.external_booking_requested_staff_details);
            AppUtils.setTextViewRes(this, R.id.external_booking_vehicle_details_label, R.string.external_booking_requested_vehicle_details);
            AppUtils.setTextViewRes(this, R.id.external_booking_select_vehicle_label, R.string.external_booking_select_vehicle);
        }else {
            AppUtils.setTextViewRes(this, R.id.external_booking_staff_details_label, R.string.external_booking_staff_details);
            AppUtils.setTextViewRes(this, R.id.external_booking_vehicle_details_label, R.string.external_booking_vehicle_details);
            AppUtils.setTextViewRes(this, R.id.external_booking_select_vehicle_label, R.string.external_booking_selected_vehicle);
        }
        // The vehicle field is only filled when a car is set, that is when carId is positive.
        if(booking.carId > 0){
            selectVehicleField.setText(booking.describeVehicle(false));
        }

        //------------------------------
        if (booking.enableAddVehicle) {
            addVehicleCheckbox.setOnClickListener(checkboxClickListener);
            // The FALSE tag is the unchecked state that toggleAddVehicle reads on the first tap.
            addVehicleCheckbox.setTag(Boolean.FALSE);
            if(addVehicleCheckbox instanceof TextView){
                ((TextView)addVehicleCheckbox).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_unchecked, 0);
            }
            findViewById(R.id.add_vehicle_section).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.add_vehicle_section).setVisibility(View.GONE);
        }

        // driveType 1 gets start and finish labels and later the "purpose_testcal" purpose; any
        // other type gets pickup and return labels.
        if(booking.driveType == 1){
            AppUtils.setTextViewRes(this, R.id.external_booking_pickup_label, R.string.external_booking_start_date);
            AppUtils.setTextViewRes(this, R.id.external_booking_return_label, R.string.external_booking_finish_date);
        } else {
            AppUtils.setTextViewRes(this, R.id.external_booking_pickup_label, R.string.external_booking_pickup_date);
            AppUtils.setTextViewRes(this, R.id.external_booking_return_label, R.string.external_booking_return_date);
        }


        Button acceptBtn = (Button) findViewById(R.id.external_booking_accept_btn);
        Button rejectBtn = (Button) findViewById(R.id.external_booking_reject_btn);
        ImageView backBtn = (ImageView) findViewById(R.id.actionbar_back);
        View vehicleButtons = findViewById(R.id.vehicle_details_buttons);


        //--------------------- Setup buttons
        acceptBtn.setOnClickListener(this);
        rejectBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        // Only updatable bookings get clickable vehicle and staff fields and enabled date
        // spinners; the others are shown greyed out and read-only.
        if(booking.canUpdate){
            vehicleButtons.setVisibility(View.VISIBLE);
            selectVehicleField.setOnClickListener(this);
            findViewById(R.id.external_booking_start_ico).setVisibility(View.VISIBLE);
            findViewById(R.id.external_booking_end_ico).setVisibility(View.VISIBLE);
            findViewById(R.id.external_booking_assign_staff_row).setVisibility(View.VISIBLE);
            selectVehicleField.setTextColor(getResources().getColor(R.color.primary_text_dark));
            assignStaffField.setTextColor(getResources().getColor(R.color.primary_text_dark));
            returnSpinner.setEnabled(true);
            returnSpinner.setTextColor(getResources().getColor(R.color.primary_text_dark));
            pickupSpinner.setEnabled(true);
            pickupSpinner.setTextColor(getResources().getColor(R.color.primary_text_dark));
        }else{
            findViewById(R.id.external_booking_start_ico).setVisibility(View.GONE);
            findViewById(R.id.external_booking_end_ico).setVisibility(View.GONE);
            findViewById(R.id.external_booking_assign_staff_row).setVisibility(View.GONE);
            selectVehicleField.setTextColor(getResources().getColor(R.color.dark_gray));
            assignStaffField.setTextColor(getResources().getColor(R.color.dark_gray));
            returnSpinner.setEnabled(false);
            returnSpinner.setTextColor(getResources().getColor(R.color.dark_gray));
            pickupSpinner.setEnabled(false);
            pickupSpinner.setTextColor(getResources().getColor(R.color.dark_gray));
        }

        //setup staff selection options
        String[] values = new String[staffList.size()];
        for (int i = 0; i < staffList.size(); i++) {
            UserProfile p = staffList.get(i);
            values[i] = p.firstName + " " + staffList.get(i).lastName;
            // The staff entry that matches the booking's user becomes the shown assignment and
            // replaces the staff details filled in from the booking.
            if(p.userId == booking.userId){
                assignStaffField.setText((p.firstName + " " + p.lastName).trim());
                AppUtils.setTextViewText(this, R.id.external_booking_staff_full_name, (p.firstName + " " + p.lastName).trim());
                AppUtils.setTextViewText(this, R.id.external_booking_staff_email, p.email);
                AppUtils.setTextViewText(this, R.id.external_booking_staff_phone, p.telephone);
            }
        }

        //setup dialog for staff selection
        AlertDialog.Builder ddb = new AlertDialog.Builder(this);

        ddb.setItems(values, new MultiModeClickListener(this, this, 1));
        final AlertDialog SelectStaffDialog = ddb.create();

        // Only updatable bookings get the staff picker.
        if(booking.canUpdate)
            assignStaffField.setOnClickListener(new ScanCropClickListener(SelectStaffDialog, 3));

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data leave the booking unchanged.
        if(resultCode != RESULT_OK) return;
        if(data == null) return;

        // The "car_id" extra holds a whole Car object, not an id; requestCode is not checked, so
        // any OK result carrying it updates the vehicle.
        Car car = (Car)data.getSerializableExtra("car_id");


        if(car != null){

            // Copying the car into the booking makes acceptBooking send this carId and
            // describeVehicle show the new car.
            booking.carId = car.carId;
            booking.carStockNumber = car.stockNumber;
            booking.carColor = car.color;
            booking.carVin = car.vin;
            booking.carYear = car.year;
            booking.carRego = car.rego;
            booking.carModel = car.model;
            booking.carMake = car.make;

            selectVehicleField.setText(booking.describeVehicle(false));
        }

    }

    //endregion

    //region ---> Event Handlers

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.external_booking_add_new_vehicle_checkbox) {
            toggleAddVehicle(v);

        } else if (vid == R.id.external_booking_pickup_date) {
            pickupSpinner.showPicker();

        } else if (v.getId() == R.id.external_booking_return_date) {
            returnSpinner.showPicker();

        } else if (v.getId() == R.id.external_booking_accept_btn) {
            acceptBooking(false);

        } else if (v.getId() == R.id.external_booking_reject_btn) {
            // Send the reject request to the server

            HashMap<String, Object> params = new HashMap<>();
            params.put("idExternalApiDriveSync", booking.idExternalApiDriveSync);

            UserProfile user = UserProfile.loadLoggedInUser();
            // Without a logged-in user nothing is sent.
            if (user == null) return;
            ApiRequest request = new ApiRequest("rejectBookingRequest", App.instance.dataStore.getBaseUrl(),
                    params, user, user.currentDealershipId);
            request.execute(new ExternalBookingCallback(this, this));

        } else if (v.getId() == R.id.external_booking_select_vehicle_field) {
            boolean valid = true;
            // Both dates must be set first, because they are passed to the vehicle list as the
            // booking window.
            if( !FormValidator.validateNotBlank(pickupSpinner) || !FormValidator.validateNotBlank(returnSpinner) ){
                Toast.makeText( this, App.instance.getResources().getString(R.string.bookings_validation_error_pickup_dropoff_not_selected), Toast.LENGTH_SHORT ).show();
                valid = false;
            }

            if(valid) {
                Intent i = new Intent(this,ActivitySelectVehicle.class);
                i.putExtra( "dealership_id", booking.dealershipId );
                i.putExtra( "pickup_date", AppUtils.formatTimestamp(pickupSpinner.getTime()) );
                i.putExtra( "return_date", AppUtils.formatTimestamp(returnSpinner.getTime()) );
                i.putExtra( "KEY_VEHICLELIST_SORTBY_AVAILABILITY", true );
                if(booking.driveType == 1){
                    i.putExtra( "purpose", "purpose_testcal" );
                }else {
                    i.putExtra( "purpose", "purpose_loancal" );
                }

                setResult(RESULT_OK,i);
                // Request code 1003; the chosen car comes back through onActivityResult.
                startActivityForResult(i, 1003);
            }

        }

        else if(v.getId() == R.id.actionbar_back){
            onBackPressed();
        }
    }


    //endregion

    //region ---> Local Functions

    public final void toggleAddVehicle(View v) {
        // A null or FALSE tag turns adding on, and a TRUE tag turns it off; for example the first
        // tap after setup turns FALSE into true.
        boolean adding = (v.getTag() != null) && (Boolean) v.getTag() ? false : true;

        addingNewVehicle = adding;
        if (adding) {
            // While adding a new vehicle, the existing-vehicle picker is hidden.
            vehicleSelectContainer.setVisibility(View.GONE);
        } else {
            vehicleSelectContainer.setVisibility(View.VISIBLE);
        }
        // The new state is stored back on the view so the next tap flips it again.
        v.setTag(Boolean.valueOf(adding));


        if(v instanceof TextView){
            int drawable = adding ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked;
            ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
        }

    }


    public final void acceptBooking(final boolean override) {

        HashMap<String, Object> params = new HashMap<>();
        // Both spinner times are always sent, whether or not they changed.
        params.put("startTime", AppUtils.formatTimestamp(pickupSpinner.getTime()));
        params.put("endTime", AppUtils.formatTimestamp(returnSpinner.getTime()));
        params.put("idExternalApiDriveSync", booking.idExternalApiDriveSync);


        // Adding a new vehicle wins over a selected car; a carId of NO_ID or less is left out
        // entirely.
        if (addingNewVehicle) {
            params.put("addVehicle", 1);
        } else {
            // means_we_already_selected_existing_vehicle
            if (booking.carId > NO_ID) {
                params.put("idCar", booking.carId);
            }
        }

        // Only the Override path passes true, which adds override=1 to an otherwise identical
        // request.
        if (override) {
            params.put("override", 1);

        }
        // A userId of -1 means no staff member and is left out; 0 or more is sent as idUser.
        if (booking.userId > -1L ) {
            params.put("idUser", booking.userId);

        }

        final UserProfile user = UserProfile.loadLoggedInUser();
        // Without a logged-in user the accept is dropped without any message.
        if(user == null) return;
        ApiRequest request = new ApiRequest("acceptBookingRequest", App.instance.dataStore.getBaseUrl(),
                params, user, booking.dealershipId);

        request.execute(new ExternalBookingDetailsHandler());
    }

    /**
     * The accept request's answer; the Override button of the -10070 dialog accepts again.
     */
    public final class ExternalBookingDetailsHandler extends ApiRequest.ApiCallback2 {
        /**
         * Both fields point at the enclosing activity; self is the context for the error dialogs.
         */
        public final ActivityExternalBookingDetails activity = ActivityExternalBookingDetails.this;
        public final ActivityExternalBookingDetails self = activity;

        public ExternalBookingDetailsHandler() {
            super(ActivityExternalBookingDetails.this);
        }
            @Override
            public final void onSuccess(JSONObject json) {
                super.onSuccess(json);
                JSONObject result = AppUtils.optJSONObject(json, "result");
                // The server's "result" object is parsed into a fresh BookingDrive that replaces
                // the list row.
                BookingDrive b = new BookingDrive(result);

                EventBus.getDefault().removeStickyEvent(BookingEvent.class);
                // Posted sticky so the list screen receives it when it registers again in its
                // onStart.
                EventBus.getDefault().postSticky(new BookingEvent(listPosition,b));

                finish();
            }


            @Override
            public final void onServerError(int code, String errorMessage, JSONObject response) {
                // Only code -10070 gets this dialog, and the "Override" button appears only when
                // the response sets isOverridable. -10010 skips the default handling; every other
                // code goes to the default handler.
                hideProgress();
                if (code == -10070) {
                    // A null message becomes "Unknown error!", giving "Error: Unknown error!".
                    StringBuilder msg = new StringBuilder("Error: ").append(errorMessage == null ? "Unknown error!" : errorMessage);

                    // A missing isOverridable flag counts as false, so only the OK button is
                    // offered.
                    boolean isOverridable = AppUtils.optBoolean(response, "isOverridable", false);
                    if (isOverridable) {
                        AlertDialog d = AppUtils.createTwoButtonDialog(self, "Failed to Confirm request", msg.toString(), "OK",
                                new ConfirmDialogClickListener(0),
                                "Override", new DialogActionListener(this, 3));
                        d.show();
                    } else {
                        AlertDialog d = AppUtils.createDialog(self, "Failed to Confirm request", msg.toString(), "OK",
                                new ConfirmDialogClickListener(1));
                        d.show();
                    }
                } else if (code != -10010) {
                    super.onServerError(code, errorMessage, response);
                }
            }
    }

    //endregion
}
