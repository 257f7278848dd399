package au.com.telvito.presentation.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.widgets.DateTimeSpinner;
import au.com.telvito.presentation.widgets.DrawPad;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.Instrumented;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import app.util.DialogClickHandler;
import app.util.AppUtils;
import app.util.ApiEnvironments;
import app.util.Analytics;
import app.util.DateFormats;
import app.util.DebugLog;
import app.util.DialogHelper;
import app.util.DriveBundles;
import app.util.FormViews;
import app.util.PhotoStateStore;
import app.util.UnitsPreference;
import app.util.ViewTintUtils;

import app.network.ApiRequest;
import app.network.CarScheduleCheck;
import app.network.HttpFetchTask;

import applock.ActionDialogClickListener;
import applock.DismissClickListener;
import applock.ScanCropClickListener;

import app.draw.ListHeaderView;
import app.draw.LoaderDialog;

import app.adapters.DriveItemAdapter;
import app.adapters.RecentCustomerAdapter;

import app.base.StartDriveActivity;

import app.tasks.ActionCallback;
import app.tasks.ActionTask;

import app.ocr.TextRecognitionUtil;
import responses.ApiResponse;
import app.cache.DocumentCache;

import app.callbacks.AddressSearchClickListener;
import app.callbacks.StartDriveDialogClickListener;
import app.callbacks.DamagePhotoResponseHandler;
import app.callbacks.DriveStartTextWatcher;
import app.callbacks.DriverAddressWatcher;
import app.callbacks.DriverPhotoLongClickListener;
import app.callbacks.DialogConfirmClickListener;
import app.callbacks.FuelGaugeClickListener;
import app.callbacks.LeadSourceRequestCallback;
import app.callbacks.LicenceScanResultHandler;
import app.callbacks.NewVehicleResponseHandler;
import app.callbacks.ProfileDialogClickListener;
import app.callbacks.StartDriveCheckedListener;
import app.callbacks.StartDriveConfirmClickListener;
import app.callbacks.StartDriveEditorActionListener;
import app.callbacks.StartDriveItemClickListener;
import app.callbacks.StartDriveResponseHandler;
import app.callbacks.TradePlatesCallback;
import app.callbacks.VehicleSelectClickListener;

import app.consent.ConsentListAdapter;
import app.consent.ConsentTextRunnable;
import app.consent.ConsentView;

import app.forms.FormValidator;
import app.forms.RequiredFocusListener;

import app.headers.LeadSourceArrayAdapter;
import app.sections.LeadSourceListAdapter;
import app.selection.SelectionListener;
import app.selection.TradePlateState;

import app.model.trip.AdditionalDriveInfo;

import app.core.Car;
import app.core.CaptureRequirements;
import app.core.ConsentRule;
import app.core.Driver;
import app.core.DriveInfo;
import app.core.DriveTracker;
import app.core.Drive;
import app.core.FeatureFlags;
import app.core.FormOption;
import app.core.ImageCacheEntry;
import app.core.LeadSource;
import app.core.SignatureRenderer;
import app.core.TimeRange;
import app.core.UserProfile;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Button under the content view is routed to onClick by bindButtonClicks, location fixes
 * arrive through LocationListener once permission is granted for the start page, and the signature
 * screen reports back through SignatureListener after onOptionsLoaded registers this activity.
 */
@Instrumented
public class ActivityStartDrive extends StartDriveActivity
        implements View.OnClickListener, LocationListener, SelectionListener, ActivitySignature.SignatureListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Fifteen pages in flow order. The same index selects the page's button bar in
     * pageButtonBarIds and its step icon in pageIndicatorIds, so all three arrays must keep the
     * same length and order. Other code refers to pages by index: 1 trade plate, 7 consents, 8
     * driver, 12 test drive start, 14 loan start. startdrive_starthint_container sits at both 9
     * and 13, and because refreshPage stops at the first match it always resolves to index 9.
     */
    public static final int[] pageContainerIds = new int[]{
            R.id.vehicle_select_container,
            R.id.trade_plate_container,
            R.id.startdrive_add_container,
            R.id.startdrive_vehicle_check,
            R.id.startdrive_damage_container,
            R.id.startdrive_damagereport_container,
            R.id.odometer_container,
            R.id.consents_container,
            R.id.driver_container,
            R.id.startdrive_starthint_container,
            R.id.startdrive_terms_container,
            R.id.signature_container,
            R.id.startdrive_start_container,
            R.id.startdrive_starthint_container,
            R.id.carloan_start_container
    };

    /**
     * Button bar shown under each page, by the same index as pageContainerIds. Vehicle select,
     * trade plate, signature and the test drive start page share the empty bar because their own
     * controls move the flow on.
     */
    public static final int[] pageButtonBarIds = new int[] {
            R.id.startdrive_empty_buttonbar,
            R.id.startdrive_empty_buttonbar,
            R.id.startdrive_add_buttonbar,
            R.id.startdrive_check_vehicle_buttonbar,
            R.id.startdrive_damage_buttonbar,
            R.id.startdrive_damagereport_buttonbar,
            R.id.odometer_buttonbar,
            R.id.startdrive_privacy_consent_buttonbar,
            R.id.startdrive_driver_buttonbar,
            R.id.startdrive_starthint_buttonbar,
            R.id.startdrive_terms_buttonbar,
            R.id.startdrive_empty_buttonbar,
            R.id.startdrive_empty_buttonbar,
            R.id.startdrive_starthint_buttonbar,
            R.id.carloan_start_buttonbar
    };

    /**
     * Step icon that marks each page's position, by the same index as pageContainerIds.
     * refreshPage paints every step up to and including this one as active. For example, the
     * damage report page (index 5) maps to startdrive_indicator_damage, so the vehicle and damage
     * icons are white and driver, signature and start are grey.
     */
    public static final int[] pageIndicatorIds = new int[] {
            R.id.startdrive_indicator_select,
            R.id.startdrive_indicator_select,
            R.id.startdrive_indicator_select,
            R.id.startdrive_indicator_select,
            R.id.startdrive_indicator_damage,
            R.id.startdrive_indicator_damage,
            R.id.startdrive_indicator_damage,
            R.id.startdrive_indicator_driver,
            R.id.startdrive_indicator_driver,
            R.id.startdrive_indicator_driver,
            R.id.startdrive_indicator_signature,
            R.id.startdrive_indicator_signature,
            R.id.startdrive_indicator_start,
            R.id.startdrive_indicator_driver,
            R.id.startdrive_indicator_start
    };

    /**
     * The five steps in the order shown in the footer; stepIconsActive and stepIconsInactive are
     * indexed the same way and must stay in step with this array.
     */
    public static final int[] stepIndicatorIds = new int[] {
            R.id.startdrive_indicator_select,
            R.id.startdrive_indicator_damage,
            R.id.startdrive_indicator_driver,
            R.id.startdrive_indicator_signature,
            R.id.startdrive_indicator_start
    };

    public static final int[] stepIconsActive = new int[] {
            R.drawable.ic_vehicle_white,
            R.drawable.ic_damage_white,
            R.drawable.ic_driver_white,
            R.drawable.ic_sign_white,
            R.drawable.ic_steeringwheel_white
    };

    public static final int[] stepIconsInactive = new int[] {
            R.drawable.ic_vehicle_grey,
            R.drawable.ic_damage_grey,
            R.drawable.ic_driver_grey,
            R.drawable.ic_sign_grey,
            R.drawable.ic_steeringwheel_grey
    };

    /**
     * Static, so the start sound is loaded once per process by the first test drive screen and
     * reused by later ones. An id of 0 means nothing has been loaded, and startDrive checks for
     * that before playing.
     */
    public static SoundPool startSoundPool = null;
    public static int startSoundId = 0;

    public UserProfile.Dealership dealership;
    public LoaderDialog loaderDialog;

    public ApiRequest frontPhotoRequest;
    public ApiRequest backPhotoRequest;
    public HttpFetchTask frontPhotoDownload;
    public HttpFetchTask backPhotoDownload;
    public DateTimeSpinner dropoffSpinner;
    public DateTimeSpinner regoExpirySpinner;

    /**
     * Cleared when setCar accepts a car and when the user backs out of the trade plate page.
     */
    public Car pendingCar;
    /**
     * When set and the drive is a self-loan, the driver page's next button asks for confirmation
     * with the three texts below before going on.
     */
    public boolean selfLoanSwitchPending = false;
    public String selfLoanSwitchMessage;
    public String selfLoanSwitchConfirmText;
    public String selfLoanSwitchCancelText;
    /**
     * Set by the override actions of the conflict dialog; startDrive then sends overrideConflict=1
     * so the server lets the drive go ahead despite the conflict it reported.
     */
    public boolean overrideConflict;

    public AlertDialog conflictDialog;

    public Dialog tradePlateDialog;
    public TradePlateState.EnquirySubmitState tradePlateSubmitState;

    public LocationManager locationManager = null;
    public Location lastLocation = null;

    public String damageReportDescription;
    public ArrayList<ImageCacheEntry> remoteDamagePhotos;// retrieved remotely

    /**
     * Compared with carId so the saved damage report is loaded into the page only once per car and
     * edits survive going back and forth between pages.
     */
    public long lastDamageCarId = -1L;// car id for the last loaded damage report
    /**
     * Same once-per-car rule for the fuel gauge prefill on the odometer page, so a level the user
     * picked is not reset by revisiting the page.
     */
    public long lastFuelCarId = -1L;

    /**
     * Trade plate registration; sent as tradePlateReg only when non-empty and kept across
     * recreation in KEY_REG_ID.
     */
    public String regId = null;

    /**
     * Ids of consents the user ticked. isFieldEnabled matches them against consentRules, FormViews
     * uses them to show additional fields, and startDrive sends them comma-joined.
     * toggleConsentView keeps each id at most once.
     */
    public ArrayList<Integer> acceptedConsentIds = new ArrayList<>();
    /**
     * FormOption entries for consents followed by legal notices; null when the server sent
     * neither, and the flow then skips the consents page.
     */
    public ArrayList consents;
    /**
     * Null means no consent-based filtering, so isFieldEnabled falls back to the settings checks
     * alone.
     */
    public ConsentRule[] consentRules;
    public LinearLayout additionalDriverFieldsContainer;

    /**
     * Uploaded only when the licence image field is enabled and both sides are present. On state
     * save each is written to a file whose path is restored and deleted in onCreate.
     */
    public Bitmap driverLicenceFront = null;
    public Bitmap driverLicenceBack = null;
    public Driver selectedDriver; // filled when the user selects a recent customer
    public String driverAge;
    /**
     * Set to -1 when a recent customer's source is not found or the customer is cleared;
     * validateDriverStep and buildDriverFields treat both -1 and -10 as nothing chosen.
     */
    public int leadSourceId = -10;// the selected lead source's remote id. -10 means uninitialised.
    public String leadSourceText;
    public ArrayList<LeadSource> leadSources;

    public boolean insuranceWaiver;
    public boolean accompaniedDrive;
    public boolean sendTermsEmail;

    /**
     * Fuel gauge level sent as startFuelGaugeLevel; restored from state, otherwise 0 until the
     * car's last known level or the user's choice replaces it.
     */
    public int startFuelGaugeLevel;

    /**
     * The one document fetch in flight. While it is non-null and documents are enabled,
     * validateDriverStep refuses to leave the driver page.
     */
    public HttpFetchTask documentDownload;
    /**
     * Queue of document URLs that loadDriverDocuments works through one fetch at a time.
     */
    public List<String> pendingDocumentUrls;
    public String licenceType;
    public ConcurrentHashMap requestMap;

    public boolean isSelfLoan;
    public boolean fillingDriverFields = false;// when this is set, don't clear the selected customer while the driver fields are filled

    /**
     * Attached to each consent checkbox built in setupConsents; the same listener class is used
     * with argument 1 for the address lookup button in onCreate.
     */
    public AddressSearchClickListener consentClickListener = new AddressSearchClickListener(this, 0);
    public ScanCropClickListener scanCropClickListener = new ScanCropClickListener(this, 4);
    public DriverPhotoLongClickListener driverPhotoLongClickListener = new DriverPhotoLongClickListener(this);

    /**
     * Request code for the booking add/update screen opened from the conflict dialog; a RESULT_OK
     * there closes this screen.
     */
    private static final int REQUEST_CHECK_DROPOFF = 5;
    /**
     * Handled first in onActivityResult, whatever the result code, so Places errors can be shown
     * as well.
     */
    private static final int REQUEST_PLACE_AUTOCOMPLETE = 111;

    /**
     * Request codes for the front and back licence captures; onActivityResult reads the shot from
     * getTempFile and scans it for text.
     */
    public static final int RC_LICENCE_PHOTO1 = 1001;
    public static final int RC_LICENCE_PHOTO2 = 1002;


    /**
     * The intent must carry a "purpose" extra: every purpose check calls equalsIgnoreCase on it
     * directly, and a missing extra would throw a NullPointerException.
     */
    public final boolean isSelfLoanPurpose(){
        return getIntent().getStringExtra("purpose").equalsIgnoreCase("purpose_selfloan");
    }

    /**
     * Both loan purposes count, so a self-loan purpose is also a loan and takes every loan branch
     * unless a check looks at isSelfLoanPurpose or isSelfLoan.
     */
    public final boolean isLoanPurpose(){
        String purpose = getIntent().getStringExtra("purpose");
        return purpose.equalsIgnoreCase("purpose_loan_or_selfloan") || purpose.equalsIgnoreCase("purpose_selfloan");
    }

    public final boolean isTestDrivePurpose(){
        return getIntent().getStringExtra("purpose").equalsIgnoreCase("purpose_testdrive");
    }

    /**
     * screenName labels every Analytics.trackScreen call, so onCreate sets it before anything is
     * tracked.
     */
    public void updateScreenName(){
        screenName = isLoanPurpose() ? "Loan Vehicle" : "Start Test Drive";
    }

    @Override
    public final void setSelectedVehicleText(String text) {
        AppUtils.setTextViewText(this, R.id.startdrive_selected_vehicle, text);
    }

    @Override
    public final void setCar(Car car) {
        super.setCar(car);
        setSelectedVehicleText(car.toString());
        pendingCar = null;
    }

    @Override
    public final void onPageShown(int pageId, View page) {
        refreshPage(page);
    }

    /**
     * Finds the page's index in pageContainerIds, shows only that page's button bar, repaints the
     * step icons up to the page's step, hides the self-loan toggle, then applies page-specific
     * updates. A page id that is not in the list is logged and leaves the footer as it was.
     */
    public void refreshPage(View page) {
        final int id = page.getId();

        // Must equal pageContainerIds.length (15); the arrays are indexed by thisPageIndex without
        // further checks.
        final int pageDepth = 15;

        // find the pageContainerIds index of this page
        int thisPageIndex = -1;
        for (int pageIndex = 0; pageIndex < pageDepth; pageIndex++) {
            if (pageContainerIds[pageIndex] == id) {
                thisPageIndex = pageIndex;
                break;
            }
        }

        if (thisPageIndex < 0) {
            DebugLog.logWarningFormat(TAG, "page %d not found in our pre-defined list", id);
            return;
        }

        // All bars are stacked in one container, so each is hidden first and the chosen one is
        // brought to the front and shown; otherwise a bar from an earlier page could stay visible
        // or cover it.
        final ViewGroup buttonBar = (ViewGroup) findViewById(R.id.startdrive_button_bar);
        for (int i = 0; i < buttonBar.getChildCount(); i++) {
            buttonBar.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        View buttonPad = buttonBar.findViewById(pageButtonBarIds[thisPageIndex]);
        buttonPad.bringToFront();
        buttonPad.setVisibility(View.VISIBLE);

        final ViewGroup indicatorBar = (ViewGroup) findViewById(R.id.startdrive_indicator);
        final int numStages = stepIndicatorIds.length;
        // activeStep starts true and turns false right after the step matching this page is
        // painted, so earlier steps and the current one are white and later ones grey. A missing
        // icon view also skips the match check below.
        boolean activeStep = true;
        for (int stepIndex = 0; stepIndex < numStages; stepIndex++) {
            ImageView iconView = (ImageView) indicatorBar.findViewById(stepIndicatorIds[stepIndex]);
            if (iconView == null) {
                DebugLog.logWarningFormat(TAG, "icon view %d not found", stepIndicatorIds[stepIndex]);
                continue;
            }

            if (activeStep) {
                iconView.setImageDrawable(AppUtils.getDrawable(stepIconsActive[stepIndex]));
            } else {
                iconView.setImageDrawable(AppUtils.getDrawable(stepIconsInactive[stepIndex]));
            }

            // the pageIndicatorIds use the 'active' step icon id
            if (pageIndicatorIds[thisPageIndex] == stepIndicatorIds[stepIndex]) {
                activeStep = false;
            }
        }

        // hide the RHS button, show it when needed
        findViewById(R.id.actionbar_righticon).setVisibility(View.INVISIBLE);

        // updateDriverFieldVisibility runs for the driver page and shows the self-loan toggle
        // there again when it applies.
        switch(id){
            case R.id.carloan_start_container:
                AppUtils.setTextViewRes(this, R.id.carloan_start_content,
                        isSelfLoan ? R.string.carloan_start_content_self_loan : R.string.carloan_start_content_normal_loan
                );
                break;

            case R.id.driver_container:
                updateDriverFieldVisibility();
                break;

            // Prefill the odometer with the car's last reading cut to a whole number (12345.7
            // becomes "12345") and the location with its last known place, whenever either is
            // known.
            case R.id.odometer_container: {
                // fill previous odo value
                if(car != null && car.odometerKm > 0.0F){
                    ((EditText)findViewById(R.id.odometer_start)).setText(String.valueOf((long)car.odometerKm));
                }

                EditText locationField = (EditText)findViewById(R.id.etLocation);
                if(car != null && car.lastKnownLocation != null && car.lastKnownLocation != ""){
                    locationField.setText(car.lastKnownLocation);
                }

                // The fuel gauge takes the car's last level once per car. Levels 0 to 8 are kept
                // and anything else becomes 0, so a stored 9 shows an empty gauge and a stored -1
                // leaves the current gauge alone.
                if(lastFuelCarId != carId){
                    if(car != null && car.lastKnownFuelLevel > -1) {

                        int maxGaugeLevel = 8;
                        int level = car.lastKnownFuelLevel;

                        boolean isValid = (level >= 0) && (level <= maxGaugeLevel);

                        startFuelGaugeLevel = isValid ? level : 0;
                        setFuelGaugeImage(startFuelGaugeLevel, R.id.fuel_gauge_btn);
                    }
                    lastFuelCarId = carId;
                }
                break;
            }

            // The customer vehicle damage question appears only for loans whose settings require a
            // customer damage report; the next button's check for an unanswered customer choice
            // uses the same condition.
            case R.id.startdrive_damage_container:
                AppUtils.hideKeyboard(this);

                // for car loans - show the customer vehicle damage question
                if (isLoanPurpose() && driveSettings.customerVehicleDamageReportRequired) {
                    findViewById(R.id.startdrive_customer_vehicle_damage_text).setVisibility(View.VISIBLE);
                    findViewById(R.id.llCustomerVehicleDamageButtons).setVisibility(View.VISIBLE);

                } else {
                    findViewById(R.id.startdrive_customer_vehicle_damage_text).setVisibility(View.GONE);
                    findViewById(R.id.llCustomerVehicleDamageButtons).setVisibility(View.GONE);
                }

                // if the car has a saved remote damage report, 'toggle' our dealership damage button to show damage report fields automatically
                if(!TextUtils.isEmpty(damageReportDescription) || (remoteDamagePhotos != null && remoteDamagePhotos.size() > 0)){
                    findViewById(R.id.tvDealershipVehicleDamageYes).performClick();
                }
                break;

            // INVISIBLE rather than GONE keeps both sections' space, so the layout does not shift
            // when only one of them is used.
            case R.id.startdrive_damagereport_container:
                if(driveSettings.customerVehicleDamageReportRequired && customerDamageChoice == 1){
                    findViewById(R.id.rlDamageReportCustomerSection).setVisibility(View.VISIBLE);

                }else{
                    findViewById(R.id.rlDamageReportCustomerSection).setVisibility(View.INVISIBLE);
                }

                findViewById(R.id.rlDamageReportDealershipSection).setVisibility(
                        dealershipDamageChoice == 1 ? View.VISIBLE : View.INVISIBLE
                );
                break;

            // With an enabled, filled driver email the terms page offers a checkbox to send the
            // terms to it; otherwise it shows a separate email field. isEmailTermsVisible and
            // buildDriverFields read these visibilities to decide where the email goes and whether
            // sendTCEmail is 1.
            case R.id.startdrive_terms_container: {
                final View checkboxEmailTerms = findViewById(R.id.checkbox_email_terms_permission);
                final View textFieldEmailTarget = findViewById(R.id.text_field_email_terms_target);

                boolean isEmailValid = isFieldEnabled(ConsentRule.FieldKind.driverEmail)
                                        && !TextUtils.isEmpty(AppUtils.getTextViewText(this, R.id.driver_field_text_email));

                if(!isEmailValid){
                    checkboxEmailTerms.setVisibility(View.GONE);
                    textFieldEmailTarget.setVisibility(View.VISIBLE);

                }else{
                    checkboxEmailTerms.setVisibility(View.VISIBLE);
                    textFieldEmailTarget.setVisibility(View.GONE);
                }

                break;
            }

            // Reopens the trade plate dialog if one exists and re-arms submission, so coming back
            // to this page lets the user submit again.
            case R.id.trade_plate_container:
                if(tradePlateDialog != null){
                    tradePlateDialog.show();
                }
                tradePlateSubmitState.submitting = false;
                break;

            // Re-arms vehicle selection on each return to this page.
            case R.id.vehicle_select_container:
                selectionLock.submitting = false;
                break;

            default:
                break;
        }
    }

    /**
     * Asks requirementsFor with the purpose booleans taken from the intent, for the dealership
     * already loaded in onOptionsLoaded.
     */
    public CaptureRequirements resolveStartOptions(UserProfile.Dealership dealership){
        return requirementsFor(dealership, isTestDrivePurpose(), isLoanPurpose());
    }

    /**
     * setContentView comes before super.onCreate, so the layout's views, including the dropoff
     * spinner, already exist while the base class sets up.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        updateScreenName();
        setContentView(R.layout.activity_startdrive);
        dropoffSpinner = (DateTimeSpinner) findViewById(R.id.startdrive_dropoff);

        super.onCreate(savedInstanceState);
        Analytics.trackScreen(screenName, (car != null) ? "Vehicle was preselected" : "Vehicle was not preselected");

        String extId = null;
        String placeId;

        // Restores the flow after recreation. Fallbacks for missing keys: lead source id -1, terms
        // email and accompanied drive true, fuel level 0, no licence photos.
        if (savedInstanceState != null) {
            regId = savedInstanceState.getString("KEY_REG_ID", null);
            acceptedConsentIds = savedInstanceState.getIntegerArrayList("KEY_ACCEPTED_CONSENTS");

            if(acceptedConsentIds == null){
                acceptedConsentIds = new ArrayList<Integer>();
            }
            isSelfLoan = savedInstanceState.getBoolean("KEY_IS_SELF_LOAN", false);
            driverAge = savedInstanceState.getString("KEY_DRIVER_AGE", null);
            leadSourceId = savedInstanceState.getInt("KEY_LEAD_SOURCE_ID", -1);
            leadSourceText = savedInstanceState.getString("KEY_LEAD_SOURCE_TEXT", null);

            // Each saved licence photo file is read back and then deleted, so it serves one
            // restore only; a failed delete is recorded and ignored.
            String licenceFrontPath = savedInstanceState.getString("KEY_LICENCE_FRONT", null);
            driverLicenceFront = null;
            if(licenceFrontPath != null && licenceFrontPath != ""){
                driverLicenceFront = PhotoStateStore.loadBitmap(this, licenceFrontPath);
                File file = new File(licenceFrontPath);
                try {
                    file.delete();
                } catch (Exception e) {
                    NewRelic.recordHandledException(e);
                }
            }

            String licenceBackPath = savedInstanceState.getString("KEY_LICENCE_BACK", null);
            driverLicenceBack = null;
            if(licenceBackPath != null && licenceBackPath != ""){
                driverLicenceBack = PhotoStateStore.loadBitmap(this, licenceBackPath);
                File file = new File(licenceBackPath);
                try {
                    file.delete();
                } catch (Exception e) {
                    NewRelic.recordHandledException(e);
                }
            }

            insuranceWaiver = savedInstanceState.getBoolean("KEY_INSURANCE_WAIVER", false);
            sendTermsEmail = savedInstanceState.getBoolean("KEY_SEND_TERMS_AND_COND_EMAIL", true);
            accompaniedDrive = savedInstanceState.getBoolean("KEY_ACCOMPANY_DRIVE", true);
            startFuelGaugeLevel = savedInstanceState.getInt("start_fuelgauge", 0);

            //Retrieve id to be filled later to the recent customer auto complete TextView.
            extId = savedInstanceState.getString("KEY_EXT_ID");

            //Retrieve place id to be filled later to text address field
            placeId = savedInstanceState.getString("KEY_PLACE_ID");
        }else{
            sendTermsEmail = true;
            startFuelGaugeLevel = 0;
            placeId = null;
        }

        // firstLoad is true only on a fresh start; onOptionsLoaded then takes the accompanied
        // default from the dealership instead of the restored value, and StartDriveResponseHandler
        // receives the same flag.
        onOptionsLoaded(savedInstanceState == null);

        findViewById(R.id.driver_photo_front).setOnLongClickListener(driverPhotoLongClickListener);
        findViewById(R.id.driver_photo_back).setOnLongClickListener(driverPhotoLongClickListener);

        // The saved customer and place ids go back onto the views as tags after onOptionsLoaded
        // has built the fields; startDrive, buildDriverFields and onSaveInstanceState read them
        // from the tags.
        if(!TextUtils.isEmpty(extId)){
            AutoCompleteTextView customerFieldAutoComplete = (AutoCompleteTextView) findViewById(R.id.driver_field_text_recent_customer);
            if(customerFieldAutoComplete != null){
                customerFieldAutoComplete.setTag(extId);
            }
        }

        if(!TextUtils.isEmpty(placeId)){
            TextView addressField = (TextView) findViewById(R.id.driver_field_text_address);
            if(addressField != null){
                addressField.setTag(placeId);
            }
        }

        //Initialise the places code only when the address buttons are in place.
        if(findViewById(R.id.btn_address_lookup) != null
                && findViewById(R.id.btn_address_manual_entry) != null){

            initPlaces();

            findViewById(R.id.btn_address_lookup).setOnClickListener(new AddressSearchClickListener(this, 1));

            // Any touch selects manual entry and reveals the address fields. Returning true
            // consumes the event, so the button gets no click, and nothing here ever clears the
            // selection.
            findViewById(R.id.btn_address_manual_entry).setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public final boolean onTouch(View view, MotionEvent motionEvent) {
                            findViewById(R.id.btn_address_manual_entry).setSelected(true);

                            updateDriverFieldVisibility();

                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Closes the conflict dialog and leaves the flow on its current page; the host check skips the
     * dismiss once the activity reference is gone.
     */
    public final class DismissConflictAction extends ActionTask {

        public DismissConflictAction(){
            super(ActivityStartDrive.this);
        }

        @Override
        public final void execute() {
            if(activity != null){
                Dialog conflict = (Dialog) dialog;
                if(conflict != null) {
                    conflict.dismiss();
                }
            }
        }
    }

    /**
     * Conflict dialog "change vehicle" choice: returns to vehicle selection, then closes the
     * dialog.
     */
    public final class ClearVehicleSelectionAction extends ActionTask {

        public ClearVehicleSelectionAction(){
            super(ActivityStartDrive.this);
        }

        @Override
        public final void execute() {
            Activity host = (Activity) activity;
            if(host != null){
                ((ActivityStartDrive) host).showPage(R.id.vehicle_select_container, false);

                Dialog conflict = (Dialog) dialog;
                if(conflict != null) {
                    conflict.dismiss();
                }
            }
        }
    }

    public final class OverrideAndDismissAction extends ActionTask {

        public OverrideAndDismissAction(){
            super(ActivityStartDrive.this);
        }

        /**
         * Marks the conflict as overridden without starting the drive, and goes on to the damage
         * page. The flag is sent as overrideConflict on the next startDrive.
         */
        @Override
        public final void execute() {
            ((ActivityStartDrive) activity).overrideConflict = true;

            Dialog conflict = (Dialog) dialog;
            if(conflict != null) {
                conflict.dismiss();
            }
            showPage(R.id.startdrive_damage_container, false);
        }
    }

    /**
     * setTimeRange must be called before execute; without booking dates execute does nothing and
     * the dialog stays open.
     */
    public final class OpenBookingAction extends ActionTask implements ActionCallback {

        public TimeRange bookingDates;

        @Override
        public final void setTimeRange(TimeRange timeRange){
            bookingDates = timeRange;
        }

        public OpenBookingAction(){
            super(ActivityStartDrive.this);
        }

        @Override
        public final void execute() {
            Activity host = (Activity) activity;
            if(host == null || bookingDates == null){
                return;
            }

            ActivityStartDrive activityStartDrive = (ActivityStartDrive) host;

            // An existing drive (driveId above 0) opens the booking update screen and a new one
            // the add screen, each with a calendar purpose matching test drive or loan. Ids of 0
            // or less are sent as 0. A RESULT_OK from that screen closes this one through
            // REQUEST_CHECK_DROPOFF.
            boolean isUpdateExistingDrive = activityStartDrive.driveId > 0L;
            String bookingPurpose = activityStartDrive.isTestDrivePurpose() ? "purpose_testcal" : "purpose_loancal";

            UserProfile.Dealership bookingDealership = activityStartDrive.dealership;
            long driveIdToUpdate = activityStartDrive.driveId;
            Bundle driveEditorBundle = DriveBundles.buildDriveBundle(
                                        isUpdateExistingDrive,
                                        bookingPurpose,
                                        bookingDealership.id,
                                        bookingDealership.name,
                                        bookingDates.startTime,
                                        bookingDates.endTime,
                                        activityStartDrive.carId,
                                        driveIdToUpdate > 0L ? driveIdToUpdate : 0L
                        );

            AppUtils.startActivityForResultWithTransition(activityStartDrive, isUpdateExistingDrive ? ActivityBookingUpdate.class : ActivityBookingAdd.class, driveEditorBundle, REQUEST_CHECK_DROPOFF);

            Dialog conflict = (Dialog) dialog;
            if(conflict != null) {
                conflict.dismiss();
            }
        }

    }

    /**
     * Closes the dialog and goes back to the damage question page; when there is no dialog nothing
     * happens, including the page change.
     */
    public final class DamageReportCancelAction extends ActionTask {
        public DamageReportCancelAction(ActivityStartDrive activity) {
            super(activity);
        }

        @Override
        public final void execute() {
            if(activity != null){
                Dialog conflict = (Dialog) dialog;
                if(conflict != null) {
                    conflict.dismiss();
                    showPage(R.id.startdrive_damage_container, false);
                }
            }
        }
    }

    /**
     * Picks the button labels from the response. The dismiss label becomes the override label when
     * a self-loan switch is allowed, and a single conflict the server says can continue shows
     * "continue" instead; for example conflictCount 1 with canContinue true always shows continue.
     * The item listener for opening a booking is set only when self-loans are allowed and the
     * drive cannot continue. The casts require a ClearVehicleSelectionAction and an
     * OpenBookingAction.
     */
    public final void showConflictDialog(ApiResponse response, ActionTask clearVehicleSelectionAction, ActionTask dismissAction, ActionCallback openBookingAction){

        int dismissButtonLabelId = isSelfLoanSwitchAllowed(response)
                ? R.string.drive_dialog_conflict_override_button
                : R.string.drive_dialog_conflict_dismiss_button;

        int negativeButtonLabelId = dismissButtonLabelId;
        if(response.conflictCount == 1 && response.canContinue){
            negativeButtonLabelId = R.string.drive_dialog_conflict_continue_button;
        }

        conflictDialog = DialogHelper.buildConflictDialog(this,
                response,
                getResources().getString(R.string.drive_dialog_conflict_change_vehicle_button),
                new ProfileDialogClickListener(dismissAction, (ClearVehicleSelectionAction)clearVehicleSelectionAction),
                getResources().getString(negativeButtonLabelId),
                new DialogConfirmClickListener(dismissAction),
                (isSelfLoanAllowed() && !response.canContinue) ? new StartDriveItemClickListener(this, (OpenBookingAction)openBookingAction) : null).show();
    }

    /**
     * Self-loans depend on dealership feature flag 1; with no dealership loaded this is false.
     */
    public final boolean isSelfLoanAllowed(){
        return dealership != null && dealership.getFeatureSettings().hasFlag(1);
    }

    /**
     * Only an accompanied test drive starts tracking. If no tracker is active, a new one is
     * created and its ids, location consent, start time and distance are written to the TEST_DRIVE
     * preferences with commit, so they are on disk before the progress screen opens. Unaccompanied
     * test drives and loans just close this screen. App listeners receive the drive type either
     * way.
     */
    public final void onDriveCreated(int driveType, long driveId) {

        if(isTestDrivePurpose() && isViewChecked(R.id.startdrive_accompanied)){
            long dealershipId = this.dealershipId;
            boolean canCollectLocations = isFieldEnabled(ConsentRule.FieldKind.driveLocations);

            if (!DriveTracker.isActive()) {
                DriveTracker.instance = new DriveTracker(driveId, dealershipId, canCollectLocations, new Date().getTime(), 0.0F, null, null);
                SharedPreferences.Editor prefs = App.getPreferences("TEST_DRIVE").edit();
                prefs.putLong("driveId", driveId);
                prefs.putLong("dealershipId", dealershipId);
                prefs.putBoolean("collectLocations", canCollectLocations);
                prefs.putLong("startTime", DriveTracker.instance.startTime);
                prefs.putFloat("distanceTravelled", DriveTracker.instance.distanceTravelled);
                prefs.commit();

                AlarmManager alarmManager = (AlarmManager) App.instance.getSystemService(Context.ALARM_SERVICE);

                // The wake-up alarm fires 4,500,000 ms (75 minutes) after now. From API 31 it is
                // set only when exact alarms are allowed, otherwise no alarm is set.
                if (Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 4500000L, DriveTracker.alarmIntent());
                }
            }

            AppUtils.navigateTo(this, ActivityTestDriveProgress.class);

        }else{
            finish();
        }

        for (App.AppListener listener : (ArrayList<App.AppListener>) App.instance.listeners) {
            listener.onEventCode(driveType);
        }

        Analytics.trackScreen(screenName, "Completed");
    }

    /**
     * Confirming the override sets the flag and resubmits right away; startDrive reads
     * overrideConflict when building the request, so the flag must be set before the call.
     */
    public final class ConfirmOverrideAction extends ActionTask {

        public ConfirmOverrideAction(ActivityStartDrive activity){
            super(activity);
        }

        @Override
        public final void execute() {
            ((ActivityStartDrive) activity).overrideConflict = true;
            startDrive();

            Dialog conflict = (Dialog) dialog;
            if(conflict != null) {
                conflict.dismiss();
            }
        }
    }

    /**
     * Builds the whole flow once the dealership is known: loads settings, wires buttons,
     * validators and toggles, shows only the capture fields the settings require, prepares the
     * dropoff and rego expiry pickers, sends the trade plate and can-proceed requests, and finally
     * picks the first page.
     */
    public void onOptionsLoaded(boolean firstLoad){

        // Only one test drive may run at a time: with a tracker active, the user sees an error
        // whose OK closes the screen, and none of the setup below runs.
        if (isTestDrivePurpose() && DriveTracker.isActive()) {
            AppUtils.createOkDialogWithListener(this, "Error starting a test drive", "There is already a test drive in progress. Please complete the current test drive before conducting another one.", new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    finish();
                }}).show();
            return;
        }

        // driveSettings is set before any field setup below, and isFieldEnabled and the setup
        // helpers read it.
        dealership = UserProfile.loadLoggedInUser().findDealership(dealershipId);
        driveSettings = resolveStartOptions(dealership);

        // Camera mode 1 selects the document scanner for photos.
        useDocumentScanner = (dealership.cameraMode == 1);
        if(firstLoad){
            // Only a fresh start takes the default from bit 0 of the dealership's accompaniment
            // mode; mode 3 gives accompanied, mode 2 unaccompanied. After recreation the restored
            // choice is kept.
            accompaniedDrive = (dealership.driveAccompanimentMode & 1) == 1;
        }
        // fillDriverFields looks up a recent customer's lead source in this list, so it starts
        // empty here.
        leadSources = new ArrayList<LeadSource>();

        // Register as a signature listener once; onDestroy removes it again.
        if(!ActivitySignature.listeners.contains(this)) ActivitySignature.listeners.add(this);

        final View actionbarMenuButton = findViewById(R.id.actionbar_lefticon);
        actionbarMenuButton.setOnClickListener(this);

        final View actionbarRhsButton = findViewById(R.id.actionbar_righticon);
        actionbarRhsButton.setOnClickListener(this);

        TextView screenTitle = (TextView)findViewById(R.id.actionbar_title);
        if(screenTitle != null) screenTitle.setText("");

        // Positions the page flipper around the footer once the first layout pass gives real
        // heights.
        installFootbarLayoutListener();

        ViewGroup rootView = (ViewGroup)AppUtils.getContentView(this);
        // Every Button in the tree, including the next buttons of each page, goes to onClick;
        // buttons given their own listeners later replace this one.
        bindButtonClicks(rootView);

        // Set up the Car Select container
        setupVehicleList(
                false,
                false,
                isLoanPurpose(),
                R.id.startdrive_vehicle_check
                );

        if(car != null){
            setSelectedVehicleText(car.toString());
        }

        setupAddVehicleFields();
        findViewById(R.id.startdrive_selected_vehicle).setOnClickListener(new VehicleSelectClickListener(this));
        findViewById(R.id.vehicle_select_add_button).setEnabled(!dealership.disableCarManagement);

        // The trade plate list is emptied before the query, so an earlier result never shows while
        // the new one loads.
        dateRecords = new ArrayList<>();
        tradePlateSubmitState = new TradePlateState.EnquirySubmitState();

        ListView tradePlateList = (ListView)findViewById(R.id.plate_list);

        tradePlateList.setAdapter(null);

        UserProfile profile = UserProfile.loadLoggedInUser();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("idDealership", dealershipId);
        String baseUrl = ApiEnvironments.getBaseUrl();
        ApiRequest apiRequest = new ApiRequest("queryTradePlatesWithExpiry", baseUrl, params, profile, dealershipId);
        startRequest(apiRequest, new TradePlatesCallback(this, this, tradePlateList));

        setupDamageToggles();
        setupPhotoButtons();
        setupDriverFields();

        // check waiver 'toggle'
        boolean isWaiverChecked = insuranceWaiver;
        final View insuranceWaiverToggle = findViewById(R.id.enable_insurance_waiver);
        insuranceWaiverToggle.setOnClickListener(toggleClickListener);
        toggleOption(insuranceWaiverToggle, isWaiverChecked);

        // check terms-and-conditions 'checkbox'
        boolean termsAndConditionsChecked = sendTermsEmail;
        View termsAndConditionsCheckbox = findViewById(R.id.checkbox_email_terms_permission);
        termsAndConditionsCheckbox.setOnClickListener(toggleClickListener);
        toggleOption(termsAndConditionsCheckbox, termsAndConditionsChecked);
        FormValidator.attachEmailValidator(findViewById(R.id.text_field_email_terms_target), true);

        driverDocumentsLayout = (LinearLayout) findViewById(R.id.llAdditionalVehicleFieldsContainer);
        // This screen records only start values, so the end odometer, end fuel gauge and end
        // header are hidden and each start field appears only when the capture requirements ask
        // for it.
        CaptureRequirements captureRequirements = getCaptureRequirements();

        final int hide = View.GONE;
        final int show = View.VISIBLE;

        // odometer
        findViewById(R.id.odometer_end_label).setVisibility(hide);
        findViewById(R.id.odometer_end).setVisibility(hide);

        TextView odometerStartLabel = (TextView)findViewById(R.id.odometer_start_label);
        EditText odometerStart = (EditText)findViewById(R.id.odometer_start);

        if(captureRequirements.odometerRequired){
            odometerStartLabel.setVisibility(show);
            odometerStart.setVisibility(show);
            odometerStart.setEnabled(true);
            // The label names km or miles after the user's unit preference; startDrive converts a
            // miles reading to km before sending it.
            AppUtils.setTextViewRes(this, R.id.odometer_start_label, UnitsPreference.isMetricUnits() ? R.string.odometer_enter_current_reading_km : R.string.odometer_enter_current_reading_miles);

            odometerStart.setOnEditorActionListener(new StartDriveEditorActionListener(this));

        }else{
            odometerStartLabel.setVisibility(hide);
            odometerStart.setVisibility(hide);
        }

        //fuel gauge
        findViewById(R.id.fuel_gauge_start_label).setVisibility(hide);
        findViewById(R.id.fuel_gauge_start_btn).setVisibility(hide);

        TextView fuelGaugeLabel = (TextView)findViewById(R.id.fuel_gauge_label);
        ImageButton fuelGaugeBtn = (ImageButton)findViewById(R.id.fuel_gauge_btn);
        TextView fuelGaugeTapLabel = (TextView)findViewById(R.id.fuel_tap_label);

        if(captureRequirements.fuelRequired){
            fuelGaugeLabel.setVisibility(show);
            fuelGaugeBtn.setVisibility(show);
            fuelGaugeTapLabel.setVisibility(show);
            // The gauge shows the current level, and the dealership's fuel gauge entry mode is
            // passed to the click listener.
            setFuelGaugeImage(startFuelGaugeLevel, R.id.fuel_gauge_btn);
            int level = UserProfile.loadLoggedInUser().findDealership(dealershipId).fuelGaugeLevelEntryMode;
            fuelGaugeBtn.setOnClickListener(new FuelGaugeClickListener(this, level, 1));

        }else{
            fuelGaugeLabel.setVisibility(hide);
            fuelGaugeBtn.setVisibility(hide);
            fuelGaugeTapLabel.setVisibility(hide);
        }

        TextView locationLabel = (TextView)findViewById(R.id.tvLocation);
        EditText location = (EditText)findViewById(R.id.etLocation);
        if (captureRequirements.returnLocationRequired) {
            locationLabel.setVisibility(show);
            location.setVisibility(show);
            // The location is shown but not editable; refreshPage fills it from the car's last
            // known location.
            location.setEnabled(false);
        } else {
            locationLabel.setVisibility(hide);
            location.setVisibility(hide);
        }

        // container headers
        findViewById(R.id.tvStartHeader).setVisibility(hide);
        findViewById(R.id.llEndHeader).setVisibility(hide);

        ActivitySignature.loadDealershipLogo(dealershipId);

        // The accompanied pair are views whose checked state lives in a Boolean tag set by
        // toggleOption; isViewChecked reads it back for startDrive and state saving.
        View rb1 = findViewById(R.id.startdrive_accompanied),
                rb2 = findViewById(R.id.startdrive_unaccompanied);

        rb1.setOnClickListener(this);
        rb2.setOnClickListener(this);

        toggleOption(rb1, accompaniedDrive);
        toggleOption(rb2, !accompaniedDrive);

        findViewById(R.id.layout_driver_return_time).setVisibility(show);

        if (dropoffSpinner != null) {
            DateTimeSpinner dropoff = dropoffSpinner;
            // The dropoff ends at the booking's end when starting from a booking, or defaults to
            // one hour from now for a test drive; a loan without a booking keeps the picker's own
            // default. Dates before today cannot be picked.
            dropoff.setPickerMode(3);
            dropoff.minDateIsToday = true;

            if(carLoader != null){
                dropoffSpinner.setDate(carLoader.getEndTime());
            }else if(isTestDrivePurpose()){
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, 60);
                dropoffSpinner.setCalendar(calendar, true);
            }
        }

        DateTimeSpinner regoExpiry = (DateTimeSpinner)findViewById(R.id.add_vehicle_item_field_regoExpiry);
        regoExpirySpinner = regoExpiry;
        if(regoExpiry != null){
            regoExpiry.setPickerMode(1);
            regoExpiry.minDateIsToday = true;
        }

        // preload audio
        if(isTestDrivePurpose() && startSoundPool == null){
            startSoundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .build();
            startSoundId = startSoundPool.load(App.instance, R.raw.sound_effect_start_test_drive, 1);
        }

        // The permission request is keyed to the start page's id; onPermissionGranted and
        // onPermissionDenied act only for that id.
        requestPermissionIfNeeded(R.id.startdrive_start_container, Manifest.permission.ACCESS_FINE_LOCATION);

        // check with the server if a drive can proceed
        HashMap<String, Object> params1 = new HashMap<String, Object>();
        // The server check sends type 1 for test drives and 2 for any loan; an existing drive adds
        // its id and a count of 1.
        params1.put("driveType", !isLoanPurpose() ? 1 : 2);
        if (driveId > 0L) {
            params1.put("idDrive", driveId);
            params1.put("numDrives", 1);
        }
        String baseUrl1 = ApiEnvironments.getBaseUrl();
        UserProfile profile1 = UserProfile.loadLoggedInUser();
        ApiRequest apiRequest1 = new ApiRequest("canProceedWithCreateDrive", baseUrl1, params1, profile1, dealershipId);
        startRequest(apiRequest1, new StartDriveResponseHandler(this, firstLoad));

        // First page: forced trade plate; for an existing drive, trade plate when the car has no
        // rego and vehicle check otherwise; a new drive goes to whatever page returnToPreviousPage
        // picks.
        if (forceTradePlate) {
            showPage(R.id.trade_plate_container, false);
        } else if (driveId > 0L) {
            if (!hasCarRego) {
                showPage(R.id.trade_plate_container, false);
            } else {
                showPage(R.id.startdrive_vehicle_check, false);
            }
        } else {
            returnToPreviousPage();
        }
    }

    /**
     * A self-loan switch needs all three: the server allowing an override, a loan purpose and
     * dealership feature flag 1.
     */
    public final boolean isSelfLoanSwitchAllowed(ApiResponse apiResponse){
        return apiResponse.canOverride && isLoanPurpose() && isSelfLoanAllowed();
    }

    /**
     * Reads the Boolean tag that toggleOption stores; a missing view or tag counts as unchecked,
     * and any other tag type would fail the cast.
     */
    public final boolean isViewChecked(int id) {
        View v = findViewById(id);
        return (v != null && v.getTag() != null) ? (Boolean) v.getTag() : false;
    }

    /**
     * Places results are handled whatever the result code so errors can be shown; every other
     * request is ignored unless it returned RESULT_OK.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // handle the return from the Places activity
        if (requestCode == REQUEST_PLACE_AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {

                try {
                    fillAddressFromPlace(Autocomplete.getPlaceFromIntent(data));
                } catch (Exception e) {
                    e.printStackTrace();
                    NewRelic.recordHandledException(e);
                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);

                Toast.makeText(this, new StringBuilder("Error: ").append(status.getStatusMessage()).toString(), Toast.LENGTH_LONG).show();

                if(status.getStatusMessage() != null) {
                    Log.i(TAG, status.getStatusMessage());
                }else{
                    Log.i(TAG, "AutocompleteActivity.RESULT_ERROR");
                }
            }

            return;
        }

        if(resultCode != RESULT_OK){
            return;
        }

        // The booking screen was opened from the conflict dialog, and finishing it successfully
        // ends this flow.
        if (requestCode == REQUEST_CHECK_DROPOFF) {
            finish();

        }else if(requestCode == R.layout.activity_view_startdrive_starthint){
            startDrive();

        } else if (requestCode == RC_LICENCE_PHOTO1) {
            Bitmap bmp = AppUtils.loadOrientedBitmap(getTempFile());
            setDriverPhoto(R.id.driver_photo_front, bmp, true);

        } else if (requestCode == RC_LICENCE_PHOTO2) {
            Bitmap bmp = AppUtils.loadOrientedBitmap(getTempFile());
            setDriverPhoto(R.id.driver_photo_back, bmp, true);
        }
    }

    /**
     * Clears all eight address fields, then fills each from the first address component whose type
     * list contains a known type. Mapping: subpremise to unit, street_number, route to street
     * name, locality to suburb, administrative_area_level_2 to city, level 1 to state, country and
     * postal_code. For example a component typed ["locality", "political"] fills the suburb.
     * Components with no known type are ignored. The full address becomes the address text and the
     * place id its tag, which buildDriverFields sends as placeId. Any failure is logged and
     * recorded.
     */
    public final void fillAddressFromPlace(Place place) {

        if (place == null) {
            return;
        }

        try {
            Log.i(TAG, "Place: " + place.getName() + ", " + place.getId() + ", " + place.getAddress());

            TextView[] addressFields = new TextView[8];
            addressFields[0] = (EditText) findViewById(R.id.driver_field_text_unit);
            addressFields[1] = (EditText) findViewById(R.id.driver_field_text_streetNumber);
            addressFields[2] = (EditText) findViewById(R.id.driver_field_text_streetName);
            addressFields[3] = (EditText) findViewById(R.id.driver_field_text_suburb);
            addressFields[4] = (EditText) findViewById(R.id.driver_field_text_city);
            addressFields[5] = (EditText) findViewById(R.id.driver_field_text_state);
            addressFields[6] = (EditText) findViewById(R.id.driver_field_text_country);
            addressFields[7] = (EditText) findViewById(R.id.driver_field_text_postcode);
            //Clear all address fields
            for (TextView field : addressFields) {
                field.setText("");
            }

            List<AddressComponent> components = place.getAddressComponents().asList();
            for (int i = 0; i < components.size(); i++) {
                boolean found = false;
                AddressComponent component = components.get(i);
                int j = 0;
                // Stops at the first matching type so a component fills one field at most.
                while (j < component.getTypes().size() && !found) {
                    String type = component.getTypes().get(j);
                    if (type != null) {
                        switch (type) {
                            case "subpremise":
                                //unit number
                                addressFields[0].setText(components.get(i).getName());
                                found = true;
                                break;
                            case "street_number":
                                addressFields[1].setText(components.get(i).getName());
                                found = true;
                                break;
                            case "route":
                                //street name
                                addressFields[2].setText(components.get(i).getName());
                                found = true;
                                break;
                            case "locality":
                                addressFields[3].setText(components.get(i).getName());
                                found = true;
                                break;
                            case "administrative_area_level_2":
                                addressFields[4].setText(components.get(i).getName());
                                found = true;
                                break;
                            case "administrative_area_level_1":
                                addressFields[5].setText(components.get(i).getName());
                                found = true;
                                break;
                            case "country":
                                addressFields[6].setText(components.get(i).getName());
                                found = true;
                                break;
                            case "postal_code":
                                addressFields[7].setText(components.get(i).getName());
                                found = true;
                                break;
                            default:
                                break;
                        }
                    }
                    j++;

                }
            }
            //Store the placeId on the address field, this value will be used to submit the placeId to the backend.
            TextView addressField = (TextView)findViewById(R.id.driver_field_text_address);
            addressField.setText(place.getAddress());
            addressField.setTag(place.getId());

        } catch (Exception e) {
            e.printStackTrace();
            NewRelic.recordHandledException(e);
        }
    }

    /**
     * Takes values recognised from a licence photo. When a place was found, its address replaces
     * the "text" of the map's address entry; without one the address entry is dropped. If nothing
     * is left no dialog appears, otherwise the user confirms the values through a results dialog.
     */
    public final void updateAddressFields(Map map, Place place) {
        if (map == null || map.isEmpty()) {
            return;
        }

        if (place != null) {
            Map address = (Map) map.get("address");
            if (address != null && !address.isEmpty()) {
                address.put("text", place.getAddress());
                map.put("address", address);
            }
        } else {
            map.remove("address");
        }

        if (map.isEmpty()) {
            return;
        }

        TextRecognitionUtil.displayResultsDialog(this, map, new DialogClickHandler(this, map, place, 1));
    }

    /**
     * Unregisters the signature listener, stops any document download and stops location updates,
     * so no callback reaches this activity after it is destroyed.
     */
    @Override
    public final void onDestroy() {

        super.onDestroy();
        ActivitySignature.listeners.remove(this);

        if (documentDownload != null) {
            documentDownload.cancel();
            documentDownload = null;
        }

        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    /**
     * Keeps the newest fix; startDrive sends its coordinates and the start button checks its
     * accuracy.
     */
    @Override
    public final void onLocationChanged(Location location) {

        lastLocation = location;

        if (location.getAccuracy() > 0.0) {
            location.getAccuracy();
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public final void onProviderEnabled(String provider) {

    }

    @Override
    public final void onProviderDisabled(String provider) {

    }

    /**
     * Saves the age and lead source as their button texts rather than field values, so
     * loadDriverDetails can put them straight back. Licence bitmaps are written to files and only
     * the paths are saved, because onCreate reads them and deletes the files. Toggle states are
     * read from the view tags.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("KEY_REG_ID", regId);
        outState.putIntegerArrayList("KEY_ACCEPTED_CONSENTS", acceptedConsentIds);
        outState.putBoolean("KEY_IS_SELF_LOAN", isSelfLoan);
        outState.putString("KEY_DRIVER_AGE", ((Button) findViewById(R.id.btn_driver_age)).getText().toString());
        outState.putString("KEY_LEAD_SOURCE_TEXT", ((Button) findViewById(R.id.btn_driver_lead_source)).getText().toString());
        outState.putInt("KEY_LEAD_SOURCE_ID", leadSourceId);

        if(driverLicenceFront != null){
            String licenceFront = PhotoStateStore.saveBitmapToFile(this, driverLicenceFront);
            outState.putString("KEY_LICENCE_FRONT", licenceFront);
        }
        if(driverLicenceBack != null){
            String licenceBack = PhotoStateStore.saveBitmapToFile(this, driverLicenceBack);
            outState.putString("KEY_LICENCE_BACK", licenceBack);
        }
        outState.putBoolean("KEY_INSURANCE_WAIVER", isViewChecked(R.id.enable_insurance_waiver));
        outState.putBoolean("KEY_SEND_TERMS_AND_COND_EMAIL", isViewChecked(R.id.checkbox_email_terms_permission));
        outState.putBoolean("KEY_ACCOMPANY_DRIVE", isViewChecked(R.id.startdrive_accompanied));
        outState.putInt("start_fuelgauge", startFuelGaugeLevel);

        //Save outState for auto complete TextView
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.driver_field_text_recent_customer);

        // Customer and place ids are saved only when the tags hold non-empty text.
        if(autoCompleteTextView != null){
            String extId = AppUtils.getViewTag(this, R.id.driver_field_text_recent_customer);
            if(!TextUtils.isEmpty(extId)){
                outState.putString("KEY_EXT_ID", extId);
            }
        }

        //Save outState for the address field
        TextView placeId = (TextView) findViewById(R.id.driver_field_text_address);

        if (placeId != null){
            String tag = AppUtils.getViewTag(this, R.id.driver_field_text_address);
            if(!TextUtils.isEmpty(tag)){
                outState.putString("KEY_PLACE_ID", tag);
            }
        }
    }

    @Override
    public final void onBackPressedWithSignature(SignatureRenderer sig, Bitmap signatureBitmap) {
        signature = sig;
        this.signatureBitmap = signatureBitmap;
    }

    /**
     * An accepted signature moves to the test drive start page (index 12) or the loan start page
     * (index 14).
     */
    @Override
    public final void onSignatureAccepted(SignatureRenderer sig, Bitmap signatureBitmap){
        signature = sig;
        this.signatureBitmap = signatureBitmap;
        if (isTestDrivePurpose()) {
            showPage(pageContainerIds[12], false);
        } else if (isLoanPurpose()) {
            showPage(pageContainerIds[14], false);
        }
    }

    /**
     * Adds the licence images only when enabled and both sides exist, then damage photos and
     * documents as numbered image parts. Each photo's timestamp goes into params under a matching
     * numbered key. The driver signature follows unless this is an enquiry-only screen. params is
     * serialised into the "data" part last, so it includes the photo ids added above.
     */
    public final MultipartEntityBuilder buildMultipartBody(HashMap<String, Object> params){

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        if(isFieldEnabled(ConsentRule.FieldKind.driverLicenceImage)
                && driverLicenceFront != null
           && driverLicenceBack != null) {
            AppUtils.addJpegPart(driverLicenceFront, "driver_license_front", builder);
            AppUtils.addJpegPart(driverLicenceBack, "driver_license_back", builder);
        }

        if (hasDamageReportInStack()) {
            // save the before pictures
            if (dealershipDamageChoice == 1 && dealershipDamagePhotos != null) {
                for (int i = 0; i < dealershipDamagePhotos.size(); i++) {
                    ImageCacheEntry photo = dealershipDamagePhotos.get(i);
                    // For i = 0 this gives part damage_photo_before[0] with file
                    // damage_photo_before_0.jpg and param damageReportPhotoIds[0] set to the
                    // photo's timestamp.
                    String name = String.format("damage_photo_before[%d]", i);
                    String filename = String.format("damage_photo_before_%d.jpg", i);
                    AppUtils.addImagePart(photo.bitmap, name, filename, builder);
                    params.put(String.format("damageReportPhotoIds[%d]", i), photo.timestamp);
                }
            }

            // customer vehicle damage
            if (driveSettings.customerVehicleDamageReportRequired && customerDamageChoice == 1 && customerDamagePhotos != null) {
                for (int i = 0; i < customerDamagePhotos.size(); i++) {
                    ImageCacheEntry photo = customerDamagePhotos.get(i);
                    String name = String.format("customer_vehicle_damage_photo_before[%d]", i);
                    String filename = String.format("customer_vehicle_damage_photo_before_%d.jpg", i);
                    AppUtils.addImagePart(photo.bitmap, name, filename, builder);

                    params.put(String.format("customerVehicleDamageReportPhotoIds[%d]", i), photo.timestamp);
                }
            }
        }

        if(isFieldEnabled(ConsentRule.FieldKind.driverAdditionalDocuments) && driverDocumentPhotos != null){
            for (int i = 0; i < driverDocumentPhotos.size(); i++) {
                ImageCacheEntry photo = driverDocumentPhotos.get(i);
                String name = String.format("driver_document[%d]", i);
                String filename = String.format("driver_document_%d.jpg", i);
                AppUtils.addImagePart(photo.bitmap, name, filename, builder);

                params.put(String.format("driverDocumentPhotoIds[%d]", i), photo.timestamp);
            }
        }

        // driver signature
        if (!(this instanceof ActivityEnquiryOnly)){

            // A bitmap from a remote signature is preferred; otherwise the drawn signature is
            // rendered, and a null render adds no signature part.
            if(signatureBitmap != null) {
                AppUtils.addJpegPart(signatureBitmap, "driver_signature", builder);

            }else if(signature != null) {
                Bitmap bitmap = signature.render();
                if (bitmap != null) {
                    AppUtils.addJpegPart(bitmap, "driver_signature", builder);
                }
            }
        }

        // Must stay the last step: any param added after this point would not be sent.
        String encodedParams = ApiRequest.toJson(params);
        builder.addTextBody("data", encodedParams);
        return builder;
    }

    /**
     * Plays the start sound for test drives when the preference is on, gathers car, driver,
     * capture, damage, consent and signature values into one map, and posts it as multipart. A
     * conflict response opens the conflict dialog, a self-loan error offers the drive to return,
     * and success either warns about the next booking or calls onDriveCreated.
     */
    public final void startDrive(){

        final int driveType = getDriveType();

        if(isTestDrivePurpose()){
            Context context = App.instance;
            String soundKey = context.getResources().getString(R.string.pref_testdrive_start_sound_key);

            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(soundKey, false)){
                if(startSoundPool != null && startSoundId != 0){
                    startSoundPool.play(startSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
                }
            }
        }

        UserProfile profile = UserProfile.loadLoggedInUser();

        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("idDealership", dealershipId);
        // The car object's id wins over the carId field when a car is set.
        paramsMap.put("idCar", car == null ? carId : car.carId);
        paramsMap.put("driveType", driveType);
        if(carLoader != null) paramsMap.put("idDrive", carLoader.idDrive);

        if(selectedDriver != null){
            paramsMap.put("idDriver", selectedDriver.id);
        }

        // The recent customer's external id lives on the autocomplete view's tag, set by
        // fillDriverFields or restored in onCreate.
        String recentCustomerExtId = AppUtils.getViewTag(this, R.id.driver_field_text_recent_customer);

        if(!TextUtils.isEmpty(recentCustomerExtId)){
            paramsMap.put("extId", recentCustomerExtId);
        }

        if(dropoffSpinner != null) paramsMap.put("endTimestamp", AppUtils.formatTimestamp(dropoffSpinner.getTime()));

        if(!TextUtils.isEmpty(regId)) paramsMap.put("tradePlateReg", regId);
        paramsMap.put("acceptedConsents", getAcceptedConsentsString());

        // Self-loans (type 3) send no driver fields; the driver is the logged-in user.
        if(driveType != 3){
            // driver details
            paramsMap.putAll(buildDriverFields());
        }

        final HashMap<String, Object> driverFieldParams = new HashMap<>();

        // Values of both generated forms go in one map; a key present in both takes the document
        // form's value because it is added second.
        driverFieldParams.putAll(FormViews.collectValues(additionalDriverFieldsContainer, requirements));
        driverFieldParams.putAll(FormViews.collectValues(driverDocumentsLayout, requirements));

        paramsMap.put("additionalDriveInfoFieldsValues", driverFieldParams);

        CaptureRequirements captureRequirements = getCaptureRequirements();

        // car details

        if(captureRequirements.odometerRequired){
            // -1 means no reading. A miles entry is converted to km by dividing by 0.6213712 and
            // rounded, so 100 miles is sent as 161. A parse failure stays negative after
            // conversion, and the check below drops any negative value.
            float startReading = -1;
            String odoReading = AppUtils.getTextViewText(this, R.id.odometer_start);
            if (odoReading.trim().length() != 0) {

                try {
                    startReading = Float.parseFloat(odoReading);

                } catch (Exception e) {
                    // silently catch, use -1 as the default
                }

                // server expects metric measurements
                if (!UnitsPreference.isMetricUnits()) {
                    startReading = startReading / 0.6213712f;
                }

                if (startReading != -1) {
                    startReading = Math.round(startReading);
                }
            }

            if (startReading >= 0) {
                paramsMap.put("startOdometerKm", (int) startReading);
            }
        }

        if(captureRequirements.fuelRequired){
            paramsMap.put("startFuelGaugeLevel", startFuelGaugeLevel);
        }

        // check if enable insurance waiver

        boolean waived = (driveType == 2 && findViewById(R.id.insurance_waiver_container).getVisibility() == View.VISIBLE);
        // The waiver is sent only for loans (type 2) whose waiver section is visible, taken from
        // the toggle's Boolean tag.
        if (waived) {
            waived = (Boolean) findViewById(R.id.enable_insurance_waiver).getTag();
            paramsMap.put("insuranceWaiverChecked", waived);
        }

        if(lastLocation != null){
            paramsMap.put("startPositionLat", lastLocation.getLatitude());
            paramsMap.put("startPositionLng", lastLocation.getLongitude());
        }
        //damage report
        String dealershipDamageDescription = null;

        // A blank description is sent as null; the key is always present, null when there is no
        // dealership report.
        if(hasDamageReportInStack() && dealershipDamageChoice == 1) {
            dealershipDamageDescription = AppUtils.getTextViewText(this, R.id.startdrive_damagereport_dealership_desc);

            if (dealershipDamageDescription.trim().length() <= 0) {
                dealershipDamageDescription = null;
            }
        }
        paramsMap.put("damageReportBeforeDesc", dealershipDamageDescription);

        String customerDamageDescription = null;
        if(hasDamageReportInStack() && driveSettings.customerVehicleDamageReportRequired && customerDamageChoice == 1){
            customerDamageDescription = AppUtils.getTextViewText(this, R.id.startdrive_damagereport_customer_desc);
            if (customerDamageDescription.trim().length() <= 0) {
                customerDamageDescription = null;
            }
        }

        paramsMap.put("customerVehicleDRBeforeDesc", customerDamageDescription);

        // check if drive is accompanied

        if (driveType == 1) {
            // Only test drives report whether the drive is accompanied.
            paramsMap.put("accompaniedDrive", isViewChecked(R.id.startdrive_accompanied));
        }

        if (overrideConflict) {
            paramsMap.put("overrideConflict", 1);
        }

        // A remote signature bitmap is flagged as such; with neither a bitmap nor a drawn
        // signature, the drive is flagged as verbally confirmed instead.
        if (signatureBitmap != null) {
            paramsMap.put("driverRemoteSignature", 1);

        }else if(signature == null){
            paramsMap.put("driverVerbalConfirmation", 1);
        }

        // The multipart request is built without a profile, so the auth fields travel inside the
        // data params.
        paramsMap.put("auth_token", profile.authToken);
        paramsMap.put("auth_idUser", profile.userId);

        MultipartEntityBuilder builder = buildMultipartBody(paramsMap);

        // create the appropriate API command
        String apiCommand = carLoader != null ? "StartDriveFromBooking" : "createDrive";

        // execute the API request
        String baseUrl = ApiEnvironments.getBaseUrl();
        // Starting from a booking uses StartDriveFromBooking so the booked drive is started;
        // otherwise a new drive is created.
        HttpEntity entity = builder.build();
        startRequest(new ApiRequest(apiCommand, baseUrl, entity), new ApiRequest.ApiCallback2(this){

            @Override
            public final void onServerError(int statusCode, String message, final JSONObject json) {

                // Status -10035 carries a conflict payload parsed by ApiResponse; the progress is
                // hidden and the conflict dialog shown. When a self-loan switch is allowed, its
                // dismiss button becomes an override that resubmits at once.
                if (statusCode == -10035) {

                    hideProgress();

                    ApiResponse apiResponse = ApiResponse.parse(json);

                    if (apiResponse != null) {
                        showConflictDialog(
                                apiResponse,
                                new ClearVehicleSelectionAction(),
                                isSelfLoanSwitchAllowed(apiResponse) ?
                                        new ConfirmOverrideAction(ActivityStartDrive.this):
                                        new DismissConflictAction(),
                                new OpenBookingAction()
                        );
                    }

                } else if (statusCode == -10050) {
                    // Status -10050 offers two items: the car description, which opens the return
                    // flow for the drive named in the response, and cancel, which closes this
                    // screen. Other statuses go to the default handler.
                    String carDesc = AppUtils.optStringOr(json, "carDesc", getString(R.string.selfloanerror_gotoVehicle));
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStartDrive.this);
                    builder.setTitle(message).setCancelable(false)
                            .setItems(
                            new String[]{
                                    carDesc,
                                    getString(R.string.selfloanerror_cancel)
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {

                                    if (which == 0) {
                                        long dealershipId = AppUtils.optLong(json, "idDealership");
                                        long driveId = AppUtils.optLong(json, "idDrive");
                                        long carId = AppUtils.optLong(json, "idCar");
                                        float startOdometerKm = AppUtils.optFloat(json, "startOdometerKm", -1.0F);
                                        // -1 is passed when the response has no start fuel level.
                                        int startFuelLevel = -1;
                                        try{
                                            startFuelLevel = json.getInt("startFuelGaugeLevel");
                                        }catch(Exception e){}

                                        DriveBundles.openReturnDrive(ActivityStartDrive.this, dealershipId, driveId, carId, startOdometerKm, startFuelLevel);
                                    } else if (which == 1) {
                                        finish();
                                    }
                                }
                            });
                    final Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {
                    super.onServerError(statusCode, message, json);
                }
            }

            @Override
            public final void onSuccess(JSONObject response) {
                // A booking that follows this drive is shown in a dialog first, and its listener
                // carries the drive type and id; without one the flow ends in onDriveCreated
                // directly.
                super.onSuccess(response);
                long driveId = AppUtils.optLong(response, "idDrive");
                JSONObject booking;
                final Drive nextBooking;
                if (response != null && (booking = AppUtils.optJSONObject(response, "nextBooking")) != null) {
                    nextBooking = new Drive(booking);
                } else {
                    nextBooking = null;
                }

                // check for a pre-existing booking after this drive - alert the user
                if (nextBooking != null) {
                    String title = getResources().getString(isTestDrivePurpose() ? R.string.startdrive_started_title : R.string.carloan_started_title);
                    StartDriveConfirmClickListener listener = new StartDriveConfirmClickListener(ActivityStartDrive.this, driveType, driveId);
                    final String messageFormat = getResources().getString(R.string.drive_dialog_next_booking_message);
                    String bookingMessage = String.format(messageFormat, AppUtils.formatDateWith(AppUtils.parseDateTime(nextBooking.startTimestamp), DateFormats.dateTimeFormat));

                    AppUtils.createDialog(ActivityStartDrive.this,
                            title,
                            bookingMessage,
                            getResources().getString(R.string.drive_dialog_next_booking_ok_button),
                            listener).show();

                } else {
                    onDriveCreated(driveType, driveId);
                }
            }
        });
    }

    /**
     * Three gates in order: the dealership setting for the field kind, the self-loan field list,
     * then the first consent rule naming this field, which decides by whether the accepted ids
     * match any allowed combination. With no rule for the field it stays enabled. The switch keys
     * on the FieldKind declaration order, so reordering that enum changes which setting governs
     * each field.
     */
    public final boolean isFieldEnabled(ConsentRule.FieldKind fieldKind) {
        boolean fieldIsEnabled;

        switch (fieldKind.ordinal()) {
            case 0:
                // RO number is only used for loans
                fieldIsEnabled = isLoanPurpose() && !(this instanceof ActivityEnquiryOnly) && driveSettings.roNumberRequired;
                break;
            case 1:
                fieldIsEnabled = driveSettings.licenceNumberRequired;
                break;
            case 2:
            case 3:
            case 20:
                fieldIsEnabled = true;
                break;
            case 4:
                fieldIsEnabled = driveSettings.emailRequired;
                break;
            case 5:
                fieldIsEnabled = driveSettings.telephoneRequired;
                break;
            case 6:
                // Licence image modes 0 and 1 show the field; validateDriverStep treats mode 1 as
                // needing both sides.
                fieldIsEnabled = driveSettings.driverLicenceImageMode == 0 ||
                                    driveSettings.driverLicenceImageMode == 1;
                break;
            case 7:
                fieldIsEnabled = driveSettings.genderRequired;
                break;
            case 8:
                fieldIsEnabled = driveSettings.ageRequired;
                break;
            case 9:
                fieldIsEnabled = driveSettings.leadSourceRequired;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                fieldIsEnabled = driveSettings.addressRequired;
                break;
            case 18:
                fieldIsEnabled = driveSettings.postcodeRequired || driveSettings.addressRequired;
                break;
            case 19:
                fieldIsEnabled = (driveSettings.additionalDriverDocumentsMode == 0)
                        || (driveSettings.additionalDriverDocumentsMode == 1);
                break;
            default:
                fieldIsEnabled = false;
                break;
        }

        if(!fieldIsEnabled){
            return false;
        }

        // During a self-loan only kinds in DriverFieldList can be enabled.
        if(isSelfLoan && !new DriverFieldList().contains(fieldKind)){
            return false;
        }

        if(consentRules != null) {
            // field is disabled if it's disabled by the accepted consents
            ArrayList<Integer> consentIds = acceptedConsentIds;
            // A null list of accepted ids is matched as an empty array.
            int[] consentArray = AppUtils.toIntArray(consentIds == null ? new ArrayList<Integer>() : consentIds);

            // find this field's rule
            for (int ruleIndex = 0; ruleIndex < consentRules.length; ruleIndex++) {
                ConsentRule rule = consentRules[ruleIndex];

                if (rule.field == fieldKind) {
                    return rule.consentCombinations.matchesAnyRow(consentArray);
                }
            }
        }

        return true;
    }

    public final void updateDriverFieldVisibility(){

        // The action bar's right icon is the self-loan toggle; it appears only for loans that are
        // not fixed to self-loan by the intent, and shows the current state.
        ToggleButton tbSelfLoan = (ToggleButton)findViewById(R.id.actionbar_righticon);

        if(isLoanPurpose()){
            tbSelfLoan.setChecked(isSelfLoan);
            tbSelfLoan.setVisibility(!isSelfLoanPurpose() ? View.VISIBLE : View.INVISIBLE);

        }else{
            tbSelfLoan.setVisibility(View.INVISIBLE);
        }

        EditText emailField = (EditText)findViewById(R.id.driver_field_text_email);
        emailField.setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverEmail) ? View.VISIBLE : View.GONE);

        // Self-loan name, email and phone come from the profile in setSelfLoan, so they are dimmed
        // and locked, and the hints read Optional when the field is not required.
        emailField.setHint(!isSelfLoan && driveSettings.emailRequired ? "" : "Optional");
        //Disable click on email if self loan toggle is on
        setEnabledWithAlpha(emailField, !isSelfLoan);

        EditText phoneField = (EditText)findViewById(R.id.driver_field_text_phone);
        phoneField.setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverPhone) ? View.VISIBLE : View.GONE);

        phoneField.setHint(isSelfLoan || !driveSettings.telephoneRequired ? "Optional" : "");
        setEnabledWithAlpha(phoneField, !isSelfLoan);

        //Disable click on first and last name if self loan toggle is on
        setEnabledWithAlpha((TextView)findViewById(R.id.driver_field_text_firstname), !isSelfLoan);
        setEnabledWithAlpha((TextView)findViewById(R.id.driver_field_text_lastname), !isSelfLoan);

        Button btnManual = (Button) findViewById(R.id.btn_address_manual_entry);
        findViewById(R.id.layout_driver_input_recent_customer).setVisibility(isSelfLoan ? View.GONE:View.VISIBLE);
        findViewById(R.id.layout_driver_input_RO_number).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverRoNumber) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_input_licence_number).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverLicenceNumber) ? View.VISIBLE : View.GONE);
        findViewById(R.id.driver_licence_image_container).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverLicenceImage) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_input_first_name).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverFirstName) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_input_last_name).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverLastName) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_input_gender).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverGender) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_input_age).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverAge) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_input_email).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverEmail) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_input_phone).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverPhone) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_input_lead_source).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverLeadSource) ? View.VISIBLE : View.GONE);
        findViewById(R.id.llDriverDocumentsSection).setVisibility(isFieldEnabled(ConsentRule.FieldKind.driverAdditionalDocuments) ? View.VISIBLE: View.GONE);

        // hasAddressFields is true when any of the seven address parts is enabled; it shows the
        // entry method buttons and address text, and buildDriverFields uses it to decide whether
        // to send placeId.
        boolean unitVisible = isFieldEnabled(ConsentRule.FieldKind.driverAddressUnit);
        boolean streetNumberVisible = isFieldEnabled(ConsentRule.FieldKind.driverAddressStreetNumber);
        boolean streetNameVisible = isFieldEnabled(ConsentRule.FieldKind.driverAddressStreetName);
        boolean suburbVisble = isFieldEnabled(ConsentRule.FieldKind.driverAddressSuburb);
        boolean cityVisible = isFieldEnabled(ConsentRule.FieldKind.driverAddressCity);
        boolean stateVisible = isFieldEnabled(ConsentRule.FieldKind.driverAddressState);
        boolean countryVisible = isFieldEnabled(ConsentRule.FieldKind.driverAddressCountry);

        hasAddressFields = unitVisible || streetNumberVisible || streetNameVisible
                || suburbVisble || cityVisible || stateVisible
                || countryVisible;

        //Hide the entry method buttons if address fields are not visible.
        findViewById(R.id.layout_driver_address_entry_method).setVisibility(hasAddressFields ? View.VISIBLE : View.GONE);

        //The address text box follows the entry method buttons
        findViewById(R.id.layout_driver_text_address).setVisibility(findViewById(R.id.layout_driver_address_entry_method).getVisibility());

        // The address part fields appear only once the manual entry button is visible and
        // selected, which only the touch listener from onCreate sets.
        boolean showAddressFields = btnManual.getVisibility() == View.VISIBLE && btnManual.isSelected();

        findViewById(R.id.layout_driver_address_unit).setVisibility(showAddressFields && unitVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_address_street_number).setVisibility(showAddressFields && streetNumberVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_address_street_name).setVisibility(showAddressFields && streetNameVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_address_suburb).setVisibility(showAddressFields && suburbVisble ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_address_city).setVisibility(showAddressFields && cityVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_address_state).setVisibility(showAddressFields && stateVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_driver_address_country).setVisibility(showAddressFields && countryVisible ? View.VISIBLE : View.GONE);

        // The postcode hides when disabled, and also when the address is required but manual entry
        // is not selected, because the looked-up address then supplies it.
        findViewById(R.id.layout_driver_input_postcode).setVisibility(
                !isFieldEnabled(ConsentRule.FieldKind.driverAddressPostCode) ||
                        (driveSettings.addressRequired && !showAddressFields) ? View.GONE : View.VISIBLE);

        FormViews.updateVisibility(
                additionalDriverFieldsContainer,
                requirements,
                acceptedConsentIds,
                getDriveType()
        );
    }

    /**
     * Disabled fields are drawn at 40% opacity.
     */
    public static void setEnabledWithAlpha(TextView field, boolean state){
        field.setEnabled(state);
        field.setAlpha(state ? 1.0F : 0.4F);
    }

    /**
     * One handler for every bound button; each page's next button validates that page and picks
     * the next page, skipping pages the settings make empty.
     */
    @Override
    public void onClick(View view) {

        DebugLog.logDebugFormat(TAG, "View %x onClicked", view.getId());
        boolean valid;

        switch (view.getId()) {

            case R.id.vehicle_select_add_button:
                setupVehicleAutoComplete();
                showPage(R.id.startdrive_add_container, false);
                break;

            case R.id.startdrive_selected_vehicle:
                showPage(R.id.vehicle_select_container, false);
                break;

            case R.id.add_vehicle_item_field_regoExpiry:
                if(regoExpirySpinner != null){
                    regoExpirySpinner.showPicker();
                }
                break;

            // vehicle select page
            case R.id.startdrive_add_next_btn:

                // The year is parsed only after validateAddVehicle passed, and an empty year is
                // sent as 0. The rego expiry is sent as yyyy-MM-dd.
                if (validateAddVehicle()) {
                    final HashMap<String, Object> params = new HashMap<String, Object>();

                    TextView regoField = (TextView)findViewById(R.id.add_vehicle_item_field_rego);
                    DateTimeSpinner regoExpiryField = (DateTimeSpinner)findViewById(R.id.add_vehicle_item_field_regoExpiry);
                    TextView stockField = (TextView) findViewById(R.id.add_vehicle_item_field_stock);
                    TextView vinField = (TextView)findViewById(R.id.add_vehicle_item_field_vin);
                    TextView makeField = (TextView) findViewById(R.id.add_vehicle_item_field_make);
                    TextView modelField = (TextView)findViewById(R.id.add_vehicle_item_field_model);
                    TextView yearField = (TextView)findViewById(R.id.add_vehicle_item_field_year);
                    TextView colorField = (TextView) findViewById(R.id.add_vehicle_item_field_color);
                    String rego = regoField.getText().toString();
                    String regoExpiry = new SimpleDateFormat("yyyy-MM-dd").format(regoExpiryField.getTime());
                    String stock = stockField.getText().toString();
                    String vin = vinField.getText().toString();
                    String make = makeField.getText().toString();
                    String model = modelField.getText().toString();
                    String yearStr = yearField.getText().toString();
                    int year = 0;
                    if(yearStr.length() > 0) {
                        year = Integer.parseInt(yearStr);
                    }
                    String color = colorField.getText().toString();

                    params.put("rego", rego);
                    params.put("regoExpiry", regoExpiry);
                    params.put("stockNumber", stock);
                    params.put("vin", vin);
                    params.put("make", make);
                    params.put("model", model);
                    params.put("year", year);
                    params.put("color", color);
                    params.put("isEnquiryOnly", Boolean.FALSE);

                    String baseUrl = ApiEnvironments.getBaseUrl();
                    UserProfile profile = UserProfile.loadLoggedInUser();
                    ApiRequest req = new ApiRequest("createCar", baseUrl, params, profile, dealershipId);
                    startRequest(req, new NewVehicleResponseHandler(this, this, rego, regoExpiryField, stock, vin, make, model, year, color, regoField, stockField, vinField, makeField, modelField, yearField, colorField));
                }
                break;

            // Needs a selected car and a return time no earlier than now; equal times pass because
            // only now.after(returnDate) fails. If either check fails the invalid-fields error is
            // shown and the page stays.
            case R.id.startdrive_check_vehicle_btn: {

                valid = true;

                if (car == null) {
                    FormValidator.setFieldValidState((TextView)findViewById(R.id.startdrive_selected_vehicle), false);
                    valid = false;
                }

                DriveInfo carLoader = this.carLoader;
                if(carLoader != null){
                    carLoader.getStartTime();
                }else{
                    Calendar.getInstance().getTime();
                }

                Date returnDate = dropoffSpinner.getTime();
                Date now = Calendar.getInstance().getTime();

                boolean returnDateOk;
                String returnDateErrorMessage = "";

                if (FormValidator.validateNotEmpty(dropoffSpinner, false)) {

                    returnDateOk = !now.after(returnDate);
                    if (!returnDateOk) {
                        returnDateErrorMessage = getResources().getString(R.string.startdrive_start_error_endtime_before_now);
                    }

                } else {
                    returnDateOk = false;
                }

                if (!returnDateOk) {
                    FormValidator.setFieldValidState(dropoffSpinner, false);

                    if (!TextUtils.isEmpty(returnDateErrorMessage)) {
                        Toast.makeText(this, returnDateErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                    valid = false;
                }

                if (!valid) {
                    AppUtils.showInvalidFieldsError(this);
                    break;
                }

                // With self-loans allowed, an unavailable car is refused, and otherwise the
                // schedule check decides; its handler moves the flow on, so no page change happens
                // here.
                if(isSelfLoanAllowed()){
                    if(car == null || !car.available){
                        AppUtils.createDialog(this,
                                getString(R.string.startdrive_select_error_title_unavailable),
                                isLoanPurpose()
                                        ? getString(R.string.startdrive_vehicle_not_available_dialog_message_for_loan)
                                        : getString(R.string.startdrive_vehicle_not_available_dialog_message_for_test_drive),
                                getString(R.string.drive_dialog_conflict_dismiss_button),
                                null).show();
                        break;
                    }

                    // check the vehicle's schedule before continuing
                    if (dropoffSpinner != null && car != null && dealershipId > 0L) {
                        // The schedule is checked from now until the chosen return time, for the
                        // current drive id if there is one.
                        long vehicleId = car.carId;
                        long driveId = this.driveId;
                        Date startTime = Calendar.getInstance().getTime();
                        Date endTime = dropoffSpinner.getTime();
                        new CarScheduleCheck(this);
                        CarScheduleCheck.checkSchedule(vehicleId, dealershipId, driveId, startTime, endTime, true, new DamageReportHandler(this, this));
                    }
                    break;
                }

                showPage(R.id.startdrive_damage_container, false);
                break;
            }

            // A choice of -1 means unanswered; loans that require the customer question need both
            // answers.
            case R.id.startdrive_damage_question_next_btn: {
                boolean noDamageSelected = (dealershipDamageChoice == -1);

                if(isLoanPurpose() && driveSettings.customerVehicleDamageReportRequired && customerDamageChoice == -1){
                    noDamageSelected = true;
                }

                if(noDamageSelected){
                    Toast.makeText(this, R.string.startdrive_select_vehicle_damage_status_text, Toast.LENGTH_SHORT).show();
                    break;
                }

                // With no damage on either side the report page is skipped. If no odometer, fuel,
                // location or flagged requirement applies, the odometer page is skipped as well
                // and the flow goes to consents or straight to consent validation.
                if (dealershipDamageChoice != 1 && customerDamageChoice != 1) {
                    CaptureRequirements captureRequirements = getCaptureRequirements();
                    if (!captureRequirements.odometerRequired && !getCaptureRequirements().fuelRequired
                            && !getCaptureRequirements().returnLocationRequired && !hasFlaggedRequirement()) {
                        if(consents != null && consents.size() > 0){
                            showPage(R.id.consents_container, false);
                            break;
                        }
                        validateConsentsAndContinue();
                        break;
                    }
                    showPage(R.id.odometer_container, false);
                    break;
                }

                // reload the damage report only when the car is not the same car,
                // so the report is not removed when the user goes back to the damage report screen
                if (dealershipDamageChoice == 1 && this.lastDamageCarId != this.carId) {

                    ((EditText)findViewById(R.id.startdrive_damagereport_dealership_desc)).setText(damageReportDescription);
                    // This branch runs only for dealership damage on a car whose report has not
                    // been loaded yet: it fills the saved description and empties the photo list
                    // and gallery before reloading.
                    if (dealershipDamagePhotos != null) {
                        dealershipDamagePhotos.clear();
                    }

                    ViewGroup gallery = (ViewGroup)findViewById(R.id.startdrive_damagereport_dealership_photos);
                    gallery.removeAllViews();

                    // download the saved damage photos for this car
                    if (remoteDamagePhotos != null && remoteDamagePhotos.size() > 0) {

                        LoaderDialog dialog = loaderDialog;
                        if (dialog == null) {
                            dialog = new LoaderDialog(this);
                        }
                        dialog.show();
                        loaderDialog = dialog;

                        // Entries with timestamp -1 or flagged are local and skipped; every other
                        // entry is fetched by id. The photo handlers take over from here, so the
                        // page does not change in this path.
                        for(ImageCacheEntry entry : remoteDamagePhotos){
                            long photoId = entry.timestamp;
                            boolean isLocalPhoto = photoId == -1L || entry.flagged;
                            if(isLocalPhoto) continue;

                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("idDamageReportPhoto", photoId);

                            String baseUrl = ApiEnvironments.getBaseUrl();
                            UserProfile profile = UserProfile.loadLoggedInUser();
                            new ApiRequest("damageReportImage", baseUrl, params, profile, dealershipId).execute(new DamagePhotoResponseHandler(this, photoId));
                        }
                        break;
                    }

                    // for new Damage Reports, just go to the next page directly
                    lastDamageCarId = carId;
                    // A car without remote photos is marked loaded at once, so later visits keep
                    // the user's edits.
                    showPage(R.id.startdrive_damagereport_container, false);
                    break;
                }

                // A car whose report is already loaded, or a report only for customer damage, goes
                // straight to the report page.
                showPage(R.id.startdrive_damagereport_container, false);
                return;
            }

            case R.id.startdrive_damagereport_next_btn:

                // Same routing as the damage question when there is no damage: odometer page if
                // anything is captured, otherwise consents or consent validation.
                if (validateDamageReport()) {
                    if (!getCaptureRequirements().odometerRequired && !getCaptureRequirements().fuelRequired
                            && !getCaptureRequirements().returnLocationRequired && !hasFlaggedRequirement()) {
                        if(consents != null && consents.size() > 0){
                            showPage(R.id.consents_container, false);
                            break;
                        }
                        validateConsentsAndContinue();
                        break;
                    }
                    showPage(R.id.odometer_container, false);
                }
                break;

            case R.id.startdrive_driver_next_btn:
                // A self-loan skips the terms page: with a pending switch the user confirms first,
                // otherwise the signature opens at once.
                if (validateDriverStep()) {
                    if (isSelfLoan) {
                        if (selfLoanSwitchPending) {
                            AppUtils.createTwoButtonDialog(this,
                                    getString(R.string.startdrive_selfloan_switch_confirmation_title),
                                    selfLoanSwitchMessage, selfLoanSwitchConfirmText, new ActionDialogClickListener(this, 5),
                                    selfLoanSwitchCancelText, new DismissClickListener(7)).show();
                            break;
                        }
                        finishDriverStep();
                        break;
                    }
                    showPage(R.id.startdrive_terms_container, false);
                }
                break;

            case R.id.actionbar_lefticon:
                onBackPressed();
                break;

            case R.id.actionbar_righticon: {
                // The ToggleButton has already flipped itself when clicked, so a refused change
                // must set it back to the current state.
                boolean newState = !isSelfLoan;

                if(canToggleSelfLoan(newState)) {
                    setSelfLoan(newState);
                    updateDriverFieldVisibility();

                }else{
                    ((ToggleButton)findViewById(R.id.actionbar_righticon)).setChecked(isSelfLoan);
                }
                break;
            }

            case R.id.startdrive_unaccompanied:
                // The two accompaniment options act as a radio pair through their tags; one is set
                // and the other cleared.
                toggleOption(view, true);
                toggleOption(findViewById(R.id.startdrive_accompanied), false);
                break;

            case R.id.startdrive_accompanied:
                toggleOption(view, true);
                toggleOption(findViewById(R.id.startdrive_unaccompanied), false);
                break;

            case R.id.startdrive_dropoff:
                if(dropoffSpinner != null) {
                    dropoffSpinner.showPicker();
                }
                break;

            case R.id.odometer_next_btn: {

                AppUtils.hideKeyboard(this);

                valid = true;

                // The document form is marked and validated first so its error lines head the
                // dialog message.
                FormViews.applyValidity(driverDocumentsLayout, requirements);

                final StartDriveActivity.ValidationResult result = validateLayout(driverDocumentsLayout);

                StringBuilder errorMessage = new StringBuilder("Please fix the highlighted fields before proceeding.");

                if(!result.result){
                    valid = false;

                    for (String error : result.errors) {
                        errorMessage.append("\n");
                        errorMessage.append(error);
                    }
                }

                // validate odometer reading
                TextView odoTextView = (TextView)findViewById(R.id.odometer_start);

                // The odometer must parse as a whole number 0 or above; "12.5" or blank fails
                // Integer.parseInt, stays -1 and is marked invalid.
                if(getCaptureRequirements().odometerRequired){
                    int startReading = -1;

                    String odo = odoTextView.getText().toString();
                    try {
                        startReading = Integer.parseInt(odo);
                    } catch (Exception ignored) {
                    }

                    boolean odometerOk = startReading >= 0;
                    FormValidator.setFieldValidState(odoTextView, odometerOk);
                    valid = valid && odometerOk;
                }

                if (!valid) {
                    AppUtils.createOkDialog(this, "Invalid fields", errorMessage.toString()).show();
                    break;
                }

                // Consents page (index 7) when any consents exist, otherwise the consent check
                // runs directly and moves to the driver page.
                if(consents != null && consents.size() > 0){
                    showPage(pageContainerIds[7], false);
                    break;
                }
                validateConsentsAndContinue();
                break;
            }

            case R.id.signature_accept_btn:

                // Same routing as onSignatureAccepted: start page 12 for test drives, 14 for
                // loans.
                if (isTestDrivePurpose()) {
                    showPage(pageContainerIds[12], false);

                } else if (isLoanPurpose()) {
                    showPage(pageContainerIds[14], false);
                }
                break;

            case R.id.signature_clear_btn: {
                DrawPad pad = (DrawPad) findViewById(R.id.drawPadSignature);
                // Resetting the path and invalidating clears the drawing on screen.
                pad.path.reset();
                pad.invalidate();
                break;
            }

            case R.id.carloan_start_startloan_btn:
            case R.id.startdrive_start_startdrive_btn:
                // A test drive with a weak or no fix asks first; ActivityWeakGps's OK starts it
                // (onActivityResult).
                if (isTestDrivePurpose() && (lastLocation == null || lastLocation.getAccuracy() <= 0 || lastLocation.getAccuracy() > 20)) {
                    // Accuracy is in metres: no fix, 0 or less, or above 20 counts as weak for a
                    // test drive; loans start without the check.
                    startActivityForResult(new Intent(this, ActivityWeakGps.class), R.layout.activity_view_startdrive_starthint);
                    break;
                }
                startDrive();
                break;

            case R.id.startdrive_starthint_continue_btn:
                AppUtils.navigateTo(this, ActivityTestDriveProgress.class);
                break;

            case R.id.startdrive_terms_agree_btn: {

                final TextView textFieldEmailTarget = (TextView) findViewById(R.id.text_field_email_terms_target);

                // The separate terms email field is checked only when shown; the checkbox variant
                // needs no check.
                if(textFieldEmailTarget.getVisibility() == View.VISIBLE && !FormValidator.validateEmail(textFieldEmailTarget, true)){
                    AppUtils.showInvalidFieldsError(this);
                    break;
                }

                finishDriverStep();
                break;
            }

            // consents step
            case R.id.startdrive_consents_next_btn:
                // Runs the same consent check that the earlier pages use when they skip the
                // consents page.
                validateConsentsAndContinue();
                break;

            default:
                break;
        }
    }

    public boolean validateYear() {
        TextView yearField = (TextView) findViewById(R.id.add_vehicle_item_field_year);
        boolean isYearValid;

        // Exactly four characters, then a year from 1900 to the current year plus 10; 1899 or a
        // 3-digit entry fails and highlights the field.
        boolean lengthValid = yearField.getText().toString().length() == 4;
        if (!lengthValid) {
            isYearValid = false;
        } else {
            int enteredYear = Integer.parseInt(yearField.getText().toString());
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // allow max 10 years into the future
            int maxYear = currentYear + 10;
            isYearValid = enteredYear >= 1900 && enteredYear <= maxYear;
        }
        if (isYearValid) {
            FormValidator.applyEditTextBackground(yearField);
        } else {
            yearField.setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);
        }
        return isYearValid;
    }

    @Override
    public final void onBackPressed() {

        // From either start page, back reopens the signature screen through finishDriverStep
        // before the default back handling runs.
        int currentPageId = this.currentPageId;
        if(currentPageId == pageContainerIds[14] || currentPageId == pageContainerIds[12]){//carloan_start or startdrive_start
            finishDriverStep();

        }else if(currentPageId == pageContainerIds[1]){// trade plate
            // Leaving the trade plate page drops the car waiting for a plate.
            pendingCar = null;
        }

        super.onBackPressed();
    }

    public void setupAddVehicleFields(){

        FormValidator.attachRequiredValidator(findViewById(R.id.add_vehicle_item_field_stock));
        FormValidator.attachRequiredValidator(findViewById(R.id.add_vehicle_item_field_make));
        FormValidator.attachRequiredValidator(findViewById(R.id.add_vehicle_item_field_model));
        FormValidator.attachRequiredValidator(findViewById(R.id.add_vehicle_item_field_color));

        // year must be in a reasonable range
        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            // The year is checked when the field loses focus, not while typing.
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    return;
                }
                validateYear();
            }
        };
        findViewById(R.id.add_vehicle_item_field_year).setOnFocusChangeListener(focusChangeListener);

        EditText colorField = (EditText)findViewById(R.id.add_vehicle_item_field_color);
        // The IME action on the last field presses next, so the keyboard's done key submits the
        // form.
        colorField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                findViewById(R.id.startdrive_add_next_btn).performClick();
                return false;
            }
        });
    }

    public boolean validateAddVehicle() {

        AppUtils.hideKeyboard(this);

        // Every check runs even after one fails, so all invalid fields are highlighted in one
        // pass.
        boolean valid = true;

        if(!FormValidator.validateRequiredById(R.id.add_vehicle_item_field_stock, this)){
            valid = false;
        }

        if(!FormValidator.validateRequiredById(R.id.add_vehicle_item_field_make, this)){
            valid = false;
        }

        if(!FormValidator.validateRequiredById(R.id.add_vehicle_item_field_model, this)){
            valid = false;
        }

        if(!FormValidator.validateRequiredById(R.id.add_vehicle_item_field_color, this)){
            valid = false;
        }

        // year must be in a range, start from 1900 to 10 years of future
        if (!validateYear()) {
            valid = false;
        }

        if (!valid) {
            AppUtils.showInvalidFieldsError(this);
        }
        return valid;
    }

    public final void setupVehicleAutoComplete() {
        // TreeSets drop duplicates and sort, so each make, model and colour is suggested once in
        // alphabetical order.
        TreeSet<String> makeSet = new TreeSet<String>();
        TreeSet<String> modelSet = new TreeSet<String>();
        TreeSet<String> colorSet = new TreeSet<String>();

        for (Car car : vehicleAdapter.vehicles) {
            makeSet.add(car.make);
            modelSet.add(car.model);
            colorSet.add(car.color);
        }

        ArrayAdapter<String> makeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, makeSet.toArray(new String[makeSet.size()]));
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, modelSet.toArray(new String[modelSet.size()]));
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, colorSet.toArray(new String[colorSet.size()]));

        ((AutoCompleteTextView) findViewById(R.id.add_vehicle_item_field_make)).setAdapter(makeAdapter);
        ((AutoCompleteTextView) findViewById(R.id.add_vehicle_item_field_model)).setAdapter(modelAdapter);
        ((AutoCompleteTextView) findViewById(R.id.add_vehicle_item_field_color)).setAdapter(colorAdapter);
    }

    public final void bindButtonClicks(ViewGroup group) {
        // Recurses through nested groups so buttons at any depth are bound.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                child.setOnClickListener(this);
                DebugLog.logDebugFormat(TAG, "set onClick listener for Button %x: %s", child.getId(), ((Button) child).getText());
            } else if (child instanceof ViewGroup) {
                bindButtonClicks((ViewGroup) child);
            }
        }
    }

    public void installFootbarLayoutListener() {

        // The listener runs on every layout pass and is never removed; the done flag limits the
        // margin setup to one pass.
        final ViewTreeObserver observer = AppUtils.getContentView(this).getViewTreeObserver();

        if (!observer.isAlive()) {
            return;
        }

        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    public boolean done = false;

                    @Override
                    public final void onGlobalLayout() {

                        View footbar = findViewById(R.id.startdrive_footbar);
                        // bringToFront asks for another layout pass: only when not in front yet
                        ViewGroup bar = (ViewGroup) footbar.getParent();
                        // The footbar is brought forward only when it is not already the last
                        // child, since bringToFront requests another layout pass and would
                        // otherwise loop.
                        if (bar.getChildAt(bar.getChildCount() - 1) != footbar) footbar.bringToFront();

                        // The signature page fills the screen with zero margins above the footbar,
                        // on every pass while it is shown.
                        if (currentPageId == R.id.signature_container) {
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getPageFlipper().getLayoutParams();
                            params.setMargins(0, 0, 0, 0);

                            getPageFlipper().setLayoutParams(params);
                            getPageFlipper().bringToFront();
                            return;
                        }

                        // The margins below are measured once, from the first pass that reaches
                        // here.
                        if(done){
                            return;
                        }

                        int barMargin = findViewById(R.id.actionbar_container).getHeight();
                        int offset = footbar.findViewById(R.id.startdrive_indicator).getHeight();
                        // Top margin is the action bar height and bottom is the indicator height
                        // plus half the button bar. With a 56 px action bar, 40 px indicator and
                        // 60 px bar, the margins are 56 and 70 and the spacer below is 30.
                        int pageOffset = offset + footbar.findViewById(R.id.startdrive_button_bar).getHeight()/2;

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getPageFlipper().getLayoutParams();
                        params.setMargins(0, barMargin, 0, pageOffset);

                        getPageFlipper().setLayoutParams(params);

                        int offset2 = footbar.findViewById(R.id.startdrive_button_bar).getHeight()/2;

                        final View space = findViewById(R.id.footbar_space);
                        if (space != null) {
                            space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offset2));
                        }

                        this.done = true;
                    }
                }
        );
    }

    public final boolean isEmailTermsVisible(){
        final TextView textFieldEmailTarget = (TextView)findViewById(R.id.text_field_email_terms_target);
        // True when the separate terms email field is shown and holds text; buildDriverFields then
        // sends that address and sets sendTCEmail.
        return !TextUtils.isEmpty(textFieldEmailTarget.getText()) && textFieldEmailTarget.getVisibility() == View.VISIBLE;
    }

    public final void initPlaces() {
        // Initialize the SDK
        if (!Places.isInitialized()) {
            try {
                // The Places API key comes from the manifest meta-data; initialisation happens
                // once per process.
                ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String apiKey = info.metaData.getString("com.google.android.geo.API_KEY");

                Places.initialize(getApplicationContext(), apiKey);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                NewRelic.recordHandledException(e);
            }
        }
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Any exit from the flow other than completion is tracked as cancelled.
     */
    @Override
    public final void onLeavePage() {
        Analytics.trackScreen(screenName, "Cancelled");
    }

    public int getDriveType(){
        // 1 test drive, 2 loan, 3 self-loan; startDrive and the generated forms use this value.
        if(isLoanPurpose()){
            return isSelfLoan ? 3 : 2;
        }
        return 1;
    }

    public final CaptureRequirements getCaptureRequirements() {
        // Reloads the dealership on every call and treats every non-loan purpose as a test drive.
        return requirementsFor(UserProfile.loadLoggedInUser().findDealership(dealershipId), !isLoanPurpose(), isLoanPurpose());
    }

    public final void applyAdditionalDriveInfo(JSONArray data){
        // Replaces requirements with the parsed list. Category 0 builds the driver form and
        // category 1 the vehicle and document form; other categories stay only in requirements.
        ArrayList infoList = AdditionalDriveInfo.parseAll(data);

        requirements = infoList;

        // driver fields are the ones in section 0
        ArrayList driverInfoList = new ArrayList<>(infoList.size());
        // Both forms get a text watcher and the accepted consent ids; driver fields use the
        // scan-crop listener and document fields the photo coordinator.
        ArrayList vehicleInfoList = new ArrayList<>(infoList.size());
        for (Object info : infoList) {
            if (((AdditionalDriveInfo) info).category == 0) {
                driverInfoList.add(info);
            } else if (((AdditionalDriveInfo) info).category == 1) {
                vehicleInfoList.add(info);
            }
        }

        FormViews.buildForm(
                this,
                additionalDriverFieldsContainer,
                driverInfoList,
                scanCropClickListener,
                permissionHandler,
                new DriveStartTextWatcher(this),
                acceptedConsentIds,
                getDriveType()
        );

        FormViews.buildForm(
                this,
                driverDocumentsLayout,
                vehicleInfoList,
                photoCoordinator,
                permissionHandler,
                new DriveStartTextWatcher(this),
                acceptedConsentIds,
                getDriveType()
        );
    }

    public final void setupConsentRules(JSONArray array) {
        // A null array clears the rules, so isFieldEnabled stops filtering by consents.
        if (array == null) {
            consentRules = null;
            return;
        }

        ArrayList<ConsentRule> rules = new ArrayList<ConsentRule>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // An entry that fails to parse is skipped and the others are kept.
            try {
                rules.add(new ConsentRule(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        consentRules = rules.toArray(new ConsentRule[0]);
    }

    public final void loadLicencePhotoFromUrl(String licencePhotoId, boolean isFront) {
        if (TextUtils.isEmpty(licencePhotoId)) {
            return;
        }
        final int photoViewId = isFront ? R.id.driver_photo_front : R.id.driver_photo_back;
        // Shows the side's spinner until any outcome of the request.
        final ProgressBar progressBar = (ProgressBar) findViewById(isFront ? R.id.driver_photo_front_progress_bar : R.id.driver_photo_back_progress_bar);

        progressBar.setVisibility(View.VISIBLE);

        String apiCommand = "getImage";
        // Image type 1 asks for the front and 2 for the back of the same licence image id.
        int imageType = isFront ? 1 : 2;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("imageId", licencePhotoId);
        params.put("imageType", imageType);

        String baseUrl = ApiEnvironments.getBaseUrl();
        UserProfile profile = UserProfile.loadLoggedInUser();
        long dealerId = dealershipId;
        ApiRequest apiRequest = new ApiRequest(apiCommand, baseUrl, params, profile, dealerId);
        // The bitmap is decoded in onResponse and applied in onComplete; every other outcome just
        // hides the spinner.
        apiRequest.execute(new ApiRequest.ApiCallback2() {
            public Bitmap bmp = null;

            @Override
            public final boolean onComplete() {
                progressBar.setVisibility(View.GONE);
                if (bmp != null) {
                    setDriverPhoto(photoViewId, bmp, false);
                }
                return false;
            }

            @Override
            public final void onConnectionError(String message) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onResponse(HttpResponse response) {
                bmp = ApiRequest.ApiCallback2.decodeBitmap(response);
            }

            @Override
            public final void onSuccess(JSONObject json) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onFinish() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onServerError(int statusCode, String message, JSONObject json) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onCancel() {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Kept so setDriverPhoto and resetDriverPhotos can cancel it before a late result
        // overwrites a newer photo.
        if (isFront) {
            frontPhotoRequest = apiRequest;
        } else {
            backPhotoRequest = apiRequest;
        }
    }

    public final void loadLicencePhoto(String path, boolean isFront) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final int photoViewId = isFront ? R.id.driver_photo_front : R.id.driver_photo_back;
        final ProgressBar progressBar = (ProgressBar) findViewById(isFront ? R.id.driver_photo_front_progress_bar : R.id.driver_photo_back_progress_bar);

        progressBar.setVisibility(View.VISIBLE);

        // Same flow as loadLicencePhotoFromUrl, but fetching a direct image URL; the task is kept
        // so it can be cancelled.
        final HttpFetchTask httpFetchTask = new HttpFetchTask(path);
        httpFetchTask.execute(new ApiRequest.ApiCallback2() {

            public Bitmap bitmap = null;

            @Override
            public final boolean onComplete() {
                progressBar.setVisibility(View.GONE);

                if (bitmap != null) {
                    setDriverPhoto(photoViewId, bitmap, false);
                }
                return false;
            }

            @Override
            public final void onConnectionError(String message) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onResponse(HttpResponse response) {
                bitmap = ApiRequest.ApiCallback2.decodeBitmap(response);
            }

            @Override
            public final void onSuccess(JSONObject json) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onFinish() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onServerError(int i, String s, JSONObject json) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onCancel() {
                progressBar.setVisibility(View.GONE);
            }
        });
        if (isFront) {
            frontPhotoDownload = httpFetchTask;
        } else {
            backPhotoDownload = httpFetchTask;
        }
    }

    public final void setDriverPhoto(int photoViewId, Bitmap bitmap, boolean scanText) {
        // Resizes first, so the stored bitmap, the upload and the preview all use the same image.
        Bitmap resized = AppUtils.resizeBitmap(bitmap);
        // Only the front id selects the front; any other id is treated as the back. Pending loads
        // for that side are cancelled so they cannot replace this photo.
        if (photoViewId == R.id.driver_photo_front) {
            if (frontPhotoRequest != null) {
                frontPhotoRequest.cancel();
            }
            if (frontPhotoDownload != null) {
                frontPhotoDownload.cancel();
            }
            driverLicenceFront = resized;
            // Only camera captures are scanned; restored and downloaded photos are shown as they
            // are.
            if (scanText) {
                scanPhotoText(resized, true, null);
            }
        } else {
            if (backPhotoRequest != null) {
                backPhotoRequest.cancel();
            }
            if (backPhotoDownload != null) {
                backPhotoDownload.cancel();
            }
            driverLicenceBack = resized;
            if (scanText) {
                scanPhotoText(resized, false, null);
            }
        }
        ImageView photoView = (ImageView) findViewById(photoViewId);
        photoView.setImageBitmap(resized);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public final void scanPhotoText(Bitmap bmp, boolean isFront, String fileName) {

        if(bmp == null){
            return;
        }

        Log.d(TAG, String.format("image size: %dx%d", bmp.getWidth(), bmp.getHeight()));

        // Text is recognised with rotation 0 and passed to LicenceScanResultHandler with the side;
        // failures are only logged.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener(new LicenceScanResultHandler(this, bmp, fileName, isFront, 0))
                .addOnFailureListener(e -> Log.e(TAG, "text recognition failed", e));
    }

    public void setupDriverFields() {
        additionalDriverFieldsContainer = (LinearLayout) findViewById(R.id.llAdditionalDriverFieldsContainer);

        // The add buttons and the photo views both open the camera for their side; 9003 is the
        // request code for additional documents.
        bindPhotoButton(R.id.driver_photo_front_button, RC_LICENCE_PHOTO1);
        bindPhotoButton(R.id.driver_photo_front, RC_LICENCE_PHOTO1);
        bindPhotoButton(R.id.driver_photo_back_button, RC_LICENCE_PHOTO2);
        bindPhotoButton(R.id.driver_photo_back, RC_LICENCE_PHOTO2);
        bindPhotoButton(R.id.btDriverDocumentsAdd, 9003);

        findViewById(R.id.driver_photo_front).setBackgroundResource(R.drawable.drawable_roundcorner_box);
        findViewById(R.id.driver_photo_back).setBackgroundResource(R.drawable.drawable_roundcorner_box);

        EditText licenceNumber = (EditText)findViewById(R.id.driver_field_text_licence_number);
        EditText firstName = (EditText) findViewById(R.id.driver_field_text_firstname);
        EditText lastName = (EditText) findViewById(R.id.driver_field_text_lastname);

        EditText email = (EditText)findViewById(R.id.driver_field_text_email);
        EditText phone = (EditText)findViewById(R.id.driver_field_text_phone);
        EditText postcode = (EditText)findViewById(R.id.driver_field_text_postcode);

        RadioButton male = (RadioButton) findViewById(R.id.btn_gender_male);

        Button age_btn = (Button) findViewById(R.id.btn_driver_age);
        Button leadSource_btn = (Button) findViewById(R.id.btn_driver_lead_source);

        EditText[] addressFields = new EditText[7];
        addressFields[0] = (EditText) findViewById(R.id.driver_field_text_unit);
        addressFields[1] = (EditText) findViewById(R.id.driver_field_text_streetNumber);
        addressFields[2] = (EditText) findViewById(R.id.driver_field_text_streetName);
        addressFields[3] = (EditText) findViewById(R.id.driver_field_text_suburb);
        addressFields[4] = (EditText) findViewById(R.id.driver_field_text_city);
        addressFields[5] = (EditText) findViewById(R.id.driver_field_text_state);
        addressFields[6] = (EditText) findViewById(R.id.driver_field_text_country);

        // The RO number becomes required only for non-self-loan flows whose settings require it.
        if(!isSelfLoan && driveSettings.roNumberRequired) {
            FormValidator.attachRequiredValidator(findViewById(R.id.driver_field_text_RO_number));
        }

        FormValidator.attachRequiredValidator(licenceNumber);
        FormValidator.attachRequiredValidator(firstName);
        FormValidator.attachRequiredValidator(lastName);

        // Email and phone are optional unless the settings require them.
        FormValidator.attachEmailValidator(email, !driveSettings.emailRequired);
        FormValidator.attachPhoneValidator(phone, !driveSettings.telephoneRequired);

        postcode.setOnFocusChangeListener(
                new RequiredFocusListener(!driveSettings.postcodeRequired)
        );

        licenceNumber.addTextChangedListener(new DriveStartTextWatcher(this));
        firstName.addTextChangedListener(new DriveStartTextWatcher(this));
        lastName.addTextChangedListener(new DriveStartTextWatcher(this));
        email.addTextChangedListener(new DriveStartTextWatcher(this));
        phone.addTextChangedListener(new DriveStartTextWatcher(this));
        postcode.addTextChangedListener(new DriveStartTextWatcher(this));

        male.setOnCheckedChangeListener(new StartDriveCheckedListener(this));

        age_btn.addTextChangedListener(new DriveStartTextWatcher(this));
        leadSource_btn.addTextChangedListener(new DriveStartTextWatcher(this));

        // Every address field gets a general watcher, then a second, address-specific watcher; the
        // postcode also gets the address watcher.
        for (EditText field : addressFields) {
            field.addTextChangedListener(new DriveStartTextWatcher(this));
        }

        for (EditText field : addressFields) {
            field.addTextChangedListener(new DriverAddressWatcher(this));
        }
        postcode.addTextChangedListener(new DriverAddressWatcher(this));

        phone.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        AppUtils.hideKeyboard(ActivityStartDrive.this);
                        return false;
                    }
                }
        );

        if(isLoanPurpose()){
            FeatureFlags flags = dealership.getFeatureSettings();
            // A loan starts as a self-loan when the intent asks for it, it was one before
            // recreation, or the dealership lacks feature flag 8, so a dealership without that
            // flag can only make self-loans.
            setSelfLoan(isSelfLoanPurpose() || isSelfLoan || !flags.hasFlag(8));
        }
        setupLeadSources();
        setupRecentCustomerField();

        // restore driver photos, documents and button texts
        loadDriverDetails();
    }

    public final void loadDriverDetails() {
        // Restores photos without scanning, then documents for non-self-loan flows, then the age
        // and lead source texts; on a fresh start those texts are null and the buttons stay empty.
        if (driverLicenceFront != null) {
            setDriverPhoto(R.id.driver_photo_front, driverLicenceFront, false);
        }
        if (driverLicenceBack != null) {
            setDriverPhoto(R.id.driver_photo_back, driverLicenceBack, false);
        }
        if (!isSelfLoan) {
            ArrayList<ImageCacheEntry> documents = driverDocumentPhotos;
            if (documents != null) {
                for (ImageCacheEntry entry : documents) {
                    AppUtils.addThumbnail(this, entry, driverDocumentPhotos, R.id.svDriverDocumentsContainer,
                            R.id.llDriverDocumentsContainer);
                }
                updateDriverDocumentsBackground(true);
            }
        }
        ((Button) findViewById(R.id.btn_driver_age)).setText(driverAge);
        ((Button) findViewById(R.id.btn_driver_lead_source)).setText(leadSourceText);
    }

    public final void setupLeadSources(){
        final Button ageButton = (Button) findViewById(R.id.btn_driver_age);

        ViewTintUtils.applyTint(ageButton.getBackground(), AppUtils.getColor(R.color.black), 6);
        ViewTintUtils.applyTint(findViewById(R.id.btn_driver_lead_source).getBackground(), AppUtils.getColor(R.color.black), 6);

        // When age is optional a "none" item is offered first, and choosing it empties the button.
        final List<String> ageItems = Arrays.asList(getResources().getStringArray(R.array.age_ranges));

        final ArrayList<String> tempItems = new ArrayList<String>(ageItems);
        if(!driveSettings.ageRequired){
            tempItems.add(0, getString(R.string.none));
        }

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if(tempItems.get(which).equals(getString(R.string.none))){
                    ageButton.setText("");
                }else {
                    ageButton.setText(tempItems.get(which));
                }
                FormValidator.applyInvalidButtonTint(ageButton, true);
            }
        };

        ageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String[] itemStrings = new String[tempItems.size()];

                final Dialog dialog = new AlertDialog.Builder(ActivityStartDrive.this)
                        .setItems(tempItems.toArray(itemStrings), listener).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        // Lead sources are loaded from the server; fillDriverFields maps a recent customer's lead
        // source through this list.
        HashMap<String, Object> params1 = new HashMap<String, Object>();
        String baseUrl1 = ApiEnvironments.getBaseUrl();
        UserProfile profile1 = UserProfile.loadLoggedInUser();
        long dealerId1 = dealershipId;
        ApiRequest apiRequest1 = new ApiRequest("queryLeadSources", baseUrl1, params1, profile1, dealerId1);
        startRequest(apiRequest1, new LeadSourceRequestCallback(this, this));
    }

    public static void addAdapterSections(ActivityStartDrive activity, LeadSourceListAdapter adapter, List list, int countBefore, int countAfter){
        // Adds two sections: a header sized from the item counts, then the items themselves bound
        // to the activity's submit state. Each registers a section observer so the combined
        // adapter refreshes with its parts.
        final ListHeaderView listTitle = new ListHeaderView(activity, countBefore, list.size(), countAfter);

        final ArrayList<ListHeaderView> headerList = new ArrayList<ListHeaderView>(1);
        headerList.add(listTitle);

        final LeadSourceArrayAdapter headerAdapter = new LeadSourceArrayAdapter(headerList);

        adapter.sections.list.add(new LeadSourceListAdapter.Section(headerAdapter));
        headerAdapter.registerDataSetObserver(adapter.new SectionObserver());

        final DriveItemAdapter driveAdapter = new DriveItemAdapter(activity, new ArrayList<>(list));
        TradePlateState.EnquirySubmitState submitState = activity.tradePlateSubmitState;
        driveAdapter.selectedSource = activity;
        driveAdapter.selectedSourceState = submitState;
        adapter.sections.list.add(new LeadSourceListAdapter.Section(driveAdapter));
        driveAdapter.registerDataSetObserver(adapter.new SectionObserver());
    }

    public final void setupRecentCustomerField(){
        AutoCompleteTextView customerEntry = (AutoCompleteTextView) findViewById(R.id.driver_field_text_recent_customer);

        // Choosing a recent customer stores it and fills every driver field from it.
        RecentCustomerAdapter.setupAutoComplete(
                this,
                customerEntry,
                getDriveType(),
                dealershipId,
                new RecentCustomerAdapter.CustomerSelectListener() {
                    @Override
                    public final void onCustomerSelected(Driver driver) {
                        selectedDriver = driver;
                        fillDriverFields(ActivityStartDrive.this);
                    }
                }
        );

        customerEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {

                // clear an existing selectedDriver once the user edits the text manually
                if(selectedDriver != null && !s.toString().equals(selectedDriver.getFullName())){
                    // Editing the text so it no longer equals the chosen customer's full name
                    // drops that customer and clears every field, photo and document filled from
                    // it, so no mix of two customers is submitted.
                    selectedDriver = null;

                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_RO_number, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_licence_number, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_firstname, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_lastname, "");

                    ((RadioGroup)findViewById(R.id.radio_group_gender)).clearCheck();

                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_email, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_phone, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.btn_driver_age, "");

                    ViewTintUtils.applyTint(((Button)findViewById(R.id.btn_driver_age)).getBackground(), AppUtils.getColor(R.color.black), 6);

                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_postcode, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_address, "");
                    View addressField = findViewById(R.id.driver_field_text_address);
                    if (addressField != null) {
                        addressField.setTag("");
                    }
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_unit, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_streetNumber, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_streetName, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_suburb, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_city, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_state, "");
                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.driver_field_text_country, "");

                    AppUtils.setTextViewText(ActivityStartDrive.this, R.id.btn_driver_lead_source, "");
                    leadSourceId = -1;

                    ViewTintUtils.applyTint(findViewById(R.id.btn_driver_lead_source).getBackground(), AppUtils.getColor(R.color.black), 6);

                    resetDriverPhotos();
                    resetDriverDocuments();

                    FormViews.applyValues(
                            additionalDriverFieldsContainer,
                            requirements);
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {}
        });
    }


    // Fill driver fields using the selected recent customer
    public static void fillDriverFields(ActivityStartDrive drive){
        // Static, and reached both from the selection listener and from elsewhere with an
        // activity. Returns at once when no customer is selected.
        if(drive.selectedDriver == null){
            return;
        }

        drive.clearDriverValidation();

        // While set, clearSelectedCustomer ignores calls, so watchers fired by the fills below do
        // not drop the customer being filled.
        drive.fillingDriverFields = true;
        try {
            String extId = drive.selectedDriver.extId;
            // store the id on the autocomplete text view
            View customerView = drive.findViewById(R.id.driver_field_text_recent_customer);

            if(customerView != null){
                customerView.setTag(extId);
            }
            // Licence and driver details

            AppUtils.setTextViewText(drive, R.id.driver_field_text_RO_number, drive.selectedDriver.roNumber);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_licence_number, drive.selectedDriver.licenceNumber);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_firstname, drive.selectedDriver.firstName);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_lastname, drive.selectedDriver.lastName);

            // Gender is "m" or "f"; any other value leaves both buttons as they were.
            if (drive.selectedDriver.gender.equals("m")) {
                ((RadioButton) drive.findViewById(R.id.btn_gender_male)).setChecked(true);

            } else if (drive.selectedDriver.gender.equals("f")) {
                ((RadioButton) drive.findViewById(R.id.btn_gender_female)).setChecked(true);
            }

            AppUtils.setTextViewText(drive, R.id.driver_field_text_email, drive.selectedDriver.email);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_phone, drive.selectedDriver.telephone);

            // format the age range as "NN - NN" followed by the age suffix
            final String ageLabel = drive.selectedDriver.age;
            final String ageUnit = drive.getString(R.string.driver_field_label_age_suffix);
            // "25-34" becomes "25 - 34" with the age suffix appended; buildDriverFields strips
            // letters and spaces to send it back as "25-34".
            final String driverAgeDescription = TextUtils.isEmpty(ageLabel) ? "" : ageLabel.replace("-", " - ").concat(ageUnit);
            AppUtils.setTextViewText(drive, R.id.btn_driver_age, driverAgeDescription);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_postcode, drive.selectedDriver.postcode);

            // Address
            AppUtils.setTextViewText(drive, R.id.driver_field_text_unit, drive.selectedDriver.unit);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_streetNumber, drive.selectedDriver.streetNumber);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_streetName, drive.selectedDriver.streetName);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_suburb, drive.selectedDriver.suburb);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_city, drive.selectedDriver.city);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_state, drive.selectedDriver.state);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_country, drive.selectedDriver.country);
            Driver driver = drive.selectedDriver;
            // The joined address fills the summary field and its tag takes the customer's place
            // id, as a lookup would.
            String address = AppUtils.joinAddress(driver.unit, driver.streetNumber, driver.streetName, driver.suburb, driver.city, driver.state, driver.country, driver.postcode);
            AppUtils.setTextViewText(drive, R.id.driver_field_text_address, address);

            String placeId = drive.selectedDriver.placeId;
            View address2 = drive.findViewById(R.id.driver_field_text_address);

            if(address2 != null){
                address2.setTag(placeId);
            }

            //Lead Source
            String currentLeadSourceText = "None";
            int currentLeadSourceId = -1;

            // If several lead sources share the customer's id the last one wins; with no match the
            // button shows "None" and the id becomes -1, which validation treats as unselected.
            for(LeadSource leadSourceBrowse : drive.leadSources){
                int browseId = leadSourceBrowse.id;
                if(browseId == drive.selectedDriver.leadSource){
                    currentLeadSourceText = leadSourceBrowse.description;
                    currentLeadSourceId = browseId;
                }
            }

            AppUtils.setTextViewText(drive, R.id.btn_driver_lead_source, currentLeadSourceText);
            drive.leadSourceId = currentLeadSourceId;

            FormViews.applyValues(drive.additionalDriverFieldsContainer, drive.requirements);
            FormViews.applyFieldValues(drive.selectedDriver.additionalDriverInfo, drive.additionalDriverFieldsContainer, drive.requirements);

            // download the licence photo if one is provided
            if(drive.isFieldEnabled(ConsentRule.FieldKind.driverLicenceImage)) {
                String licencePhotoId = drive.selectedDriver.licenseId;

                // A licence image id other than empty or "0" loads both sides through getImage;
                // otherwise the stored front and rear URLs are fetched, if a front URL exists.
                if (licencePhotoId != null && !licencePhotoId.isEmpty() && !licencePhotoId.equals("0")) {
                    drive.loadLicencePhotoFromUrl(licencePhotoId, true);
                    drive.loadLicencePhotoFromUrl(licencePhotoId, false);
                } else if(!TextUtils.isEmpty(drive.selectedDriver.licenseFrontImageUrl)){
                    drive.loadLicencePhoto(drive.selectedDriver.licenseFrontImageUrl, true);
                    drive.loadLicencePhoto(drive.selectedDriver.licenseRearImageUrl, false);
                }
            }

            // Old documents are cleared before the customer's URLs are queued, so documents from
            // an earlier customer never mix in.
            drive.resetDriverDocuments();
            if(drive.isFieldEnabled(ConsentRule.FieldKind.driverAdditionalDocuments)){
                List<String> urls = drive.selectedDriver.driverDocumentUrls;
                if(urls != null && !urls.isEmpty()){
                    drive.pendingDocumentUrls = drive.selectedDriver.driverDocumentUrls;
                    drive.loadDriverDocuments();
                }
            }

        }catch(NullPointerException e){
            // A missing value in the customer stops filling at that point; the fields filled so
            // far stay and the flag below is still cleared.
            e.printStackTrace();
        }
        drive.fillingDriverFields = false;
    }

    public final void resetDriverDocuments(){
        // Stops the running fetch and drops the queue and photos, then clears the thumbnails and
        // resets the section's background.
        if(documentDownload != null){
            documentDownload.cancel();
            documentDownload = null;
        }
        pendingDocumentUrls = null;

        driverDocumentPhotos = null;

        ViewGroup container = (ViewGroup) findViewById(R.id.llDriverDocumentsContainer);

        if(container != null){
            container.removeAllViews();
        }

        updateDriverDocumentsBackground(true);
    }

    public final void clearSelectedCustomer(){
        // Ignored while fillDriverFields runs; otherwise drops the chosen customer and empties the
        // autocomplete.
        if(fillingDriverFields){
            return;
        }

        if(selectedDriver != null){

            selectedDriver = null;
            ((AutoCompleteTextView)findViewById(R.id.driver_field_text_recent_customer)).setText("");
        }
    }

    public final void resetDriverPhotos() {
        // cancel any downloads if they're in progress
        if (frontPhotoRequest != null) {
            // Each load is cancelled before the views go back to the add-photo icon, so a late
            // download cannot refill a cleared slot.
            frontPhotoRequest.cancel();
        }
        if (frontPhotoDownload != null) {
            frontPhotoDownload.cancel();
        }
        if (backPhotoRequest != null) {
            backPhotoRequest.cancel();
        }
        if (backPhotoDownload != null) {
            backPhotoDownload.cancel();
        }
        final int[] ids = new int[]{
                R.id.driver_photo_front,
                R.id.driver_photo_back
        };
        for (int i = 0; i < ids.length; i++) {
            ImageView iv = (ImageView) findViewById(ids[i]);
            iv.setImageResource(R.drawable.ic_addphoto);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        driverLicenceFront = null;
        driverLicenceBack = null;
    }

    /**
     * A missing tag counts as unchecked, so the first click checks the view.
     */
    public View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleOption(v, (v.getTag() == null || !(Boolean) v.getTag()));
        }
    };

    public final void toggleOption(View view, boolean checked) {
        // The tag holds the state that isViewChecked and buildDriverFields read. Checked views are
        // green, except unaccompanied, which is red; unchecked views are grey.
        view.setTag(Boolean.valueOf(checked));
        view.setBackgroundResource(checked
                ? (view.getId() == R.id.startdrive_unaccompanied ? R.drawable.selector_button_red : R.drawable.selector_button_green)
                : R.drawable.selector_button_grey);
        if (view instanceof TextView) {
            // TextViews, including buttons, also show a checkbox drawable at the right.
            int checkboxDrawable = checked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked;
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, checkboxDrawable, 0);
        }
    }

    public final void finishDriverStep(){
        // Opens the signature with action 1, 2 or 3 after the drive type and the phone number only
        // when the phone field is visible.
        int action = isTestDrivePurpose() ? 1 : (isSelfLoan ? 3 : 2);

        TextView telephone = (TextView) findViewById(R.id.driver_field_text_phone);
        String phone = telephone.getVisibility() == View.VISIBLE ? telephone.getText().toString() : "";
        startSignature(action, phone, false);
    }

    /**
     * Written by updateDriverFieldVisibility and read by buildDriverFields to decide whether the
     * place id is sent.
     */
    public boolean hasAddressFields = false;

    /**
     * Turning self-loan on needs feature flag 16 and, when the settings require the user's licence
     * image, a profile that has one. Turning it off needs feature flag 8. Each refusal shows a
     * dialog and returns false.
     */
    public final boolean canToggleSelfLoan(boolean enableSelfLoan) {
        FeatureFlags flags = dealership.getFeatureSettings();
        if (enableSelfLoan) {
            if (!flags.hasFlag(16)) {
                AppUtils.createOkDialogWithListener(this, getString(R.string.not_available),
                        getString(R.string.self_loan_not_enabled), new StartDriveDialogClickListener(this, 0)).show();
                return false;
            }
            if (driveSettings.selfLicenseImageRequired && !UserProfile.loadLoggedInUser().hasLicenseImage) {
                AppUtils.createYesNoDialog(this, getString(R.string.startdrive_selfloan_license_required_title),
                        getString(R.string.startdrive_selfloan_license_required_message),
                        new StartDriveDialogClickListener(this, 1), new DismissClickListener(4)).show();
                return false;
            }
        } else if (!flags.hasFlag(8)) {
            AppUtils.createOkDialog(this, getString(R.string.not_available),
                    getString(R.string.loan_not_enabled)).show();
            return false;
        }
        return true;
    }

    public final void setSelfLoan(boolean selfLoan) {
        // Switching either way clears the licence number and loads or clears name, email and phone
        // from the logged-in profile; turning it on also drops licence photos. Additional fields
        // are reset and their visibility recomputed for the new drive type.
        isSelfLoan = selfLoan;
        if (selfLoan) {
            AppUtils.hideKeyboard(this);
            resetDriverPhotos();
        }
        TextView licenceField = (TextView) findViewById(R.id.driver_field_text_licence_number);
        TextView firstNameField = (TextView) findViewById(R.id.driver_field_text_firstname);
        TextView lastNameField = (TextView) findViewById(R.id.driver_field_text_lastname);
        TextView emailField = (TextView) findViewById(R.id.driver_field_text_email);
        TextView phoneField = (TextView) findViewById(R.id.driver_field_text_phone);
        UserProfile profile = UserProfile.loadLoggedInUser();
        licenceField.setText("");
        // a self-loan is made by the logged in user
        firstNameField.setText(selfLoan ? profile.firstName : "");
        lastNameField.setText(selfLoan ? profile.lastName : "");
        emailField.setText(selfLoan ? profile.email : "");
        phoneField.setText(selfLoan ? profile.telephone : "");
        FormViews.applyValues(additionalDriverFieldsContainer, requirements);
        FormViews.updateVisibility(additionalDriverFieldsContainer, requirements, acceptedConsentIds, getDriveType());
        clearDriverValidation();
    }

    public final boolean validateDriverStep(){

        AppUtils.hideKeyboard(this);

        // Earlier highlights are cleared first so only the current failures show.
        clearDriverValidation();

        final StartDriveActivity.ValidationResult validationResult = validateLayout(additionalDriverFieldsContainer);

        StringBuilder errorMessage = new StringBuilder("Please fix the highlighted fields before proceeding.");

        if(!validationResult.result){
            for (String error : validationResult.errors) {
                errorMessage.append("\n");
                errorMessage.append(error);
            }
        }

        // A self-loan checks only the generated fields, plus the self-loan permission again when
        // the intent fixes self-loan.
        if(isSelfLoan){
            if(isSelfLoanPurpose() && !canToggleSelfLoan(true)){
                return false;
            }

            if(!validationResult.result){
                AppUtils.createOkDialog(this, "Invalid fields", errorMessage.toString()).show();
            }
            return validationResult.result;
        }

        // Every check runs independently so all invalid fields are highlighted together.
        boolean valid = true;

        if(isFieldEnabled(ConsentRule.FieldKind.driverRoNumber) && TextUtils.isEmpty(((TextView) findViewById(R.id.driver_field_text_RO_number)).getText())) {

            ((EditText)findViewById(R.id.driver_field_text_RO_number)).setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);

            valid = false;
        }

        if(isFieldEnabled(ConsentRule.FieldKind.driverLicenceNumber) && TextUtils.isEmpty(((TextView) findViewById(R.id.driver_field_text_licence_number)).getText())) {

            ((EditText)findViewById(R.id.driver_field_text_licence_number)).setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);

            valid = false;
        }

        if(!isSelfLoan && isFieldEnabled(ConsentRule.FieldKind.driverFirstName) && !FormValidator.validateRequiredById(R.id.driver_field_text_firstname, this)){
            valid = false;
        }

        if(!isSelfLoan && isFieldEnabled(ConsentRule.FieldKind.driverLastName) && !FormValidator.validateRequiredById(R.id.driver_field_text_lastname, this)){
            valid = false;
        }

        if(isFieldEnabled(ConsentRule.FieldKind.driverGender)){
            boolean selected = ((RadioGroup) findViewById(R.id.radio_group_gender)).getCheckedRadioButtonId() != -1;

            if (!selected) {
                FormValidator.styleGenderRadioButtons(this, false);
                valid = false;
            }
        }

        if(isFieldEnabled(ConsentRule.FieldKind.driverAge) && TextUtils.isEmpty(((Button) findViewById(R.id.btn_driver_age)).getText())){
            FormValidator.applyInvalidButtonTint((Button)findViewById(R.id.btn_driver_age), false);
            valid = false;
        }

        if(!isSelfLoan && isFieldEnabled(ConsentRule.FieldKind.driverEmail) && !FormValidator.validateEmail((TextView)findViewById(R.id.driver_field_text_email), !driveSettings.emailRequired)){
            valid = false;
        }

        if(!isSelfLoan && isFieldEnabled(ConsentRule.FieldKind.driverPhone) && !FormValidator.validatePhone((TextView)findViewById(R.id.driver_field_text_phone), !driveSettings.telephoneRequired)){
            valid = false;
        }

        // A postcode failure also colours the address buttons red when the address is required,
        // since the postcode may be hidden behind manual entry.
        if(isFieldEnabled(ConsentRule.FieldKind.driverAddressPostCode) && !FormValidator.validateMaxLength((TextView)findViewById(R.id.driver_field_text_postcode), false)){

            if(driveSettings.addressRequired && !FormValidator.validateMaxLength((TextView)findViewById(R.id.driver_field_text_postcode), false)){
                setAddressButtonColors(false);
            }
            valid = false;
        }

        // An empty button or an id of -10 or -1 counts as no lead source.
        if(isFieldEnabled(ConsentRule.FieldKind.driverLeadSource)
                && ( TextUtils.isEmpty(((Button) findViewById(R.id.btn_driver_lead_source)).getText()) || ((leadSourceId == -10) || (leadSourceId == -1)))) {
            FormValidator.applyInvalidButtonTint((Button) findViewById(R.id.btn_driver_lead_source), false);
            valid = false;
        }

        // Mode 1 needs both sides. Other modes accept no photos at all, but once one side is given
        // the other is required; for example a front alone marks the back.
        if (isFieldEnabled(ConsentRule.FieldKind.driverLicenceImage)) {
            // ensure that driver images are collected
            boolean damageDealerNoPhoto = driverLicenceFront == null;
            boolean damageCustomerNoPhoto = driverLicenceBack == null;

            if (driveSettings.driverLicenceImageMode != 1 && damageDealerNoPhoto && damageCustomerNoPhoto) {
                damageDealerNoPhoto = false;
                damageCustomerNoPhoto = false;
            }
            if (damageDealerNoPhoto) {
                findViewById(R.id.driver_photo_front).setBackgroundResource(R.drawable.drawable_roundcorner_box_highlighted);
                valid = false;
            }
            if (damageCustomerNoPhoto) {
                findViewById(R.id.driver_photo_back).setBackgroundResource(R.drawable.drawable_roundcorner_box_highlighted);
                valid = false;
            }
        }

        if(isFieldEnabled(ConsentRule.FieldKind.driverAdditionalDocuments)){
            // Documents are required unless the mode is 0 or 2.
            boolean requireDocuments = !(driveSettings.additionalDriverDocumentsMode == 0 || driveSettings.additionalDriverDocumentsMode == 2);

            if(requireDocuments && (driverDocumentPhotos == null || driverDocumentPhotos.isEmpty())){
                updateDriverDocumentsBackground(false);
                valid = false;
            }
        }

        // The dialog is shown before the download check below, so a download still running alone
        // only gives the toast.
        if(!valid || !validationResult.result) {
            AppUtils.createOkDialog(this, "Invalid fields", errorMessage.toString()).show();
        }

        // A document download still running blocks the step when documents are enabled; when they
        // are not, the download is cancelled and does not block.
        if(documentDownload != null){
            if(isFieldEnabled(ConsentRule.FieldKind.driverAdditionalDocuments)) {
                Toast.makeText(this, App.instance.getResources().getString(R.string.please_wait_for_download), Toast.LENGTH_SHORT).show();
                valid = false;
            } else{
                try{
                    documentDownload.cancel();
                    documentDownload = null;
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        return valid && validationResult.result;
    }

    public final void setAddressButtonColors(boolean fixedColor){
        Button btnLookup = (Button) findViewById(R.id.btn_address_lookup);
        Button btnManual = (Button) findViewById(R.id.btn_address_manual_entry);

        // The normal colour uses the themed colour list on API 23 and above, and the plain lookup
        // below that.
        if (fixedColor) {
            ColorStateList updatedColorList;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                updatedColorList = getResources().getColorStateList(R.color.blue_text_button, getTheme());
            } else {
                updatedColorList = getResources().getColorStateList(R.color.blue_text_button);
            }
            btnLookup.setTextColor(updatedColorList);
            btnManual.setTextColor(updatedColorList);

        } else {
            btnLookup.setTextColor(Color.RED);
            btnManual.setTextColor(Color.RED);
        }
    }

    public final void clearDriverValidation(){
        // Resets every highlight that validateDriverStep can set, including the address button
        // colours and the generated form fields.
        FormValidator.applyFieldBackgroundById(this, R.id.driver_field_text_licence_number);
        FormValidator.applyFieldBackgroundById(this, R.id.driver_field_text_firstname);
        FormValidator.applyFieldBackgroundById(this, R.id.driver_field_text_lastname);
        FormValidator.applyFieldBackgroundById(this, R.id.driver_field_text_email);
        FormValidator.applyFieldBackgroundById(this, R.id.driver_field_text_phone);
        FormValidator.applyFieldBackgroundById(this, R.id.driver_field_text_RO_number);
        FormValidator.applyFieldBackgroundById(this, R.id.driver_field_text_postcode);

        FormValidator.styleGenderRadioButtons(this, true);

        FormValidator.applyInvalidButtonTint((Button)findViewById(R.id.btn_driver_lead_source), true);

        Button ageButton = (Button)findViewById(R.id.btn_driver_age);
        FormValidator.applyInvalidButtonTint(ageButton, true);

        findViewById(R.id.driver_photo_front).setBackgroundResource(R.drawable.drawable_roundcorner_box);
        findViewById(R.id.driver_photo_back).setBackgroundResource(R.drawable.drawable_roundcorner_box);

        updateDriverDocumentsBackground(true);
        setAddressButtonColors(true);

        FormViews.applyValidity(
                additionalDriverFieldsContainer,
                requirements);
    }

    public final HashMap<String, Object> buildDriverFields() {
        // Name, RO number, licence, email and phone are sent whenever enabled, even if empty;
        // address parts, age and postcode only when non-empty.
        final HashMap<String, Object> params = new HashMap<String, Object>();

        if(isFieldEnabled(ConsentRule.FieldKind.driverRoNumber)) {
            params.put("RONumber", AppUtils.getTextViewText(this, R.id.driver_field_text_RO_number));
        }
        if(isFieldEnabled(ConsentRule.FieldKind.driverFirstName)) {
            params.put("firstName", AppUtils.getTextViewText(this, R.id.driver_field_text_firstname));
        }
        if(isFieldEnabled(ConsentRule.FieldKind.driverLastName)) {
            params.put("lastName", AppUtils.getTextViewText(this, R.id.driver_field_text_lastname));
        }
        if(isFieldEnabled(ConsentRule.FieldKind.driverLicenceNumber)) {
            params.put("licenceNumber", AppUtils.getTextViewText(this, R.id.driver_field_text_licence_number));
        }
        if(isFieldEnabled(ConsentRule.FieldKind.driverEmail)) {
            params.put("email", AppUtils.getTextViewText(this, R.id.driver_field_text_email));
        }
        if(isFieldEnabled(ConsentRule.FieldKind.driverPhone)) {
            params.put("telephone", AppUtils.getTextViewText(this, R.id.driver_field_text_phone));
        }
        if (hasAddressFields) {
            String placeId = AppUtils.getViewTag(this, R.id.driver_field_text_address);
            if (!TextUtils.isEmpty(placeId)) {
                params.put("placeId", placeId);
            }
        }
        if (isFieldEnabled(ConsentRule.FieldKind.driverAddressUnit)) {
            String unit = AppUtils.getTextViewText(this, R.id.driver_field_text_unit);
            if (!TextUtils.isEmpty(unit)) {
                params.put("unit", unit);
            }
        }
        if (isFieldEnabled(ConsentRule.FieldKind.driverAddressStreetNumber)) {
            String streetNumber = AppUtils.getTextViewText(this, R.id.driver_field_text_streetNumber);
            if (!TextUtils.isEmpty(streetNumber)) {
                params.put("streetNumber", streetNumber);
            }
        }
        if (isFieldEnabled(ConsentRule.FieldKind.driverAddressStreetName)) {
            String street = AppUtils.getTextViewText(this, R.id.driver_field_text_streetName);
            if (!TextUtils.isEmpty(street)) {
                params.put("streetName", street);
            }
        }
        if (isFieldEnabled(ConsentRule.FieldKind.driverAddressSuburb)) {
            String suburb = AppUtils.getTextViewText(this, R.id.driver_field_text_suburb);
            if (!TextUtils.isEmpty(suburb)) {
                params.put("suburb", suburb);
            }
        }
        if (isFieldEnabled(ConsentRule.FieldKind.driverAddressCity)) {
            String city = AppUtils.getTextViewText(this, R.id.driver_field_text_city);
            if (!TextUtils.isEmpty(city)) {
                params.put("city", city);
            }
        }
        if (isFieldEnabled(ConsentRule.FieldKind.driverAddressState)) {
            String state = AppUtils.getTextViewText(this, R.id.driver_field_text_state);
            if (!TextUtils.isEmpty(state)) {
                params.put("state", state);
            }
        }
        if (isFieldEnabled(ConsentRule.FieldKind.driverAddressCountry)) {
            String country = AppUtils.getTextViewText(this, R.id.driver_field_text_country);
            if (!TextUtils.isEmpty(country)) {
                params.put("country", country);
            }
        }
        if (isFieldEnabled(ConsentRule.FieldKind.driverAddressPostCode)) {
            String postcode = AppUtils.getTextViewText(this, R.id.driver_field_text_postcode);
            if (!TextUtils.isEmpty(postcode)) {
                params.put("postcode", postcode);
            }
        }

        if (isFieldEnabled(ConsentRule.FieldKind.driverAge)) {

            String age = "";
            Button ageButton = (Button) findViewById(R.id.btn_driver_age);
            if (ageButton != null) {
                String rawAge = ageButton.getText().toString();
                if (!TextUtils.isEmpty(rawAge)) {
                    // Removes letters, whitespace and "|" characters, so "25 - 34 years" becomes
                    // "25-34".
                    age = rawAge.replaceAll("[[a-zA-Z]|\\s]+", "");// strip letters and spaces
                }
            }
            if (!TextUtils.isEmpty(age)) {
                params.put("age", age);
            }
        }

        if(isFieldEnabled(ConsentRule.FieldKind.driverGender) && getSelectedGender() != null){
            params.put("gender", getSelectedGender());
        }

        // -10 and -1 both mean no lead source, so neither is sent.
        if (isFieldEnabled(ConsentRule.FieldKind.driverLeadSource)
                && leadSourceId != -10 && leadSourceId != -1) {
            params.put("leadSourceId", leadSourceId);
        }

        // Attach flag for sending the terms email. Not required for enquiry only
        if (!(this instanceof ActivityEnquiryOnly)) {

            // An address typed on the terms page replaces the driver email sent above.
            if(isEmailTermsVisible()){
                // there is an explicitly entered email address to use for T&C email
                params.put("email", AppUtils.getTextViewText(this, R.id.text_field_email_terms_target));
            }

            boolean sendTermsAndConditionsFlag = isEmailTermsVisible();

            if(!sendTermsAndConditionsFlag){
                View emailInviteView = findViewById(R.id.checkbox_email_terms_permission);
                // Without that address, the email is sent only when the checkbox is visible and
                // ticked.
                sendTermsAndConditionsFlag = (emailInviteView.getTag() != null) && (Boolean) emailInviteView.getTag() && emailInviteView.getVisibility() == View.VISIBLE;
            }
            params.put("sendTCEmail", sendTermsAndConditionsFlag ? 1 : 0);
        }
        return params;
    }

    @Nullable
    public final String getSelectedGender() {
        // Female is checked first; with neither button checked the result is null and no gender is
        // sent.
        if (((RadioButton) findViewById(R.id.btn_gender_female)).isChecked()) {
            return "f";
        }
        if (((RadioButton) findViewById(R.id.btn_gender_male)).isChecked()) {
            return "m";
        }
        return null;
    }

    public final String getAcceptedConsentsString() {
        final StringBuilder builder = new StringBuilder();

        // Ids [3, 7] give "3,7"; an empty list gives "" because the trailing-comma removal runs
        // only on a non-empty builder.
        for (int i = 0; i < acceptedConsentIds.size(); i++) {
            builder.append(acceptedConsentIds.get(i).toString());
            builder.append(",");
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    public final void setupConsents(JSONArray consentArray, JSONArray legalNoticeArray, boolean resetAcceptedStatus) {

        // Rebuilds the list from scratch: each consent and legal notice gets a text view, and
        // entries in checkbox mode also get a tappable option tagged with the consent id.
        ViewGroup consentList = (LinearLayout)findViewById(R.id.llConsents);
        consentList.removeAllViews();

        // With neither array the consents page is skipped, since the next-button checks look for a
        // non-empty list.
        if(consentArray == null && legalNoticeArray == null) {
            consents = null;
            return;
        }

        consents = FormOption.parseOptions(consentArray);
        ArrayList consentData2 = FormOption.parseOptions(legalNoticeArray);

        // append the legal notices to the consents
        consents.addAll(consentData2);

        // Legal notices follow the consents, so the list keeps the server's consent order first.
        if(consents.size() < 1){
            return;
        }

        int margin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
        int smallMargin = getResources().getDimensionPixelSize(R.dimen.margin_small);

        final ViewGroup.MarginLayoutParams score_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        score_layoutParams.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, margin, margin);
        lp.gravity = Gravity.RIGHT;

        ConsentListAdapter listAdapter = new ConsentListAdapter();
        listAdapter.padding = margin;

        // A reset drops earlier acceptances; each checkbox then starts from checkedByDefault,
        // otherwise from whether its id was accepted before.
        if(resetAcceptedStatus){
            acceptedConsentIds = new ArrayList<Integer>();
        }

        for(int i = 0; i < consents.size(); i++){

            FormOption data = (FormOption)consents.get(i);
            ConsentView consentField = new ConsentView(this);

            consentField.setLayoutParams(score_layoutParams);
            consentField.setCurrentConfig(listAdapter);
            consentField.setBackgroundColor(Color.TRANSPARENT);

            String content = data.title;
            if(content != null){
                consentField.content = content;
                // The text is applied after the view is posted, so it is set once the view is
                // attached.
                consentField.post(new ConsentTextRunnable(consentField));
            }

            consentList.addView(consentField);

            if("checkbox".equalsIgnoreCase(data.viewMode)){
                TextView option = new TextView(this, null, 0, R.style.Checkbox);

                option.setLayoutParams(lp);
                // The Integer tag links the checkbox to its consent; toggleConsentView and
                // validateConsentsAndContinue read it back.
                option.setTag(Integer.valueOf(data.id));
                option.setText(data.checkboxTitle);
                option.setBackgroundResource(R.drawable.selector_button_grey);

                consentList.addView(option);

                option.setOnClickListener(consentClickListener);

                toggleConsentView(option, resetAcceptedStatus ? data.checkedByDefault : acceptedConsentIds.contains(Integer.valueOf(data.id)));
            }
        }
    }

    public final void toggleConsentView(TextView view, boolean accepted) {
        int consentId;
        // A view without an Integer tag is left unchanged.
        try {
            consentId = (Integer) view.getTag();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (accepted) {
            if (!acceptedConsentIds.contains(consentId)) {
                acceptedConsentIds.add(Integer.valueOf(consentId));
            }
        } else if (acceptedConsentIds.contains(consentId)) {
            // The index is looked up first because remove with an int argument removes by
            // position, not by value.
            acceptedConsentIds.remove(acceptedConsentIds.indexOf(Integer.valueOf(consentId)));
        }
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                accepted ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked, 0);
        view.setBackgroundResource(accepted ? R.drawable.selector_button_green : R.drawable.selector_button_grey);
    }

    public final void validateConsentsAndContinue(){

        final ArrayList formOptions = consents;
        // Every required consent must be accepted. Each required checkbox is found by its tag and
        // painted green or red, and a failure keeps the user on the page.
        boolean formValid = true;

        if(formOptions != null && formOptions.size() > 0){

            for (FormOption formOption : (ArrayList<FormOption>) consents) {
                if(!formOption.required) {
                    continue;
                }

                boolean isConsentAccepted = acceptedConsentIds.contains(formOption.id);
                formValid = formValid && isConsentAccepted;

                // find the consent's checkbox view by its tag
                int id = formOption.id;
                ViewGroup consentList = (ViewGroup) findViewById(R.id.llConsents);
                View consentView = null;
                for (int i = 0; i < consentList.getChildCount(); i++) {
                    // Children whose tag is not an Integer, such as the consent text views, are
                    // skipped by the catch.
                    try {
                        if ((Integer) consentList.getChildAt(i).getTag() == id) {
                            consentView = consentList.getChildAt(i);
                            break;
                        }
                    } catch (Exception e) {}
                }

                TextView consentRadio = (TextView) consentView;

                if(consentRadio != null) {
                    consentRadio.setBackgroundResource(isConsentAccepted ? R.drawable.selector_button_green : R.drawable.selector_button_red);
                }
            }
        }

        if(!formValid){
            AppUtils.createOkDialog(this, "Invalid fields", "Please fix the highlighted fields before proceeding.").show();
            return;
        }

        // Passing moves to the driver page (index 8).
        showPage(pageContainerIds[8], false);
    }

    @Override
    public final void onPermissionGranted(int actionId, String requestedPermission) {
        super.onPermissionGranted(actionId, requestedPermission);

        // Only the permission asked for the start page leads to location updates.
        if (actionId != R.id.startdrive_start_container) {
            return;
        }

        locationManager = (LocationManager) App.instance.getSystemService(Context.LOCATION_SERVICE);

        // GPS is preferred, with the network provider as fallback, both at every 2 seconds or 1
        // metre. With neither enabled no fixes arrive, and a test drive start then goes to the
        // weak GPS screen.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 1.0F, this);

        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 1.0F, this);
        }
    }

    @Override
    public final void onPermissionDenied(int actionId, String requestedPermission) {
        super.onPermissionDenied(actionId, requestedPermission);

        // Without location this screen closes, for loans as well as test drives.
        if (actionId == R.id.startdrive_start_container) {
            Toast.makeText(getApplicationContext(), "Access to the device's location was denied.", Toast.LENGTH_SHORT).show();

            this.finish();
        }
    }

    public final void loadDriverDocuments(){
        final View driverDocumentsProgress = (ProgressBar)findViewById(R.id.pbDriverDocuments);
        final View addDriverDocumentsButton = (Button)findViewById(R.id.btDriverDocumentsAdd);

        // The spinner shows and the add button is disabled while documents load; both are reset
        // once the queue is empty.
        if(driverDocumentsProgress.getVisibility() != View.VISIBLE) {

            driverDocumentsProgress.setVisibility(View.VISIBLE);
            addDriverDocumentsButton.setEnabled(false);
        }

        // download the next pending document, one at a time
        if(pendingDocumentUrls != null && pendingDocumentUrls.size() > 0) {
            // Documents are fetched one at a time: the first URL not already cached starts a fetch
            // and the method returns. When it completes, that URL leaves the queue, its bitmap is
            // added and this method runs again. Cached URLs are skipped.
            for(String imageUrl : pendingDocumentUrls) {

                if(DocumentCache.contains(imageUrl)){
                    continue;
                }

                final HttpFetchTask documentFetch = new HttpFetchTask(imageUrl);
                documentFetch.execute(new ApiRequest.ApiCallback2() {

                    public Bitmap bitmap = null;

                    @Override
                    public final boolean onComplete() {
                        documentDownload = null;

                        if(pendingDocumentUrls != null && !pendingDocumentUrls.isEmpty()) {
                            pendingDocumentUrls.remove(imageUrl);
                        }

                        if (bitmap != null) {
                            addDriverDocument(new ImageCacheEntry(bitmap));
                        }
                        loadDriverDocuments();
                        return false;
                    }

                    @Override
                    public final void onConnectionError(String message) {
                        documentDownload = null;
                    }

                    @Override
                    public final void onResponse(HttpResponse response) {
                        bitmap = ApiRequest.ApiCallback2.decodeBitmap(response);
                    }

                    @Override
                    public final void onSuccess(JSONObject json) {
                        documentDownload = null;
                    }

                    @Override
                    public final void onFinish() {
                        documentDownload = null;
                    }

                    @Override
                    public final void onServerError(int responseCode, final String message, JSONObject json) {
                        documentDownload = null;
                    }

                    @Override
                    public final void onCancel() {
                        documentDownload = null;
                    }

                });

                // The fetch is tracked so validateDriverStep can wait for it and
                // resetDriverDocuments can cancel it.
                documentDownload = documentFetch;
                return;
            }
        }

        // Nothing left to fetch: the queue is dropped and the add button enabled again.
        pendingDocumentUrls = null;
        driverDocumentsProgress.setVisibility(View.GONE);
        addDriverDocumentsButton.setEnabled(true);
    }
}
