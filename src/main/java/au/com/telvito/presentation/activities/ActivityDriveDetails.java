/*
 * Shows the details of one drive passed in through a sticky DriveSelectedEvent on the EventBus.
 * onCreate reads that event and fills the info and people (or purchase status) pages from the
 * DriveInfo. It then sends a queryDrives request for extra drive and vehicle fields behind a
 * loader dialog, and for non-enquiries asks the map fragment for its GoogleMap, which arrives in
 * onMapReady. Tab clicks go through onClick to showPage, and onPageShown recolours the tab strip.
 * The drive field is the shared state: listeners built with this activity, result handlers,
 * updateEndTimestamp and the sale recorded in onActivityResult all read or change it.
 */
package au.com.telvito.presentation.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import au.com.telvito.App;
import au.com.telvito.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.util.Analytics;
import app.util.ApiEnvironments;
import app.util.AppUtils;
import app.util.DateFormats;
import app.util.UnitsPreference;

import app.network.ApiRequest;
import app.network.UserQueryService;

import app.core.DriveInfo;
import app.core.UserProfile;

import app.model.trip.DriveInfoField;
import app.model.trip.SortComparator;

import app.callbacks.DialogActionListener;
import app.callbacks.DriveCallClickListener;
import app.callbacks.DriveDamagePhotosClickListener;
import app.callbacks.DriveDetailsCallbackClickListener;
import app.callbacks.DriveDetailsClickListener;
import app.callbacks.DriveDetailsResponseHandler;
import app.callbacks.DriveEmailClickListener;
import app.callbacks.DriveSoldCallback;
import app.callbacks.DriveStaffRatingCallback;
import app.callbacks.LicenceViewClickListener;
import app.callbacks.DriveDetailsPresenter;
import app.callbacks.ResetPurchaseClickListener;
import app.callbacks.SellVehicleClickListener;
import app.callbacks.StaffCallClickListener;
import app.callbacks.StaffEmailClickListener;

import app.draw.LoaderDialog;

import app.base.PagedActivity;

import events.DriveSelectedEvent;
import events.DriveUpdatedEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Handles the tab-strip clicks itself as a View.OnClickListener and receives the map as an
 * OnMapReadyCallback; most other buttons get their own listener objects that hold a reference to
 * this activity.
 */
public class ActivityDriveDetails extends PagedActivity implements View.OnClickListener, OnMapReadyCallback {

    public static final int DEFAULT_TAB = 0;

    /**
     * Taken from the sticky event before super.onCreate; every method past onCreate's early exit
     * dereferences it without a null check, so it must not be cleared while the activity lives.
     */
    public DriveInfo drive;
    /**
     * Index carried in by DriveSelectedEvent and sent back unchanged in DriveUpdatedEvent; stays
     * -1 when there is no event.
     */
    public int driveIndex = -1;
    /**
     * True for drive types 4 and 5; set once in onCreate and read to hide the map tab and driving
     * sections and to decide button state in updatePurchaseStatus.
     */
    public boolean isEnquiry;

    /**
     * Status text chosen from the drive type in onCreate: the test-drive text for type 1, the
     * enquiry text for types 4 and 5, empty otherwise. updatePurchaseStatus shows it only while
     * the drive is not sold.
     */
    public String purchaseStatus;
    public AlertDialog alertDialog = null;

    /**
     * Read by the status-tab click: while it is null, each click on that tab sends another
     * queryUsers request. onCreate declares a local of the same name, so it does not set this
     * field.
     */
    public UserProfile user = null;

    /**
     * Looked up once in onCreate and left empty there; addDriveLegRows clears and refills
     * whichever container it is passed.
     */
    public LinearLayout driverFieldsContainer;
    public LinearLayout driveFieldsContainer;
    public LinearLayout vehicleFieldsContainer;

    /**
     * Bound at the end of onCreate; onResume recomputes their enabled state and listeners each
     * time the activity comes back to the foreground.
     */
    public Button staffEditButton;
    public Button returnTimeEditButton;


    /**
     * Handles the three tab views registered in onCreate. The map tab only gets this listener for
     * non-enquiries, so enquiries never reach that case.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.vechile_details_tab_info:
                Analytics.trackScreen(screenName, "Info tab clicked");
                showPage(R.id.vehicle_details_info_container, false);
                break;

            case R.id.vehicle_details_tab_status:

                // The status tab shows purchase status for type 1 and people otherwise, so the
                // analytics label follows the drive type.
                if (drive != null && drive.driveType == 1) {
                    Analytics.trackScreen(screenName, "Purchase status tab clicked");
                } else {
                    Analytics.trackScreen(screenName, "People tab clicked");
                }

                showPage(R.id.vehicle_details_people_container, false);

                if (user == null) {

                    HashMap<String, Object> parameters = new HashMap<>();

                    // Fetches the salesperson's profile by salesPersonId within the drive's
                    // dealership; DriveStaffRatingCallback receives the reply.
                    parameters.put("idUser", drive.salesPersonId);

                    App.instance.dataStore.getClass();
                    String baseUrl = ApiEnvironments.getBaseUrl();
                    DriveStaffRatingCallback resultHandler = new DriveStaffRatingCallback(ActivityDriveDetails.this);
                    new ApiRequest("queryUsers", baseUrl, parameters, UserProfile.loadLoggedInUser(), drive.dealershipId).execute(resultHandler);
                }

                break;
            case R.id.vechile_details_tab_map:
                Analytics.trackScreen(screenName, "Map tab clicked");
                showPage(R.id.vehicle_details_map_container, false);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the drive is read before any layout work, the content view is set before
     * every findViewById, and the extra-fields and map requests start only after the fixed fields
     * are filled.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Sticky events stay on the bus until removed, so a recreated activity, after a rotation
        // for example, reads the same drive again.
        DriveSelectedEvent event = EventBus.getDefault().getStickyEvent(DriveSelectedEvent.class);

        drive = event != null ? event.drive : null;
        driveIndex = event != null ? event.driveIndex : -1;
        // super.onCreate must still run before finish, or Android throws for the missing super
        // call. Finishing inside onCreate sends the activity straight to onDestroy without onStart
        // or onResume, so onResume never meets a null drive.
        if (drive == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_details);

        driverFieldsContainer = (LinearLayout) findViewById(R.id.llAdditionalDriverFieldsContainer);
        driveFieldsContainer = (LinearLayout) findViewById(R.id.llAdditionalDriveSpecificFieldsContainer);
        vehicleFieldsContainer = (LinearLayout) findViewById(R.id.llAdditionalVehicleFieldsContainer);

        boolean isTestDrive = drive.driveType == 1;

        int driveType = drive.driveType;
        isEnquiry = driveType == 4 || driveType == 5;

        purchaseStatus = "";

        switch (driveType) {
            case 1:
                purchaseStatus = getString(R.string.people_vehicle_status_test_drive);
                break;
            case 4:
            case 5:
                purchaseStatus = getString(R.string.people_vehicle_status_enquiry);
                break;
            default:
                break;
        }

        // Analytics screen name: type 1 gives the test-drive name, types 4 and 5 the enquiry name,
        // any other type the loan name. setTitle below uses the same three-way choice.
        screenName = isTestDrive ? "Test Drive Details" : (isEnquiry ? "Enquiry Details" : "Vehicle Loan Details");

        // Set before the first showPage call so that call already uses them.
        animateTransitions = false;
        historyEnabled = false;

        showPage(R.id.vehicle_details_info_container, false);

        setTitle(isTestDrive ? R.string.vehicle_details_title_test_drive : (isEnquiry ? R.string.vehicle_details_title_enquiry : R.string.vehicle_details_title_loan));

        findViewById(R.id.vechile_details_tab_info).setOnClickListener(this);
        findViewById(R.id.vehicle_details_tab_status).setOnClickListener(this);

        // This local hides the user field of the same name; only the local is set here.
        UserProfile user = UserProfile.loadLoggedInUser();
        // The status tab is enabled for access group 2 or when the logged-in user is the drive's
        // salesperson; a user in another group whose userId differs from salesPersonId cannot open
        // it.
        boolean isOwnDrive = user.userAccessGroup == 2 || user.userId == drive.salesPersonId;
        findViewById(R.id.vehicle_details_tab_status).setEnabled(isOwnDrive);

        // The same icon goes on the info and people headers; refreshIcons recomputes it for both
        // after the drive changes.
        final int iconRes = getStatusIconRes();
        ((ImageView) findViewById(R.id.drive_info_icon)).setImageResource(iconRes);
        {
            if (isEnquiry) {
                AppUtils.setTextViewText(this, R.id.drive_field_label_id, getString(R.string.drive_field_label_enquiry_id));
                AppUtils.setTextViewText(this, R.id.drive_field_label_title, getString(R.string.drive_field_label_enquiry_driver));
            } else {
                AppUtils.setTextViewText(this, R.id.drive_field_label_id, getString(R.string.drive_field_label_id));
                AppUtils.setTextViewText(this, R.id.drive_field_label_title, getString(R.string.drive_field_label_driver));
            }

            AppUtils.setTextViewText(this, R.id.drive_field_id, Long.toString(drive.idDrive));
            // For type 3 the driver slot shows the salesperson's name instead of the driver; the
            // people page does the same for email and phone.
            AppUtils.setTextViewText(this, R.id.drive_field_driver, drive.driveType == 3 ? drive.getSalesPersonName() : drive.driver.getFullName());

            AppUtils.setTextViewText(this, R.id.drive_field_staff, drive.getSalesPersonName());
            AppUtils.setTextViewText(this, R.id.drive_field_dealership, drive.dealershipName);
            AppUtils.setTextViewText(this, R.id.drive_field_start, AppUtils.formatDateWith(drive.getStartTime(), DateFormats.dateTimeFormat));
            AppUtils.setTextViewText(this, R.id.drive_field_return, drive.getEndTime() != null ? (AppUtils.formatDateWith(drive.getEndTime(), DateFormats.dateTimeFormat)) : getString(R.string.NA));

            // When the end time is still later than the dealership calendar's current time, the
            // label switches to the estimated-return text; an end an hour from now reads as
            // estimated, one an hour ago keeps the layout's label.
            if (drive.getEndTime() != null && drive.getEndTime().after(AppUtils.getDealershipCalendar().getTime())) {

                AppUtils.setTextViewRes(this, R.id.drive_label_return, R.string.drive_field_label_est_return);
            }

            // Type 5 hides both the identifier labels and values, so rego, expiry, stock and VIN
            // are not filled for it.
            if (drive.driveType == 5) {
                findViewById(R.id.vehicle_field_label_identifiers_container).setVisibility(View.GONE);
                findViewById(R.id.vehicle_field_identifiers_container).setVisibility(View.GONE);
            } else {
                String carRegoToDisplay = drive.carRego;
                int tradePlateVisibility = View.GONE;

                // A non-empty trade plate rego takes the place of carRego in the rego field and
                // makes the trade-plate marker visible; otherwise carRego is shown and the marker
                // stays gone.
                if (!TextUtils.isEmpty(drive.tradePlateRego)) {
                    carRegoToDisplay = drive.tradePlateRego;
                    tradePlateVisibility = View.VISIBLE;
                }

                AppUtils.setTextViewText(this, R.id.vechile_field_rego, carRegoToDisplay);
                AppUtils.setTextViewText(this, R.id.vechile_field_regoExpiry, AppUtils.formatLongDate(drive.carRegoExpiryDate));
                findViewById(R.id.vechile_field_rego_trade_plate).setVisibility(tradePlateVisibility);

                AppUtils.setTextViewText(this, R.id.vechile_field_stock, drive.carStockNumber);
                AppUtils.setTextViewText(this, R.id.vechile_field_vin, drive.carVin);
            }
            AppUtils.setTextViewText(this, R.id.vechile_field_make, drive.carMake);
            AppUtils.setTextViewText(this, R.id.vechile_field_model, drive.carModel);
            // A year of 0 or below shows as empty text rather than a number.
            AppUtils.setTextViewText(this, R.id.vechile_field_year, drive.carYear > 0 ? Integer.toString(drive.carYear) : "");
            AppUtils.setTextViewText(this, R.id.vechile_field_color, drive.carColor);

            // Enquiries hide the excess waiver, driving details, ratings and dealership damage
            // sections, so none of the ratings or damage buttons are set up for them.
            if (isEnquiry) {
                findViewById(R.id.llExcessWaiver).setVisibility(View.GONE);
                findViewById(R.id.drive_field_label_driving_details_container).setVisibility(View.GONE);
                findViewById(R.id.drive_field_driving_details_container).setVisibility(View.GONE);
                findViewById(R.id.drive_field_label_driving_ratings_container).setVisibility(View.GONE);
                findViewById(R.id.drive_field_driving_ratings_container).setVisibility(View.GONE);
                findViewById(R.id.llDealershipsVehicleDamageReport).setVisibility(View.GONE);
            } else {
                // Excess Waiver
                if (drive.driveType == 1) {
                    // For type 1 the waiver row is relabelled ACCOMPANIED and shows
                    // accompaniedDrive; other types keep the layout's label and show
                    // insuranceWaiverChecked.
                    AppUtils.setTextViewText(this, R.id.drive_field_label_insurance_waiver, "ACCOMPANIED");
                    AppUtils.setTextViewText(this, R.id.drive_field_insurance_waiver, drive.accompaniedDrive ? "YES" : "NO");
                } else {
                    AppUtils.setTextViewText(this, R.id.drive_field_insurance_waiver, drive.insuranceWaiverChecked ? "YES" : "NO");
                }

                // Ratings
                AppUtils.setRatingBarValue(this, R.id.drive_field_vehicle_rating, drive.driver.carReviewStars);
                AppUtils.setRatingBarValue(this, R.id.drive_field_sales_rating, drive.driver.salesPersonReviewStars);

                // Driving Details
                if (drive.driveType == 1) {
                    // Type 1 gets elapsed time, distance and average speed; the labels are set
                    // from code because the other branch reuses the first two rows for odometer
                    // readings.
                    AppUtils.setTextViewRes(this, R.id.drive_field_label_elapsed_time, R.string.drive_field_label_elapsed_time);
                    AppUtils.setTextViewRes(this, R.id.drive_field_label_distance, R.string.drive_field_label_distance);
                    AppUtils.setTextViewRes(this, R.id.drive_field_label_ave_speed, R.string.drive_field_label_ave_speed);

                    // Elapsed seconds are computed only when driveStatus is 2, as end minus start
                    // in milliseconds divided by 1000; a start at 10:00 and end at 11:30 gives
                    // 5400000 / 1000 = 5400. Any other status passes -1. With status 2 the end
                    // time must be set, since getEndTime is dereferenced.
                    AppUtils.setTextViewText(this, R.id.drive_field_elapsed_time, AppUtils.formatDuration(drive.driveStatus == 2 ? ((drive.getEndTime().getTime() - drive.getStartTime().getTime()) / 1000) : -1L));
                    AppUtils.setTextViewText(this, R.id.drive_field_distance, AppUtils.formatDistance(drive.routeDistance, UnitsPreference.isMetricUnits() ? "km" : "miles"));

                    // A negative averageSpeed leaves the speed row as the layout has it; otherwise
                    // the value is multiplied by 1000 before formatting.
                    if (drive.averageSpeed >= 0) {
                        AppUtils.setTextViewText(this, R.id.drive_field_ave_speed, AppUtils.formatDistance(drive.averageSpeed * 1000, UnitsPreference.isMetricUnits() ? "km/h" : "mph"));
                    }
                } else {
                    // For other types the first two rows become odometer start and end, and the
                    // average speed row is not written.
                    AppUtils.setTextViewRes(this, R.id.drive_field_label_elapsed_time, R.string.drive_field_label_odometer_start);
                    AppUtils.setTextViewRes(this, R.id.drive_field_label_distance, R.string.drive_field_label_odometer_end);

                    AppUtils.setTextViewText(this, R.id.drive_field_elapsed_time, AppUtils.formatDistanceKm(drive.startOdometerKm));
                    AppUtils.setTextViewText(this, R.id.drive_field_distance, AppUtils.formatDistanceKm(drive.endOdometerKm));
                }

                // Vehicle damage
                View btnVehicleDamagePhotosBefore = findViewById(R.id.dealership_vehicle_damage_before_btn);
                View btnVehicleDamagePhotosAfter = findViewById(R.id.dealership_vehicle_damage_after_btn);

                // The before button is enabled when there is a description or at least one photo,
                // so an empty description with 2 photos still enables it. The after button relies
                // on hasDamageReport, which also feeds the damaged icons in getStatusIconRes.
                btnVehicleDamagePhotosBefore.setEnabled(drive.damageBeforeDescription.length() > 0 || drive.damageBeforePhotoCount > 0);
                btnVehicleDamagePhotosAfter.setEnabled(drive.hasDamageReport());
                // The integer passed to the listeners is 0 for the dealership vehicle buttons and
                // 1 for the customer vehicle buttons further down.
                btnVehicleDamagePhotosBefore.setOnClickListener(new DriveDamagePhotosClickListener(ActivityDriveDetails.this, 0));
                btnVehicleDamagePhotosAfter.setOnClickListener(new DriveDetailsClickListener(ActivityDriveDetails.this, 0));

                // Vehicle Customers Damage before and after
                if (drive.driveType == 2 || drive.driveType == 3) {
                    // Only types 2 and 3 fill a customer vehicle section, with the same
                    // description-or-photo rule enabling both its buttons; other types hide the
                    // whole section.
                    View btnCustomerVehicleDamagePhotosBefore = findViewById(R.id.customer_vehicle_damage_before_btn);
                    View btnCustomerVehicleDamagePhotosAfter = findViewById(R.id.customer_vehicle_damage_after_btn);
                    btnCustomerVehicleDamagePhotosBefore.setEnabled(drive.customerDamageBeforeDescription.length() > 0 || drive.customerDamageBeforePhotoCount > 0);
                    btnCustomerVehicleDamagePhotosAfter.setEnabled((drive.customerDamageAfterDescription.length() > 0) || (drive.customerDamageAfterPhotoCount > 0));

                    btnCustomerVehicleDamagePhotosBefore.setOnClickListener(new DriveDamagePhotosClickListener(ActivityDriveDetails.this, 1));
                    btnCustomerVehicleDamagePhotosAfter.setOnClickListener(new DriveDetailsClickListener(ActivityDriveDetails.this, 1));
                } else {
                    findViewById(R.id.llCustomersVehicleDamageReport).setVisibility(View.GONE);
                }
            }

        }

        ((ImageView) findViewById(R.id.drive_people_icon)).setImageResource(iconRes);
        {
            if (isEnquiry) {
                AppUtils.setTextViewText(this, R.id.people_field_label_title, getString(R.string.enquiryonly_customer_text));
            } else {
                AppUtils.setTextViewText(this, R.id.people_field_label_title, getString(R.string.people_driver_title));
            }

            // Driver name, email and mobile come from the salesperson for type 3 and from
            // drive.driver otherwise; postcode always comes from drive.driver.
            AppUtils.setTextViewText(this, R.id.people_field_driver_name, drive.driveType == 3 ? drive.getSalesPersonName() : drive.driver.getFullName());
            AppUtils.setTextViewText(this, R.id.people_field_driver_email, drive.driveType == 3 ? drive.salesPersonEmail : drive.driver.email);
            AppUtils.setTextViewText(this, R.id.people_field_driver_mobile, drive.driveType == 3 ? drive.salesPersonTelephone : drive.driver.telephone);

            AppUtils.setTextViewText(this, R.id.people_field_driver_postcode, drive.driver.postcode);

            AppUtils.setTextViewText(this, R.id.people_field_vehicle_model, drive.carModel);
            AppUtils.setTextViewText(this, R.id.people_field_staff_name, drive.getSalesPersonName());
            AppUtils.setTextViewText(this, R.id.people_field_staff_dealership, drive.dealershipName);
            AppUtils.setTextViewText(this, R.id.people_field_staff_email, drive.salesPersonEmail);
            AppUtils.setTextViewText(this, R.id.people_field_staff_mobile, drive.salesPersonTelephone);

            AppUtils.setRatingBarValue(this, R.id.people_field_staff_rating, -1.0f);

            View btnEmailDriver = findViewById(R.id.driver_email_btn);
            View btnCallDriver = findViewById(R.id.driver_call_btn);
            View btnEmailStaff = findViewById(R.id.staff_email_btn);
            View btnCallStaff = findViewById(R.id.staff_call_btn);
            View btnSellVehicle = findViewById(R.id.btn_vehicle_sell);
            View btnResetPurchase = findViewById(R.id.btn_vehicle_reset_purchase);
            View btnViewLicence = findViewById(R.id.driver_licence_btn);

            // Driver contact buttons need both a non-empty address or number and the matching flag
            // on drive.driver; for type 3 the address is the salesperson's but the flag is still
            // the driver's.
            btnEmailDriver.setEnabled(!TextUtils.isEmpty(drive.driveType == 3 ? drive.salesPersonEmail : drive.driver.email) && drive.driver.canEmailDriver);
            btnCallDriver.setEnabled(!TextUtils.isEmpty(drive.driveType == 3 ? drive.salesPersonTelephone : drive.driver.telephone) && drive.driver.canCallDriver);
            btnEmailStaff.setEnabled(!TextUtils.isEmpty(drive.salesPersonEmail));
            btnCallStaff.setEnabled(!TextUtils.isEmpty(drive.salesPersonTelephone));
            // The licence button is disabled for type 3, where the driver slot holds the
            // salesperson.
            btnViewLicence.setEnabled(drive.driveType != 3);

            // Reset purchase is enabled for access group 2 here; updatePurchaseStatus, called
            // below for the purchase layout, can disable it again.
            btnResetPurchase.setEnabled(UserProfile.loadLoggedInUser().userAccessGroup == 2);

            btnEmailDriver.setOnClickListener(new DriveEmailClickListener(this));
            btnCallDriver.setOnClickListener(new DriveCallClickListener(this));
            btnEmailStaff.setOnClickListener(new StaffEmailClickListener(this));
            btnCallStaff.setOnClickListener(new StaffCallClickListener(this));
            btnSellVehicle.setOnClickListener(new SellVehicleClickListener(this));
            btnResetPurchase.setOnClickListener(new ResetPurchaseClickListener(this));
            btnViewLicence.setOnClickListener(new LicenceViewClickListener(this));

            // People Tab (or Vehicle Purchase Tab)
            if (drive.driveType == 2 || drive.driveType == 3) {
                // Types 2 and 3 get the staff layout and the people title; every other type gets
                // the vehicle purchase layout, and updatePurchaseStatus then sets its buttons and
                // text.
                findViewById(R.id.layout_staff_info).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_staff_info_labels).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_vehicle_info).setVisibility(View.GONE);
                findViewById(R.id.layout_vehicle_info_labels).setVisibility(View.GONE);

                AppUtils.setTextViewRes(this, R.id.vehicle_details_tab_status, R.string.vehicle_details_people_title);
            } else {
                findViewById(R.id.layout_staff_info).setVisibility(View.GONE);
                findViewById(R.id.layout_staff_info_labels).setVisibility(View.GONE);
                findViewById(R.id.layout_vehicle_info).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_vehicle_info_labels).setVisibility(View.VISIBLE);

                AppUtils.setTextViewRes(this, R.id.vehicle_details_tab_status, R.string.vehicle_details_purchase_status_title);

                updatePurchaseStatus();
            }
        }


        // Some additional fields
        {
            // Requests the extra drive and vehicle info for just this drive: idDrives is a
            // one-element list and both include flags are 1.
            HashMap<String, Object> parameters = new HashMap<>();

            ArrayList<Long> drives = new ArrayList<>();

            drives.add(drive.idDrive);

            parameters.put("idDrives", drives);
            parameters.put("includeAdditionalDriveInfo", 1);
            parameters.put("includeAdditionalVehicleInfo", 1);

            App.instance.dataStore.getClass();
            String baseUrl = ApiEnvironments.getBaseUrl();
            UserProfile loggedInUser = UserProfile.loadLoggedInUser();
            long dealershipId = drive.dealershipId;
            ApiRequest apiRequest = new ApiRequest("queryDrives", baseUrl, parameters, loggedInUser, dealershipId);

            //Show loader dialog while API call is running
            final LoaderDialog loaderDialog = new LoaderDialog(this);
            // Shown before execute, so it is already visible when the request starts; the handler
            // receives it together with the activity.
            loaderDialog.show();

            apiRequest.execute(new DriveDetailsResponseHandler(this, loaderDialog));
        }

        View mapTab = findViewById(R.id.vechile_details_tab_map);

        // Enquiries get no map: the tab is hidden and getMapAsync is never called, so onMapReady
        // only runs for other types.
        if (!isEnquiry) {
            mapTab.setOnClickListener(this);

            MapFragment map = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            map.getMapAsync(this);
        } else {
            mapTab.setVisibility(View.GONE);
        }

        //Edit Buttons Section
        staffEditButton = (Button) findViewById(R.id.bStaffEdit);
        // Both edit buttons are only looked up here; their enabled state and listeners are set in
        // onResume, which Android runs after onCreate.
        returnTimeEditButton = (Button) findViewById(R.id.bReturnTimeEdit);
    }

    /**
     * Builds the points to draw: type 1 decodes routePolyline, and when that yields no points, or
     * for any other type, it falls back to the start coordinates. With no point at all the map is
     * hidden; otherwise markers, a line for two or more points, and a camera fitted to the points
     * are added.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        List<LatLng> latLngArrList = null;
        if (drive.driveType == 1) {
            // Decode the route, stored as a Google encoded polyline
            String encoded = drive.routePolyline;
            latLngArrList = new ArrayList<>();
            int length = encoded.length();
            int index = 0;
            int lat = 0;
            int lng = 0;
            // Each pass reads one latitude delta then one longitude delta and adds them to running
            // totals, so every point is relative to the one before.
            while (index < length) {
                int shift = 0;
                int result = 0;
                int chunk;
                do {
                    // Each character minus 63 gives a chunk whose low 5 bits are data; bit 32 set
                    // means another chunk follows, and chunks are stacked from the low bits up.
                    // For example A (65) gives chunk 2, below 32, so the value is 2 after one
                    // character.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 32);
                // The lowest bit carries the sign: an even result r adds r >> 1, an odd one adds
                // ~(r >> 1). So 2 adds 1 and 3 adds ~1 = -2.
                lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

                shift = 0;
                result = 0;
                do {
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 32);
                lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

                // Totals are in units of 1e-5 degrees; a running latitude of 3850000 becomes 38.5.
                latLngArrList.add(new LatLng(lat / 100000.0, lng / 100000.0));
            }
        }

        // Covers non-type-1 drives and an empty polyline alike.
        if (latLngArrList == null || latLngArrList.size() == 0) {
            double latitude = drive.startLat;
            double longitude = drive.startLng;
            latLngArrList = new ArrayList<>();
            // A start of exactly (0, 0) counts as no location and leaves the list empty.
            if (latitude != 0 || longitude != 0) {
                latLngArrList.add(new LatLng(drive.startLat, drive.startLng));
            }
        }

        // INVISIBLE keeps the map's space in the layout while showing nothing.
        if (latLngArrList.size() == 0) {
            findViewById(R.id.map).setVisibility(View.INVISIBLE);
        } else {

            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng startPoint = latLngArrList.get(0);

            googleMap.addMarker(new MarkerOptions().position(startPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_start)));

            // A single point gets only the start marker and bounds around that point, with no
            // finish marker or line.
            if (latLngArrList.size() == 1) {
                builder.include(startPoint);
            } else {
                LatLng endPoint = latLngArrList.get(latLngArrList.size() - 1);

                googleMap.addMarker(new MarkerOptions().position(endPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_finish)));

                PolylineOptions options = new PolylineOptions();
                for (LatLng point : latLngArrList) {
                    options.add(point);
                    builder.include(point);
                }

                // The route is drawn 4 dp wide in red, converted to pixels by AppUtils.dpToPx.
                googleMap.addPolyline(options.width(AppUtils.dpToPx(4)).color(Color.RED));
            }

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // This form of newLatLngBounds takes an explicit width and height, here the full
            // screen size, so it can be applied before the map view has been laid out; the bounds
            // are padded by 50 dp.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), displayMetrics.widthPixels, displayMetrics.heightPixels, AppUtils.dpToPx(50)));

            // Bounds around one point or a short route would zoom in very far, so zoom is capped
            // at 14.
            if (googleMap.getCameraPosition().zoom > 14) {
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(14));
            }
        }
    }

    /**
     * Picks the header icon, and the order of checks decides. A sold date with status 2 wins first
     * for types 1, 4 and 5; then types 4 and 5 always get enquiry icons; then status 2 splits by
     * sold text and damage, and statuses 1, 3 and 4 get icons per type 1 or other. Type 2, status
     * 2 with a damage report gives ic_completed_damaged_loan; type 1 with status 5 falls through
     * to ic_steeringwheel.
     */
    public final int getStatusIconRes() {
        if (drive.soldDate != null && drive.driveStatus == 2) {
            if (drive.driveType == 4 || drive.driveType == 5) {
                return R.drawable.ic_enquiry_sold;
            } else if (drive.driveType == 1) {
                return R.drawable.ic_testdrive_sold;
            }
        }

        if (drive.driveType == 4) {
            return R.drawable.ic_enquiry_stock;
        } else if (drive.driveType == 5) {
            return R.drawable.ic_enquiry_non_stock;
        }

        boolean isDamaged = drive.hasDamageReport();

        if (drive.driveStatus == 2) {
            if (drive.driveType == 1) {
                // For type 1, a purchaseStatus containing the localized sold text also gives the
                // sold icon without a sold date.
                if (drive.purchaseStatus.contains(getString(R.string.sold))) {

                    return R.drawable.ic_testdrive_sold;
                } else {
                    return isDamaged ? R.drawable.ic_completed_damaged_test_drive : R.drawable.ic_completed_test_drive;
                }
            } else {
                return isDamaged ? R.drawable.ic_completed_damaged_loan : R.drawable.ic_vehicle_return_large;
            }
        }
        if (drive.driveStatus == 1) {
            if (drive.driveType == 1) {
                return R.drawable.ic_steeringwheel_large;
            } else {
                return R.drawable.ic_vehicle_loan_large;
            }
        } else if (drive.driveStatus == 3) {
            if (drive.driveType == 1) {
                return R.drawable.ic_completed_test_drive;
            } else {
                return R.drawable.ic_vehicle_return_large;
            }
        } else if (drive.driveStatus == 4) {
            if (drive.driveType == 1) {
                return R.drawable.ic_test_drive_booking_large;
            } else {
                return R.drawable.ic_loan_vehicle_booking_large;
            }
        }

        return R.drawable.ic_steeringwheel;
    }

    /**
     * Handles only request code 11. Result codes 2, 3 and 4 map to the new-order, demonstrator and
     * used texts, sent as soldCarType in a createSoldCar request; any other result code, a cancel
     * included, sends nothing.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11) {

            String status;

            switch (resultCode) {

                case 2:
                    status = getString(R.string.people_vehicle_status_new_order);
                    break;
                case 3:
                    status = getString(R.string.people_vehicle_status_demonstrator);
                    break;
                case 4:
                    status = getString(R.string.people_vehicle_status_used);
                    break;
                default:
                    status = null;
                    break;
            }
            if (status != null) {

                HashMap<String, Object> parameters = new HashMap<>();

                parameters.put("idDrive", drive.idDrive);
                parameters.put("soldCarType", status);

                // The pattern yields 19 characters of date and time plus a 5-character offset such
                // as +1000, 24 in all; cutting at 22 leaves +10, and the colon plus the last two
                // characters gives +10:00.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                String formattedDate = sdf.format(new Date());

                // Insert a colon into the timezone offset (+hhmm -> +hh:mm)
                parameters.put("soldDate", formattedDate.substring(0, 22) + ":" + formattedDate.substring(22));

                App.instance.dataStore.getClass();
                String baseUrl = ApiEnvironments.getBaseUrl();
                UserProfile load = UserProfile.loadLoggedInUser();
                long dealershipId = drive.dealershipId;
                ApiRequest apiRequest = new ApiRequest("createSoldCar", baseUrl, parameters, load, dealershipId);
                apiRequest.execute(new DriveSoldCallback(this));
            }
        }
    }

    /**
     * Sends a new end time for this drive. A date before the start is refused with a toast and no
     * request; a date equal to the start passes, because after is strict. On success the return
     * field is redrawn and a DriveUpdatedEvent is posted.
     */
    public final void updateEndTimestamp(Date date) {
        if (drive.getStartTime().after(date)) {
            Toast.makeText(ActivityDriveDetails.this, getResources().getString(R.string.startdrive_start_error_endtime_before_start), Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, Object> parameters = new HashMap<>();

        parameters.put("idDrive", drive.idDrive);
        parameters.put("endTimestamp", AppUtils.formatTimestamp(date));

        App.instance.dataStore.getClass();
        ApiRequest apiRequest = new ApiRequest("UpdateDriveEndTimestamp", ApiEnvironments.getBaseUrl(), parameters
                , UserProfile.loadLoggedInUser(), drive.dealershipId);
        apiRequest.execute(new ApiRequest.ApiCallback2(this) {
            @Override
            public void onSuccess(JSONObject jObject) {
                super.onSuccess(jObject);
                JSONObject jObj = AppUtils.optJSONObject(jObject, "result");

                // The drive keeps the value the server returns rather than the requested date.
                drive.endTimestamp = AppUtils.optString(jObj, "endTimestamp");

                AppUtils.setTextViewText(ActivityDriveDetails.this, R.id.drive_field_return, drive.getEndTime() != null ? (AppUtils.formatDateWith(drive.getEndTime(), DateFormats.dateTimeFormat)) : getString(R.string.NA));

                // Posted sticky, so subscribers that register later still receive this update with
                // its driveIndex.
                EventBus.getDefault().postSticky(new DriveUpdatedEvent(driveIndex, drive));
            }
        });
    }

    /**
     * Sets the purchase section from drive.purchaseStatus: when it contains the localized sold
     * text, the sold date, reset button and that status are shown; otherwise the driven date
     * range, the sell button and the type-based purchaseStatus text.
     */
    public final void updatePurchaseStatus() {

        View btnSell = findViewById(R.id.btn_vehicle_sell);
        View btnResetPurchase = findViewById(R.id.btn_vehicle_reset_purchase);

        boolean sold = drive.purchaseStatus.contains(getString(R.string.sold));

        // Outside enquiries both buttons are disabled unless driveStatus is 2; this only turns
        // buttons off, so any other case keeps the enabled state set earlier.
        if (!isEnquiry && drive.driveStatus != 2) {
            btnSell.setEnabled(false);
            btnResetPurchase.setEnabled(false);
        }

        AppUtils.setTextViewRes(this, R.id.people_label_vehicle_date, sold ? R.string.people_field_label_sold_date : R.string.people_field_label_driven_date);

        // Start date, plus " - " and the end date when there is one.
        String drivenDate = AppUtils.formatDisplayDate(drive.getStartTime(), true);

        if (drive.getEndTime() != null) {
            drivenDate += " - " + AppUtils.formatDisplayDate(drive.getEndTime(), true);
        }

        String soldDate = AppUtils.formatDisplayDate(drive.soldDate, true);

        AppUtils.setTextViewText(this, R.id.people_field_vehicle_date, sold ? soldDate : drivenDate);

        if (sold) {
            btnSell.setVisibility(View.GONE);
            btnResetPurchase.setVisibility(View.VISIBLE);

            AppUtils.setTextViewText(this, R.id.people_field_vehicle_purchase_status, drive.purchaseStatus);
        } else {
            btnSell.setVisibility(View.VISIBLE);
            btnResetPurchase.setVisibility(View.GONE);

            AppUtils.setTextViewText(this, R.id.people_field_vehicle_purchase_status, purchaseStatus);
        }
    }

    /**
     * Runs after onCreate and on every return to the screen, so both edit buttons are re-evaluated
     * and given fresh listeners each time.
     */
    @Override
    public final void onResume() {
        super.onResume();

        boolean isStaff = UserProfile.loadLoggedInUser().userAccessGroup == 2;

        // Staff editing needs access group 2 and is blocked only for an accompanied type 1 drive
        // with status 1; an accompanied type 1 drive with status 2 is still editable.
        if (isStaff && !(drive.driveStatus == 1 && drive.driveType == 1 && drive.accompaniedDrive)) {
            staffEditButton.setEnabled(true);
            UserQueryService userQueryService = new UserQueryService(this, new DriveDetailsPresenter(ActivityDriveDetails.this));
            staffEditButton.setOnClickListener(new DriveDetailsCallbackClickListener(ActivityDriveDetails.this, userQueryService));
        } else {
            staffEditButton.setEnabled(false);
        }

        // Return time editing needs status 1 and is blocked for accompanied type 1 drives,
        // whatever the access group; the listener receives 2.
        if (!(drive.driveType == 1 && drive.accompaniedDrive)
                && drive.driveStatus == 1) {
            returnTimeEditButton.setEnabled(true);
            returnTimeEditButton.setOnClickListener(new DriveDetailsClickListener(ActivityDriveDetails.this, 2));
        } else {
            returnTimeEditButton.setEnabled(false);
        }
    }

    /**
     * Highlights the tab of the page just shown with dark4_gray and sets the other two to
     * dark8_gray; an index outside 0 to 2 leaves the colours as they are.
     */
    @Override
    public final void onPageShown(int index, View pageView) {
        switch (index) {

            // Info tab
            case 0: {
                findViewById(R.id.vechile_details_tab_info).setBackgroundColor(AppUtils.getColor(R.color.dark4_gray));
                findViewById(R.id.vechile_details_tab_map).setBackgroundColor(AppUtils.getColor(R.color.dark8_gray));
                findViewById(R.id.vehicle_details_tab_status).setBackgroundColor(AppUtils.getColor(R.color.dark8_gray));
            }
            break;

            //Map tab
            case 1: {
                findViewById(R.id.vechile_details_tab_info).setBackgroundColor(AppUtils.getColor(R.color.dark8_gray));
                findViewById(R.id.vechile_details_tab_map).setBackgroundColor(AppUtils.getColor(R.color.dark4_gray));
                findViewById(R.id.vehicle_details_tab_status).setBackgroundColor(AppUtils.getColor(R.color.dark8_gray));
            }

            break;

            //People tab
            case 2: {
                findViewById(R.id.vechile_details_tab_info).setBackgroundColor(AppUtils.getColor(R.color.dark8_gray));
                findViewById(R.id.vechile_details_tab_map).setBackgroundColor(AppUtils.getColor(R.color.dark8_gray));
                findViewById(R.id.vehicle_details_tab_status).setBackgroundColor(AppUtils.getColor(R.color.dark4_gray));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Back first closes the photo overlay if it is visible, and only leaves the screen once the
     * overlay is already hidden.
     */
    @Override
    public final void onBackPressed() {
        View photoOverlay = findViewById(R.id.photo_overlay);

        if (photoOverlay.getVisibility() == View.VISIBLE) {

            photoOverlay.setVisibility(View.INVISIBLE);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Rebuilds a container from drive info fields. Each field may hold a start entry (value) and
     * an end entry (value2), and each present entry becomes one row. Category -1 shows all fields;
     * any other value keeps only fields whose category, read from value or, when value is null,
     * from value2, matches.
     */
    public static void addDriveLegRows(ActivityDriveDetails activityDriveDetails, ArrayList<DriveInfoField> fields, LinearLayout fieldsContainer, int category) {
        fieldsContainer.removeAllViews();

        // Collections.sort reorders the caller's list in place.
        Collections.sort(fields, new SortComparator(2));

        boolean pair;
        int padding = activityDriveDetails.getResources().getDimensionPixelSize(R.dimen.padding_small);
        Drawable bgGreyTile = AppUtils.getDrawable(R.drawable.bg_white_grey_tile);
        Drawable bgDarkGreyTile = AppUtils.getDrawable(R.drawable.bg_white_darkgrey_tile);

        for (int i = 0; i < fields.size(); i++) {
            DriveInfoField field = fields.get(i);
            // pair is true only when both entries exist; then the rows get " (START)" and " (END)"
            // suffixes, while a lone entry keeps its plain title.
            pair = field.value != null && field.value2 != null;
            int recordCategory;
            boolean isStartField = field.value != null;
            boolean isEndField = field.value2 != null;

            // With category 3, a field holding only a value2 of category 3 passes and adds one row
            // without suffix, while a field with neither entry gets -1 and is skipped.
            if (category != -1) {
                recordCategory = -1;
                if (isStartField) {
                    recordCategory = field.value.fieldCategory;
                } else if (isEndField) {
                    recordCategory = field.value2.fieldCategory;
                }
                if (category != recordCategory) {
                    continue;
                }
            }

            if (isStartField) {
                String startFieldName = field.value.fieldTitle + (pair ? " (START)" : "");
                String startFieldValue = field.value.humanReadableValue;
                fieldsContainer.addView(activityDriveDetails.createDetailRow(startFieldName, startFieldValue, bgGreyTile, padding, bgDarkGreyTile));
            }

            if (isEndField) {
                String endFieldName = field.value2.fieldTitle + (pair ? " (END)" : "");
                String endFieldValue = field.value2.humanReadableValue;
                fieldsContainer.addView(activityDriveDetails.createDetailRow(endFieldName, endFieldValue, bgGreyTile, padding, bgDarkGreyTile));
            }
        }
    }

    /**
     * Builds one horizontal row of two equal halves: the name on driveRowDrawable and the value on
     * driveValueDrawable, each padded by padding on all sides.
     */
    @NonNull
    public final LinearLayout createDetailRow(String fieldName, String fieldValue, Drawable driveRowDrawable, int padding, Drawable driveValueDrawable) {
        LinearLayout.LayoutParams fillWrapLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout detailRow = new LinearLayout(ActivityDriveDetails.this);
        detailRow.setLayoutParams(fillWrapLayoutParams);
        detailRow.setOrientation(LinearLayout.HORIZONTAL);
        detailRow.setBackgroundColor(Color.TRANSPARENT);
        detailRow.setBaselineAligned(false);

        // Width 0 with weight 5 on both halves splits the row's width evenly; the weights only
        // matter relative to each other.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5f);
        llParams.gravity = Gravity.RIGHT;
        LinearLayout fieldNameLayout = new LinearLayout(ActivityDriveDetails.this);
        fieldNameLayout.setLayoutParams(llParams);
        fieldNameLayout.setOrientation(LinearLayout.VERTICAL);
        fieldNameLayout.setBackground(driveRowDrawable);
        fieldNameLayout.setPadding(padding, padding, padding, padding);

        // The four-argument TextView constructor applies the style resource as its default style,
        // which sets the title and value text looks.
        TextView tvFieldName = new TextView(ActivityDriveDetails.this, null, 0, R.style.VehicleDetailsTitle);
        tvFieldName.setText(fieldName);
        fieldNameLayout.addView(tvFieldName);

        llParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5f);
        llParams.gravity = Gravity.RIGHT;
        LinearLayout fieldValueLayout = new LinearLayout(ActivityDriveDetails.this);
        fieldValueLayout.setLayoutParams(llParams);
        fieldValueLayout.setOrientation(LinearLayout.VERTICAL);
        fieldValueLayout.setBackground(driveValueDrawable);
        fieldValueLayout.setPadding(padding, padding, padding, padding);

        TextView tvFieldValue = new TextView(ActivityDriveDetails.this, null, 0, R.style.VehicleDetailsText);
        tvFieldValue.setText(fieldValue);
        fieldValueLayout.addView(tvFieldValue);

        detailRow.addView(fieldNameLayout);
        detailRow.addView(fieldValueLayout);

        return detailRow;
    }

    // Loads the front (true) or back (false) image of the driver's licence
    public final void loadLicenceImage(boolean front) {
        // Image type 1 is sent for the front and 2 for the back, and the matching image view and
        // progress bar go to LicenceImageCallback.
        int imageType = front ? 1 : 2;
        ImageView imageView = (ImageView) findViewById(front ? R.id.licence_front : R.id.licence_back);
        ProgressBar progressBar = (ProgressBar) findViewById(front ? R.id.licence_front_progress_bar : R.id.licence_back_progress_bar);

        HashMap<String, Object> parameters = new HashMap<>();

        parameters.put("idDrive", drive.idDrive);
        parameters.put("imageType", imageType);

        App.instance.dataStore.getClass();
        String baseUrl = ApiEnvironments.getBaseUrl();
        UserProfile loggedInUser = UserProfile.loadLoggedInUser();
        long dealershipId = drive.dealershipId;
        new ApiRequest("driveLicenseImage", baseUrl, parameters, loggedInUser, dealershipId).execute(new LicenceImageCallback(imageView, progressBar));
    }

    /**
     * Shows an OK dialog whose button uses DialogActionListener with action 1.
     */
    public static void showAlert(ActivityDriveDetails activityDriveDetails, String title, String text) {
        AlertDialog dlg = AppUtils.createOkDialogWithListener(activityDriveDetails, title, text, new DialogActionListener(activityDriveDetails, 1));
        dlg.show();
    }

    /**
     * Recomputes the status icon from the current drive and applies it to both the info and people
     * headers, keeping them in step.
     */
    public static void refreshIcons(ActivityDriveDetails activityDriveDetails) {
        final int iconRes = activityDriveDetails.getStatusIconRes();
        {
            ((ImageView) activityDriveDetails.findViewById(R.id.drive_info_icon)).setImageResource(iconRes);
            ((ImageView) activityDriveDetails.findViewById(R.id.drive_people_icon)).setImageResource(iconRes);
        }
    }

    /**
     * Checks for telephony first and shows a toast on devices without it. ACTION_DIAL only opens
     * the dialer with the number filled in, so no call permission is needed.
     */
    public static void callPhone(ActivityDriveDetails activityDriveDetails, String numberToCall) {
        Context applicationContext = activityDriveDetails.getApplicationContext();
        if (!applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Toast.makeText(activityDriveDetails.getApplicationContext(), "Your device doesn't support making calls.", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri number = Uri.fromParts("tel", numberToCall, null);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);

        activityDriveDetails.startActivity(callIntent);
    }
}
