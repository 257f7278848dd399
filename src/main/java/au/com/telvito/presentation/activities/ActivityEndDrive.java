/*
 * Runs the screen that ends a test drive or returns a loan vehicle, stepping through pages shown
 * with showPage: vehicle selection, damage question, damage report, odometer/fuel/location, the
 * ActivitySignature screen, notes, and a finished page. The intent's "purpose" extra picks the
 * mode, and setCar rewrites it from the car's driveTypeInProgress, so every
 * isTestDrive/isReturnLoan check follows the selected car. Damage choices, photos, signature and
 * driveSettings are shared with StartDriveActivity. submitDrive collects them into one multipart
 * "endDrive" request, and its callbacks show the finish page or an error dialog and notify App
 * listeners.
 */
package au.com.telvito.presentation.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.widgets.DrawPad;

import com.newrelic.agent.android.NewRelic;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import app.util.Analytics;
import app.util.ApiEnvironments;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.FormViews;
import app.util.UnitsPreference;

import app.network.ApiRequest;

import app.core.Car;
import app.core.DriveTracker;
import app.core.ImageCacheEntry;
import app.core.SignatureRenderer;
import app.core.UserProfile;

import app.forms.FormValidator;

import app.callbacks.DriveEndRequestCallback;
import app.callbacks.EndDriveEditorActionListener;
import app.callbacks.EndDriveFocusListener;
import app.callbacks.EndDriveFootbarLayoutListener;
import app.callbacks.FuelGaugeClickListener;

import app.base.PagedActivity;
import app.base.StartDriveActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityEndDrive extends StartDriveActivity
        implements View.OnClickListener, ActivitySignature.SignatureListener {
    
    /**
     * Page containers in a fixed order. onPageShown turns a container id into its index here, then
     * shows the button bar at the same index of buttonBarIds and the indicator image at the same
     * child index, so the two arrays must stay the same length and order.
     */
    public static final int[] vehicleContainerIds = {
        R.id.vehicle_select_container,
        R.id.startdrive_damage_container,
        R.id.startdrive_damagereport_container,
        R.id.enddrive_notes_container,
        R.id.enddrive_finished_container,
        R.id.odometer_container,
        R.id.returnloan_finish_container
    };
    
    /**
     * Button bars matched by index to vehicleContainerIds; for example, index 5 pairs
     * odometer_container with odometer_buttonbar.
     */
    public static final int[] buttonBarIds = {
        R.id.enddrive_empty_buttonbar,
        R.id.startdrive_damage_buttonbar,
        R.id.startdrive_damagereport_buttonbar,
        R.id.enddrive_notes_buttonbar,
        R.id.enddrive_finished_buttonbar,
        R.id.odometer_buttonbar,
        R.id.returnloan_finished_buttonbar
    };
    
    /**
     * Fuel level entered for the end of the drive. It is saved and restored under "end_fuelgauge",
     * drawn on fuel_gauge_btn when the odometer page is shown, and sent as endFuelGaugeLevel only
     * when driveSettings.fuelRequired.
     */
    public int endFuelGaugeLevel;
    
    /**
     * True for both end-drive purposes, accompanied and unaccompanied; the comparison ignores case
     * and reads the intent each call, so it follows any later rewrite by setCar.
     */
    public final boolean isTestDrive() {
        return isAccompaniedDrive() ||
                getIntent().getStringExtra("purpose").equalsIgnoreCase("purpose_enddrive_unaccompanied"); 
    }
    
    public final boolean isAccompaniedDrive() {
        return getIntent().getStringExtra("purpose").equalsIgnoreCase("purpose_enddrive_accompanied");
    }
    
    public final boolean isReturnLoan() {
        return getIntent().getStringExtra("purpose").equalsIgnoreCase("purpose_return");
    }
    
    /**
     * A return counts as finished only when the purpose is a return and a car is set whose
     * driveTypeInProgress is 3; with no car it is false.
     */
    public final boolean isReturnFinished() {
        if (isReturnLoan() && car != null && car.driveTypeInProgress == 3) {
           return true;
        }
        return false;
    }
    
    /**
     * Drive type passed to the signature screen. The test-drive check comes first, so an end-drive
     * purpose gives 1 whatever the car holds; a return whose car has type 3 gives 3; any other
     * case, such as a return with type 2, gives 2.
     */
    public final int getDriveType() {
        if (isTestDrive()) {
            return 1;
        }
        else if (isReturnFinished()) {
            return 3;
        }
        else {
            return 2;
        }
    }
    
    /**
     * Takes the selected car and resets the mode from its state. The purpose extra is written
     * before the texts are chosen, because isTestDrive reads that extra. Types 2 and 3 become a
     * return, type 1 becomes an accompanied or unaccompanied end-drive, and any other value leaves
     * the purpose as it was.
     */
    @Override
    public final void setCar(Car car) {
        this.car = car;

        if (car.driveTypeInProgress == 2 || car.driveTypeInProgress == 3) {
            getIntent().putExtra("purpose", "purpose_return");
        }
        else if (car.driveTypeInProgress == 1) {
            getIntent().putExtra("purpose", car.accompaniedDriveInProgress ? "purpose_enddrive_accompanied" : "purpose_enddrive_unaccompanied");
        }
        
        AppUtils.setTextViewRes(this, R.id.startdrive_dealership_vehicle_damage_text,
                isTestDrive() ? 
                    R.string.startdrive_dealership_vehicle_damage_text_end_drive :
                    R.string.startdrive_dealership_vehicle_damage_text_return_loan);
        
        ActivitySignature.loadDealershipLogo(car.dealershipId);
    
        AppUtils.setTextViewRes(this, R.id.enddrive_notes_head, 
                isTestDrive() ?
                    R.string.enddrive_notes_head_test_drive :
                    R.string.enddrive_notes_head_loan);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // screenName is picked from the intent's purpose before super.onCreate runs; isTestDrive
        // only reads the intent, so it works before the layout exists.
        screenName = isTestDrive() ? "Test Drive Completed" : "Return Loan Vehicle";
        
        super.onCreate(savedInstanceState);
        
        // A recreated activity keeps the fuel level the user entered; a fresh start begins at 0.
        if(savedInstanceState != null)
        {
            endFuelGaugeLevel = savedInstanceState.getInt("end_fuelgauge", 0);
        }
        else
        {
            endFuelGaugeLevel = 0;
        }
        
        // The return flow reports whether a car was already set at this point in creation.
        if (isReturnLoan()) {
            String msg = car != null ? "Vehicle was preselected" : "Vehicle was not preselected";
            Analytics.trackScreen(screenName, msg);
        }
    
        setContentView(R.layout.activity_enddrive);
        
        // For an active accompanied drive, dealershipId is replaced by the tracker's dealershipId
        // before the dealership is looked up.
        if (isAccompaniedDrive() && DriveTracker.isActive()) {
            dealershipId = DriveTracker.instance.dealershipId;
        }
        
        // Any exception while finding the dealership or building its requirements skips the
        // remaining assignments in the block, so driveSettings keeps whatever value it already had
        // and the document scanner is turned off.
        try {
            UserProfile.Dealership dealership = UserProfile.loadLoggedInUser().findDealership(dealershipId);
            // Requirements are requested for the end of a drive when this is not a return and for
            // a return when it is; the two flags are always opposite.
            driveSettings = StartDriveActivity.requirementsFor(dealership, !isReturnLoan(), isReturnLoan());
            useDocumentScanner = dealership.cameraMode == 1;
        } catch (Exception ex) {
            useDocumentScanner = false;
        }
        
        // The check keeps this activity from being added twice to the shared listener list;
        // onDestroy removes it again.
        if (!ActivitySignature.listeners.contains(this)) ActivitySignature.listeners.add(this);
        
        // setup UI elements
        
        ((TextView)findViewById(R.id.actionbar_title)).setText("");
        findViewById(R.id.vehicle_select_add_button).setVisibility(View.GONE);
        
        // The footbar layout listener is attached only while the observer is alive; adding to a
        // dead observer throws.
        ViewTreeObserver vto = findViewById(R.id.enddrive_footbar).getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new EndDriveFootbarLayoutListener(this));
        }
        
        // Walks the whole content view once, so every Button in every page sends its clicks to
        // onClick.
        setButtonListeners((ViewGroup)AppUtils.getContentView(this));
        
        // The vehicle list is set up only when there is neither a selected car nor a running
        // tracker, with the damage page as where it leads next.
        if (car == null && DriveTracker.instance == null) {
            setupVehicleList(true, false, isReturnLoan(), R.id.startdrive_damage_container);
        }
        
        // Both damage prompts use end-drive wording for test drives and loan wording otherwise;
        // setCar sets the dealership prompt again once a car is chosen.
        AppUtils.setTextViewRes(this, R.id.startdrive_dealership_vehicle_damage_text,
                isTestDrive() ? 
                    R.string.startdrive_dealership_vehicle_damage_text_end_drive :
                    R.string.startdrive_dealership_vehicle_damage_text_return_loan);
        
        AppUtils.setTextViewRes(this, R.id.startdrive_customer_vehicle_damage_text,
                isTestDrive() ?
                    R.string.startdrive_customer_vehicle_damage_text_end_drive :
                    R.string.startdrive_customer_vehicle_damage_text_return_loan);
        
        setupDamageToggles();
        setupPhotoButtons();
        
        ActivitySignature.loadDealershipLogo(dealershipId);
        
        AppUtils.setTextViewRes(this, R.id.enddrive_notes_head, 
                isTestDrive() ?
                    R.string.enddrive_notes_head_test_drive :
                    R.string.enddrive_notes_head_loan);
        
        // The page stack is restored here, before the additional-fields request is started.
        returnToPreviousPage();

        // Container for the extra fields from the server. The odometer page validates it, and
        // submitDrive reads its values as additionalDriveInfoFieldsValues.
        driverDocumentsLayout = (LinearLayout) findViewById(R.id.llAdditionalVehicleFieldsContainer);

        Map<String, Object> formData = new HashMap<String, Object>();
        // The drive id resolves in this order. An accompanied drive uses the tracker's drive id
        // and any other drive uses the car's driveInProgressId. If that gives -1, the car is tried
        // first and then the tracker. -1 means no drive was found. submitDrive repeats this same
        // chain, so the two must be kept alike.
        long idDrive = -1L;
        if (isAccompaniedDrive()) {
            DriveTracker tracker = DriveTracker.instance;
            if (tracker != null) {
                idDrive = tracker.driveId;
            }
        }
        else if (car != null) {
            idDrive = car.driveInProgressId;
        }
        if (idDrive == -1L) {
            if (car != null) {
                idDrive = car.driveInProgressId;
            }
            if (idDrive == -1L) {
                if (DriveTracker.instance != null) {
                    idDrive = DriveTracker.instance.driveId;
                }
            }
        }
        // The id may still be -1 here; the options request is sent either way, unlike submitDrive,
        // which stops on -1.
        formData.put("idDrive", idDrive);
        String baseUrl = ApiEnvironments.getBaseUrl();
        UserProfile userProfile = UserProfile.loadLoggedInUser();

        ApiRequest endDriveAdditionalFieldsRequest =
                new ApiRequest("getEndDriveOptions", baseUrl, formData, userProfile, dealershipId);


        // DriveEndRequestCallback gets this activity twice, as context and as the object it
        // reports back to, and handles the getEndDriveOptions response.
        DriveEndRequestCallback driveStartAdditionalFieldsResponseHandler = new DriveEndRequestCallback(this, this);
        startRequest(endDriveAdditionalFieldsRequest, driveStartAdditionalFieldsResponseHandler);

    }
    
    /**
     * Chooses the page after the damage steps. The odometer page is needed when any of odometer,
     * fuel, return location or a flagged requirement applies. A test drive then goes to notes and
     * a return goes straight to the signature. A purpose that is neither does nothing.
     */
    public final void proceedAfterDamage() {
        boolean needOdometer = 
                driveSettings.odometerRequired ||
                driveSettings.fuelRequired ||
                driveSettings.returnLocationRequired ||
                hasFlaggedRequirement() ;
        
        if (isTestDrive()) {
            if (needOdometer) {
                showPage(R.id.odometer_container, false);
            }
            else {
                showPage(R.id.enddrive_notes_container, false);
            }
        }
        else if (isReturnLoan()) {
            if (needOdometer) {
                showPage(R.id.odometer_container, false);
            }
            else {
                startSignature(getDriveType(), "", true);
            }
        }
    }
    
    /**
     * Depth-first walk: each Button gets this activity as its click listener and each nested
     * ViewGroup is searched in turn. ImageButton is not a Button subclass, so image buttons such
     * as the fuel gauges are not wired here.
     */
    public final void setButtonListeners(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); ++i) {
            View v = container.getChildAt(i);
            if (v instanceof Button) {
                v.setOnClickListener(this);
                DebugLog.logDebugFormat(PagedActivity.TAG, "set onClick listener for Button %x: %s", v.getId(), ((Button)v).getText());
            }
            else if (v instanceof ViewGroup) {
                setButtonListeners((ViewGroup)v);
            }
        }
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button behaves exactly like the back key, including the rules in
        // onBackPressed.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final void onBackPressed() {
        // On an accompanied drive the first page cannot be left with back; the call returns before
        // the superclass sees it.
        if (isAccompaniedDrive() && pageStack.size() == 1) {
            return;
        }
        // Going back from the notes page of a return reopens the signature screen, then still
        // performs the normal back step.
        if (isReturnLoan() && currentPageId == R.id.enddrive_notes_container) {
            startSignature(getDriveType(), "", true);
        }
        super.onBackPressed();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        outState.putInt("end_fuelgauge", endFuelGaugeLevel);
    }

    /**
     * Backing out of the signature screen keeps whatever was drawn, so a later submit can still
     * send it.
     */
    @Override
    public final void onBackPressedWithSignature(
            SignatureRenderer newSignature, Bitmap newSignatureBitmap) {
        signature = newSignature;
        signatureBitmap = newSignatureBitmap;
    }
    
    @Override
    public final void onSignatureAccepted(SignatureRenderer newSignature, Bitmap newSignatureBitmap) {
        signature = newSignature;
        signatureBitmap = newSignatureBitmap;
        
        // A finished return has no notes step: the current page is hidden and the drive is
        // submitted at once. Every other flow goes on to notes.
        if (isReturnFinished()) {
            findViewById(currentPageId).setVisibility(View.INVISIBLE);
            submitDrive();
        }
        else {
            showPage(R.id.enddrive_notes_container, false);
        }
    }
    
    @Override
    public final void onLeavePage() {
        Analytics.trackScreen(screenName, "Cancelled");
    }
    
    @Override
    public void onClick(View v) {
        DebugLog.logDebugFormat(PagedActivity.TAG, "View %x onClicked", v.getId());
    
        ValidationResult result;
        switch (v.getId()) {
        case R.id.startdrive_damage_question_next_btn: {
            // A dealership choice is always needed; a customer-vehicle choice is needed only for
            // returns that require that report. Choices start at -1 for unset, and 1 means damage
            // is present. Example: a test drive with dealership 0 and customer -1 passes this
            // check, and because neither value is 1 it moves on through proceedAfterDamage.
            boolean noDamageSelection = 
                dealershipDamageChoice == -1 ||
                ((isReturnLoan() || isReturnFinished()) && driveSettings.customerVehicleDamageReportRequired && customerDamageChoice == -1);
            if(noDamageSelection)
            {
                Toast.makeText(this, R.string.startdrive_select_vehicle_damage_status_text, Toast.LENGTH_SHORT).show();
                break;
            }
            else if(dealershipDamageChoice != 1 && customerDamageChoice != 1)
            {
                proceedAfterDamage();
            }
            else
            {
                // Either choice set to 1 sends the user to the damage report page before the later
                // pages.
                showPage(R.id.startdrive_damagereport_container, false);
            }
            break;
        }
        case R.id.startdrive_damagereport_next_btn:
            // The report page must validate before the flow moves on; a failed check stays on the
            // page.
            boolean result2 = validateDamageReport();
            if(!result2)
            {
                break;
            }
           
            proceedAfterDamage();
            break;
            
        case R.id.odometer_next_btn:
            AppUtils.hideKeyboard(this);
            // The additional fields are marked valid or invalid first, then checked. Their error
            // strings are appended under the fixed heading, but the odometer and location checks
            // add highlighting only, not text.
            FormViews.applyValidity(driverDocumentsLayout, requirements);
            result = validateLayout(driverDocumentsLayout);
            StringBuilder msg = new StringBuilder("Please fix the highlighted fields before proceeding.");
            if (!result.result) {
                for (String s : result.errors) {
                    msg.append("\n").append(s);
                }
            }
            
            boolean valid = true;
            // The odometer check returns true when no odometer is required, so it can be combined
            // with &= without its own condition.
            valid &= validateOdometer((TextView) findViewById(R.id.odometer_end));
            TextView returnLocationField = (TextView) findViewById(R.id.etLocation);
            if (driveSettings.returnLocationRequired)
            {
                // A location made only of spaces counts as empty.
                if(returnLocationField.getText().toString().trim().length() == 0)
                {
                    returnLocationField.setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);
                    valid = false;
                }
                else
                {
                    FormValidator.applyEditTextBackground(returnLocationField);
                }
            }

            // The dialog and the move forward are mutually exclusive: either some field failed or
            // both checks passed.
            if(!valid || !result.result)
            {
                AppUtils.createOkDialog(this, "Invalid fields", msg.toString()).show();
            }
            
            if (valid && result.result) {
                // After a valid odometer page, a test drive goes to notes while a return goes to
                // the signature, which then leads to notes or a direct submit.
                if (isTestDrive()) {
                    showPage(R.id.enddrive_notes_container, false);
                }
                else {
                    startSignature(getDriveType(), "", true);
                }
            }
            break;
            
        case R.id.signature_clear_btn: {
            // Clearing resets the pad's drawn path and redraws the now blank view.
            DrawPad pad = (DrawPad)findViewById(R.id.drawPadSignature);
            pad.path.reset();
            pad.invalidate();
            break;
        }
        
        case R.id.signature_accept_btn:
            if (isTestDrive()) {
                showPage(R.id.enddrive_finished_container, false);
                // The finished pages clear the page history except its root, so back from them
                // cannot reach earlier steps.
                clearHistoryExceptRoot();
            }
            else if (isReturnLoan()) {
                showPage(R.id.returnloan_finish_container, false);
                clearHistoryExceptRoot();
            }
            break;
    
        case R.id.enddrive_notes_finish_btn:
            submitDrive();
            break;
            
        case R.id.enddrive_finished_home_btn:  
            // Both finish buttons close the screen and record the flow as completed.
            finish();
            Analytics.trackScreen(screenName, "Completed");
            break;

        case R.id.returnloan_finished_home_btn:
            finish();
            Analytics.trackScreen(screenName, "Completed");
            break;
            
        }
    }

    /**
     * Builds and sends the end-of-drive request. Fields go into formData, which becomes the JSON
     * "data" part, while photos and the signature are added as binary parts to the same multipart
     * body. It returns without sending anything when no drive id can be found.
     */
    public final void submitDrive() {
        UserProfile userProfile = UserProfile.loadLoggedInUser();
        Map<String, Object> formData = new HashMap<String, Object>();
        formData.put("auth_token", userProfile.authToken);
        formData.put("auth_idUser", userProfile.userId);
        formData.put("idDealership", dealershipId);
        formData.put("additionalDriveInfoFieldsValues", FormViews.collectValues(driverDocumentsLayout, requirements));
        String notes = AppUtils.getTextViewText(this, R.id.enddrive_notes);
        // Empty notes are sent as null rather than an empty string.
        formData.put("driveNotes", notes.length() > 0 ? notes : null);
        long idDrive = -1L;
        if (isAccompaniedDrive()) {
            DriveTracker tracker = DriveTracker.instance;
            if(tracker != null)
            {
                idDrive = tracker.driveId;
            }
        }
        else if(car != null)
        {
            idDrive = car.driveInProgressId;
        }
        if(idDrive == -1L)
        {
            if(car != null)
            {
                idDrive = car.driveInProgressId;
            }
            if(idDrive == -1L)
            {
                if(DriveTracker.instance != null)
                {
                    idDrive = DriveTracker.instance.driveId;
                }
            }
        }
        // With no drive id from either the car or the tracker, a custom event with the notes,
        // dealership and any car id is recorded and nothing is sent; the user sees no message from
        // this method.
        if(idDrive == -1L)
        {
            Map<String, Object> eventData = new HashMap<String, Object>();
            eventData.put("driveNotes", notes.length() > 0 ? notes : null);
            eventData.put("idDealership", dealershipId);
            if(car != null)
            {
                eventData.put("idCar", car.carId);
            }
            NewRelic.recordCustomEvent("InvalidDriveId", eventData);
            return;
        }
        formData.put("idDrive", idDrive);
        String damageReportAfterDesc = null;
        String customerVehicleDRAfterDesc = null;
        // Damage descriptions are read only when the report page is in the history and its
        // matching choice is 1; a blank description is sent as null.
        if(hasDamageReportInStack())
        {
            if(dealershipDamageChoice == 1)
            {
                damageReportAfterDesc = AppUtils.getTextViewText(this, R.id.startdrive_damagereport_dealership_desc);
                if(damageReportAfterDesc.trim().length() <= 0)
                {
                    damageReportAfterDesc = null;
                }
            }
            if(driveSettings.customerVehicleDamageReportRequired && customerDamageChoice == 1)
            {
                customerVehicleDRAfterDesc = AppUtils.getTextViewText(this, R.id.startdrive_damagereport_customer_desc);
                if(customerVehicleDRAfterDesc.trim().length() <= 0)
                {
                    customerVehicleDRAfterDesc = null;
                }
            }
        }
        formData.put("damageReportAfterDesc", damageReportAfterDesc);
        formData.put("customerVehicleDRAfterDesc", customerVehicleDRAfterDesc);
        if (driveSettings.odometerRequired) {
            // Text that is not a number parses to 0. A non-metric reading is in miles and is
            // divided by 0.6213712 to get kilometres; for example 100 miles gives about 160.93,
            // which Math.round sends as 161.
            String endValue = AppUtils.getTextViewText(this, R.id.odometer_end).trim();
            float f = 0;
            try {
                f = Float.parseFloat(endValue);
            }
            catch (Exception ignore) {}
            f = UnitsPreference.isMetricUnits() ? f : (f / 0.6213712f);
            formData.put("endOdometerKm", Math.round(f));
        }

        if (driveSettings.returnLocationRequired) {
            String returnLocation = AppUtils.getTextViewText(this, R.id.etLocation);
            // The != test compares object identity, not content; getTextViewText's result is sent
            // unless it is null or that very literal object.
            if (returnLocation != null && returnLocation != "") {
                formData.put("returnLocation", returnLocation);
            }
        }
        // Route data is added only for an active accompanied drive whose tracker is still
        // tracking; average speed is divided by 1000 before sending. Any drive that is not both
        // accompanied and active gets an explicit null route, while an active accompanied drive
        // that stopped tracking sends no route key.
        if (isAccompaniedDrive() && DriveTracker.isActive()) {
            DriveTracker tracker = DriveTracker.instance;
            if (tracker.tracking) {
                formData.put("route", tracker.samples);
                formData.put("routeDistance", !tracker.tracking ? -1.0f : tracker.distanceTravelled);
                formData.put("averageSpeed", DriveTracker.instance.averageSpeed() / 1000f );
            }
        }
        else {
            formData.put("route", null);
        }

        if (driveSettings.fuelRequired) {
            formData.put("endFuelGaugeLevel", endFuelGaugeLevel);
        }

        // A drawn signature bitmap marks a remote signature. Having neither bitmap nor signature
        // object marks a verbal confirmation. A signature object without a bitmap sets neither
        // flag and is rendered into the image part below.
        if (signatureBitmap != null) {
            formData.put("driverRemoteSignature", 1);
        } else if (signature == null) {
            formData.put("driverVerbalConfirmation", 1);
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        
        // The same conditions as the descriptions above decide which photos are sent. Photo i
        // becomes part "damage_photo_after[i]" with file "damage_photo_after_i.jpg", and its
        // timestamp goes into formData under the matching indexed photo-id key.
        if (hasDamageReportInStack()) {
            if(dealershipDamageChoice == 1)
            {
                for (int i = 0; i < dealershipDamagePhotos.size(); i++) {
                    ImageCacheEntry entry = dealershipDamagePhotos.get(i);
                    String field = String.format("damage_photo_after[%d]", i);
                    String filename = String.format("damage_photo_after_%d.jpg", i);
                    AppUtils.addImagePart(entry.bitmap, field, filename, builder);
                    formData.put(String.format("damageReportPhotoIds[%d]", i), entry.timestamp);
                }
            }
            
            if (driveSettings.customerVehicleDamageReportRequired && customerDamageChoice == 1) {
                for (int i = 0; i < customerDamagePhotos.size(); i++) {
                    ImageCacheEntry entry = customerDamagePhotos.get(i);
                    String field = String.format("customer_vehicle_damage_photo_after[%d]", i);
                    String filename = String.format("customer_vehicle_damage_photo_after_%d.jpg", i);
                    AppUtils.addImagePart(entry.bitmap, field, filename, builder);
                    formData.put(String.format("customerVehicleDamageReportPhotoIds[%d]", i), entry.timestamp);
                }
            }
        }
        // The JSON "data" part is serialised after the photo ids are in formData, so they are sent.
        String json = ApiRequest.toJson(formData);
        builder.addTextBody("data", json);
    
        // The bitmap from the signature screen wins; otherwise the signature is rendered, and a
        // null render attaches nothing.
        if (signatureBitmap != null) {
            AppUtils.addJpegPart(signatureBitmap, "driver_signature", builder);
        }
        else if (signature != null) {
            Bitmap bitmap = signature.render();
            if (bitmap != null) {
                AppUtils.addJpegPart(bitmap, "driver_signature", builder);
            }
        }
        
        String baseUrl = ApiEnvironments.getBaseUrl();
        HttpEntity entity = builder.build();
        // The id is copied into a final local so the callbacks can report the drive that was
        // actually submitted.
        final long submittedDriveId = idDrive;
        new ApiRequest("endDrive", baseUrl, entity).execute(new ApiRequest.ApiCallback2(this) {
                    @Override
                    public final void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        int type;
                        // For an active accompanied test drive, elapsed time is computed in
                        // seconds from the tracker's millisecond start time, and distance and
                        // average speed are shown in the user's units. All three are read before
                        // clearSession ends the tracker.
                        if (isTestDrive()) {
                            if (isAccompaniedDrive() && DriveTracker.isActive()) {
                                DriveTracker tracker = DriveTracker.instance;
                                long timeElapsed = (new Date().getTime() - tracker.startTime) / 1000L;
                                AppUtils.setTextViewText(ActivityEndDrive.this,
                                        R.id.testdrive_finished_time, 
                                        AppUtils.formatDuration(timeElapsed));
                                
                                DriveTracker tracker2 = DriveTracker.instance;
                                AppUtils.setTextViewText(ActivityEndDrive.this,
                                        R.id.testdrive_finished_distance, 
                                        AppUtils.formatDistance(!tracker2.tracking ? -1.0f : tracker2.distanceTravelled, UnitsPreference.isMetricUnits() ? "km" : "miles"));
                                
                                AppUtils.setTextViewText(ActivityEndDrive.this, 
                                        R.id.testdrive_finished_average_speed,
                                        AppUtils.formatDistance(DriveTracker.instance.averageSpeed(), UnitsPreference.isMetricUnits() ? "km/h" : "mph"));

                                DriveTracker.clearSession();
                            }
                            else {
                                // Test drives without an active tracker have no stats to show, so
                                // that section is hidden.
                                ActivityEndDrive.this.findViewById(R.id.testdrive_finished_stats_container).setVisibility(View.GONE);
                            }
                            ActivityEndDrive.this.showPage(R.id.enddrive_finished_container, false);
                            ActivityEndDrive.this.clearHistoryExceptRoot();
                            type = 1;
                        }
                        else {
                            ActivityEndDrive.this.showPage(R.id.returnloan_finish_container, false);
                            ActivityEndDrive.this.clearHistoryExceptRoot();
                            // For returns the reported type comes from the car, so a car must be
                            // set when a return succeeds.
                            type = ActivityEndDrive.this.car.driveTypeInProgress;
                        }
                        // Listeners learn the drive type and id that ended; the failure path below
                        // does the same only for error -10038.
                        App.instance.notifyListeners(type, submittedDriveId);
                    }
                    
                    @Override
                    public final void onServerError(int errorCode, String error, JSONObject json) {
                        hideProgress();

                        int type;
                        String title;
                        String msg;
                        // Error -10038 is shown as the drive no longer being in progress.
                        // Listeners are still told it ended, and an accompanied test drive's
                        // tracker session is cleared. Any other error shows the server text with
                        // its code, for example "Not allowed (403)".
                        if (errorCode == -10038) {
                            title = "Error completing " + (isTestDrive() ? "test drive" : "loan return");
                            msg = isTestDrive() ? "Test drive is no longer in progress, it might have timed out." : "Vehicle is no longer on loan.";
                            type = isTestDrive() ? 1 : ActivityEndDrive.this.car.driveTypeInProgress;
                            if (isTestDrive() && isAccompaniedDrive()) {
                                DriveTracker.clearSession();
                            }
                            App.instance.notifyListeners(type, submittedDriveId);
                        }
                        else {
                            title = "Error message from the server";
                            msg = String.format("%s (%d)", error, errorCode);
                        }
                        // Dismissing the dialog closes the screen for every server error, so the
                        // user cannot retry from here.
                        AppUtils.createOkDialogWithListener(ActivityEndDrive.this, title, msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        ActivityEndDrive.this.finish();
                                    }})
                            .show();
                    }
                });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ActivitySignature.listeners.remove(this);
    }

    @Override
    public final void onPageShown(int pageId, View newContainer) {
        // The shown container is located in vehicleContainerIds; a container not in that list logs
        // a warning and leaves the button bars and indicator as they were.
        int page = -1;
        for (int i = 0; i < vehicleContainerIds.length; ++i) {
            if (vehicleContainerIds[i] == newContainer.getId()) {
                page = i;
                break;
            }
        }

        if (page < 0) {
            DebugLog.logWarningFormat(PagedActivity.TAG, "page %d not found in our pre-defined list", newContainer.getId());
            return;
        }
        
        // All button bars are hidden first so only the one for this page is visible; it is also
        // brought to the front. A missing bar is logged as an error instead.
        ViewGroup buttonBarContainer = (ViewGroup) findViewById(R.id.enddrive_button_bar);
        for (int i = 0; i < buttonBarContainer.getChildCount(); ++i) {
            buttonBarContainer.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        
        View buttonBar = buttonBarContainer.findViewById(buttonBarIds[page]);
        if (buttonBar != null) {
            buttonBar.bringToFront();
            buttonBar.setVisibility(View.VISIBLE);
        }
        else {
            String tag = PagedActivity.TAG;
            try {
                // long messages are logged in chunks
                ArrayList lines = DebugLog.splitLongMessage(String.format("buttonbar %x not found", buttonBarIds[page]));
                for (int i = 0; i < lines.size(); i++) {
                    Log.e(tag, (String) lines.get(i));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            }
        }
        
        ViewGroup indicator = (ViewGroup) findViewById(R.id.enddrive_indicator);
        // Only the indicator image at the current page's index is shown when a page is shown.
        for (int i = 0; i < indicator.getChildCount(); ++i) {
            ((ImageView) indicator.getChildAt(i)).setVisibility(i == page ? View.VISIBLE : View.INVISIBLE);
        }
        // The odometer page shows only the inputs the current requirements ask for. The start
        // reading is read-only and shown in the user's units, rounded to a whole number; the same
        // value is the lower limit in validateOdometer.
        if (newContainer.getId() == R.id.odometer_container) {
            TextView startOdometerLabel = (TextView) findViewById(R.id.odometer_start_label);
            EditText startOdometer = (EditText) findViewById(R.id.odometer_start);
            
            TextView endOdometerLabel = (TextView) findViewById(R.id.odometer_end_label);
            EditText endOdometer = ((EditText)findViewById(R.id.odometer_end));
            if (driveSettings.odometerRequired) {
                startOdometerLabel.setVisibility(View.VISIBLE);
                startOdometer.setVisibility(View.VISIBLE);
                startOdometer.setEnabled(false);
                
                endOdometerLabel.setVisibility(View.VISIBLE);
                endOdometer.setVisibility(View.VISIBLE);
            
                boolean meterUnits = UnitsPreference.isMetricUnits();
                AppUtils.setTextViewRes(this, R.id.odometer_start_label,
                        meterUnits ? R.string.odometer_start_km : R.string.odometer_start_miles);
                AppUtils.setTextViewRes(this, R.id.odometer_end_label, 
                        meterUnits ? R.string.odometer_enter_current_reading_km : 
                            R.string.odometer_enter_current_reading_miles);
                AppUtils.setTextViewText(this, R.id.odometer_start, Integer.toString(Math.round(AppUtils.convertDistanceUnit(car.driveStartOdometerKm))));
                endOdometer.setOnEditorActionListener(new EndDriveEditorActionListener(this));
                endOdometer.setOnFocusChangeListener(new EndDriveFocusListener(this));
            }
            else {
                startOdometerLabel.setVisibility(View.GONE);
                startOdometer.setVisibility(View.GONE);
                endOdometerLabel.setVisibility(View.GONE);
                endOdometer.setVisibility(View.GONE);
            }
            
            TextView fuelGaugeStartLabel = (TextView) findViewById(R.id.fuel_gauge_start_label);
            ImageButton fuelGaugeStart = (ImageButton) findViewById(R.id.fuel_gauge_start_btn);
            TextView fuelGaugeEndLabel = (TextView) findViewById(R.id.fuel_gauge_label);
            ImageButton fuelGaugeEnd = (ImageButton) findViewById(R.id.fuel_gauge_btn);
            TextView fuelGaugeHint = (TextView) findViewById(R.id.fuel_tap_label);
            // Both gauges are drawn each time the page is shown: the end gauge from
            // endFuelGaugeLevel and the start gauge from the car's start fuel level. The end
            // gauge's click listener uses the dealership's entry mode, so the dealership must be
            // found again here.
            if (driveSettings.fuelRequired) {
                fuelGaugeStartLabel.setVisibility(View.VISIBLE);
                fuelGaugeStart.setVisibility(View.VISIBLE);
                fuelGaugeEndLabel.setVisibility(View.VISIBLE);
                fuelGaugeEnd.setVisibility(View.VISIBLE);
                fuelGaugeHint.setVisibility(View.VISIBLE);
                setFuelGaugeImage(endFuelGaugeLevel, R.id.fuel_gauge_btn);
                
                setFuelGaugeImage(car.driveStartFuelLevel, R.id.fuel_gauge_start_btn);
                
                UserProfile loggedInUser = UserProfile.loadLoggedInUser();
                UserProfile.Dealership d = loggedInUser.findDealership(dealershipId);
                fuelGaugeEnd.setOnClickListener(new FuelGaugeClickListener(this, d.fuelGaugeLevelEntryMode, 0));
            }
            else {
                fuelGaugeStartLabel.setVisibility(View.GONE);
                fuelGaugeStart.setVisibility(View.GONE);
                fuelGaugeEndLabel.setVisibility(View.GONE);
                fuelGaugeEnd.setVisibility(View.GONE);
                fuelGaugeHint.setVisibility(View.GONE);
            }

            TextView locationLabel = (TextView) findViewById(R.id.tvLocation);
            EditText location = ((EditText)findViewById(R.id.etLocation));

            if (driveSettings.returnLocationRequired) {
                locationLabel.setVisibility(View.VISIBLE);
                location.setVisibility(View.VISIBLE);
                // The location field is emptied every time this page is shown, so text typed
                // earlier is lost when returning to the page.
                location.setText("");
            }
            else {
                locationLabel.setVisibility(View.GONE);
                location.setVisibility(View.GONE);
            }

            // header titled fields
            boolean isheaderVisible = (startOdometerLabel.getVisibility() == View.VISIBLE || fuelGaugeStart.getVisibility() == View.VISIBLE);
            // The start/end column headers appear only when the start odometer or start fuel gauge
            // is visible; the location field alone does not show them.
            findViewById(R.id.tvStartHeader).setVisibility(isheaderVisible ? View.VISIBLE : View.GONE);
            findViewById(R.id.llEndHeader).setVisibility(isheaderVisible ? View.VISIBLE : View.GONE);

        }
        else if (newContainer.getId() == R.id.startdrive_damage_container) {
            // The customer-vehicle damage prompt and its buttons appear only on returns whose
            // requirements include that report.
            if (isReturnFinished() || isReturnLoan())
            {
                if(driveSettings.customerVehicleDamageReportRequired)
                {
                    findViewById(R.id.startdrive_customer_vehicle_damage_text).setVisibility(View.VISIBLE);
                    findViewById(R.id.llCustomerVehicleDamageButtons).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.startdrive_customer_vehicle_damage_text).setVisibility(View.GONE);
                    findViewById(R.id.llCustomerVehicleDamageButtons).setVisibility(View.GONE);
                }
            }
        }
        else if (newContainer.getId() == R.id.vehicle_select_container) {
            // Showing the vehicle list again releases the selection lock so a car can be chosen
            // once more.
            selectionLock.submitting = false;
        }
        
        if (newContainer.getId() == R.id.startdrive_damagereport_container) {
            // INVISIBLE rather than GONE keeps each damage section's space in the layout while
            // hiding the one whose choice is not 1.
            if (!driveSettings.customerVehicleDamageReportRequired || customerDamageChoice != 1) {
                findViewById(R.id.rlDamageReportCustomerSection).setVisibility(View.INVISIBLE);
            }
            else {
                findViewById(R.id.rlDamageReportCustomerSection).setVisibility(View.VISIBLE);
            }
            if (dealershipDamageChoice != 1) {
                findViewById(R.id.rlDamageReportDealershipSection).setVisibility(View.INVISIBLE);
            }
            else {
                findViewById(R.id.rlDamageReportDealershipSection).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks the end reading typed in display units. It passes at once when no odometer is
     * required. Text that is not a whole number, such as "" or "12.5", becomes -1 and is only
     * highlighted. Otherwise the reading must be at least the rounded start value shown on the
     * page; entering exactly that value passes.
     */
    public final boolean validateOdometer(TextView etOdometer) {
        if (!driveSettings.odometerRequired) {
            return true;
        }
        
        String endValue = etOdometer.getText().toString();
        int endOdometer = -1;
        try {
            endOdometer = Integer.parseInt(endValue);
        }
        catch (Exception ignore) {}
        if (endOdometer < 0) {
            etOdometer.setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);
            return false;
        }
        
        boolean validity = endOdometer >= Math.round(AppUtils.convertDistanceUnit(car.driveStartOdometerKm));
        FormValidator.setFieldValidState(etOdometer, validity);
        return validity;
    }
}
