/*
 * Holds the state and helpers shared by the drive screens: the chosen car, damage and driver
 * document photos, damage answers, signature and capture settings. onCreate reads intent extras.
 * It then either restores that state from the saved bundle or, on a fresh start, keeps a drive id
 * or seeds a car from car_id and looks it up; onSaveInstanceState writes the same keys back. Photo
 * capture runs from a granted camera permission to a camera or scanner activity that writes into
 * the shared temp file. onActivityResult then loads that file into the list chosen by request
 * code. Requests started through startRequest are cancelled in onDestroy.
 */
package app.base;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDocumentScanner;
import au.com.telvito.presentation.activities.ActivityEndDrive;
import au.com.telvito.presentation.activities.ActivitySignature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import applock.SwitchClickListener;
import app.adapters.VehicleListAdapter;
import app.core.Car;
import app.core.CaptureRequirements;
import app.core.DateRecord;
import app.core.DriveInfo;
import app.core.ImageCacheEntry;
import app.core.SignatureRenderer;
import app.core.UserProfile;
import app.draw.RecordingPath;
import app.model.trip.AdditionalDriveInfo;
import app.callbacks.FuelGaugeClickListener;
import app.network.ApiRequest;
import app.network.BookableCarsPresenter;
import app.selection.TradePlateState;
import app.util.AppUtils;
import app.util.FormViews;
import app.util.PhotoStateStore;

/**
 * Base class for shared behaviour of the drive process.
 */
public class StartDriveActivity extends PagedActivity
{
    /**
     * Outcome of validateLayout: errors holds each non-blank message from failed groups, and
     * result is false once any group failed.
     */
    public final class ValidationResult
    {
        public ValidationResult(ArrayList<String> errs, boolean res)
        {
            errors = errs;
            result = res;
        }

        public List<String> errors;
        public boolean result;
    }

    /**
     * Checks each visible direct child of the layout with FormViews.validateGroup against
     * requirements; each visible child must be a ViewGroup or the cast throws. A null result from
     * validateGroup counts as a pass, and a null layout gives result true with no errors.
     */
    public final ValidationResult validateLayout(LinearLayout view)
    {
        boolean res = true;
        ArrayList<String> errors = new ArrayList<>();

        // Validates the visible field groups within the layout
        if (view != null) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View childView = view.getChildAt(i);
                if (childView.getVisibility() == View.VISIBLE) {
                    app.model.trip.ValidationResult validationResult = FormViews.validateGroup((ViewGroup) childView, requirements);

                    // Once res is false it stays false, so one failing group fails the whole
                    // layout.
                    if ((validationResult != null && !validationResult.thick) || !res)
                        res = false;

                    // A failed group with a blank or missing message still fails the layout but
                    // adds no error text.
                    if ((validationResult != null && !validationResult.thick) && validationResult.value != null && !((String)validationResult.value).trim().isEmpty())
                        errors.add((String) validationResult.value);
                }
            }
        }
        return new ValidationResult(errors, res);
    }


    /**
     * Picks the capture settings for a drive, and test drive mode wins over loan mode. For a
     * dealership d, (d, true, true) gives d.testDriveSettings, while (d, false, false) or a null
     * dealership gives a new default CaptureRequirements.
     */
    public static CaptureRequirements requirementsFor(UserProfile.Dealership dealership, boolean testDriveMode, boolean shouldSelectLoanRequirements) {
        CaptureRequirements csettings = new CaptureRequirements();

        if (dealership != null)
            csettings = testDriveMode ? dealership.testDriveSettings : (shouldSelectLoanRequirements ? dealership.loanSettings : csettings);

        return csettings;
    }

    /**
     * Creates the list if needed, adds the image and its thumbnail, then clears the missing
     * documents highlight.
     */
    public final void addDriverDocument(ImageCacheEntry image)
    {

        if (driverDocumentPhotos == null)
            driverDocumentPhotos = new ArrayList<>();

        driverDocumentPhotos.add(image);
        AppUtils.addThumbnail(this, image, driverDocumentPhotos, R.id.svDriverDocumentsContainer, R.id.llDriverDocumentsContainer);
        updateDriverDocumentsBackground(true);
    }

    /**
     * Records the request before running it so onDestroy can cancel it. pendingRequests is created
     * in onCreate, so calls must come after that. Nothing here removes finished requests from the
     * list.
     */
    public final void startRequest(ApiRequest req, ApiRequest.ApiCallback2 callback)
    {
        pendingRequests.add(req);
        req.execute(callback);
    }

    /**
     * True only when requirements holds an entry of category 1; a null or empty list gives false.
     */
    public final boolean hasFlaggedRequirement()
    {
        boolean res = false;

        if (requirements != null && !requirements.isEmpty()) {
            int i = -1;

            // Index of the first requirement of category 1
            if (requirements != null)
            {
                for (int index = 0; index < requirements.size(); index++) {

                    if (requirements.get(index).category == 1) {
                        i = index;
                        break;
                    }
                }
            }

            res = i != -1;
        }

        return res;
    }

    /**
     * car and carId are kept in step by setCar; carId stays at its default 0 when the intent
     * carries a drive id with fetch_car_by_id.
     */
    public Car car = null;
    public long carId;
    public long dealershipId = -1;
    /**
     * Read from the intent extras on each onCreate, including a restore, with true as the default
     * when the extra is missing.
     */
    public Boolean hasCarRego;
    public boolean validateBeforeStart = false;
    /**
     * Set only when the intent has a positive drive_id together with fetch_car_by_id.
     */
    public long driveId = -1;
    public DriveInfo carLoader = null;
    public VehicleListAdapter vehicleAdapter = null;
    /**
     * Created in onCreate; its submitting flag stops CarItemClickListener from acting on a second
     * tap while a selection is in progress.
     */
    public TradePlateState.EnquirySubmitState selectionLock;
    public Boolean forceTradePlate;
    /**
     * Read by validateLayout and hasFlaggedRequirement.
     */
    public ArrayList<AdditionalDriveInfo> requirements;
    /**
     * Must be set before validateDamageReport or startSignature, which read it without a null
     * check.
     */
    public CaptureRequirements driveSettings;
    public LinearLayout driverDocumentsLayout;
    public List<DateRecord> dateRecords;
    public String purpose;
    public boolean useDocumentScanner = false;

    // Damage reports
    public ArrayList<ImageCacheEntry> dealershipDamagePhotos = new ArrayList<>();
    public ArrayList<ImageCacheEntry> customerDamagePhotos   = new ArrayList<>();

    // Driver documents
    public ArrayList<ImageCacheEntry> driverDocumentPhotos = new ArrayList<>();

    // Label selections.
    public int dealershipDamageChoice = -1;
    /**
     * Both damage choices use -1 for not yet chosen, 0 to highlight the No view and 1 for the Yes
     * view. setupDamageToggles turns -1 into 0, and a 1 makes validateDamageReport demand a
     * description or photo.
     */
    public int customerDamageChoice   = -1;
    /**
     * Rebuilt from its saved path and canvas size, and handed to the signature screen by
     * startSignature.
     */
    public SignatureRenderer signature;
    public Bitmap signatureBitmap;

    public ArrayList pendingRequests;

    //=================================
    // For capturing photos
    //=================================
    public static File tempFile;
    public PhotoCoordinator photoCoordinator = new PhotoCoordinator();
    public SwitchClickListener permissionHandler = new SwitchClickListener(this, 5);

    /**
     * The static tempFile is shared by every instance and reused for each capture. It is created
     * in the cache dir on first use; if that fails, a toast is shown, the activity finishes and
     * null is returned.
     */
    public final File getTempFile()
    {
        if (tempFile == null) {
            try {
                tempFile = File.createTempFile("temp", null, getCacheDir());
            }
            catch (IOException e) {

                Toast.makeText(this, "Couldn't create temporary file.", Toast.LENGTH_SHORT).show();
                finish();
                return tempFile;
            }
        }
        return tempFile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent incomingIntent = getIntent();
        // These extras are read before the branch below, so they apply both to a fresh start and
        // to a restore.
        this.dealershipId = incomingIntent.getLongExtra("dealership_id", -1);
        hasCarRego = incomingIntent.getBooleanExtra("hasCarRego", true);
        forceTradePlate = incomingIntent.getBooleanExtra("forceTradePlate", false);

        if (savedInstanceState != null) {

            this.carId = savedInstanceState.getLong("KEY_CAR_ID", -1);
            car = (Car)savedInstanceState.getSerializable("KEY_CAR_OBJECT");
            this.dealershipDamagePhotos = PhotoStateStore.restorePhotos(this, "KEY_DEALERSHIP_VEHICLE_DAMAGE_PHOTO_LIST", savedInstanceState);
            this.customerDamagePhotos   = PhotoStateStore.restorePhotos(this, "KEY_CUSTOMER_VEHICLE_DAMAGE_PHOTO_LIST", savedInstanceState);

            this.driverDocumentPhotos = PhotoStateStore.restorePhotos(this, "KEY_DRIVER_DOCUMENTS_PHOTO_LIST", savedInstanceState);

            // Width and height are 0 when no signature was saved, and are used only when the path
            // key exists.
            int width = savedInstanceState.getInt("KEY_SIGNATURE_CANVAS_WIDTH");
            int height = savedInstanceState.getInt("KEY_SIGNATURE_CANVAS_HEIGHT");


            if (savedInstanceState.containsKey("KEY_SIGNATURE_PATH"))
                signature = new SignatureRenderer((RecordingPath)savedInstanceState.getSerializable("KEY_SIGNATURE_PATH"),
                                                  width, height);
            dealershipDamageChoice = savedInstanceState.getInt("KEY_DEALERSHIP_DAMAGE_CHOICE", -1);
            customerDamageChoice = savedInstanceState.getInt("KEY_CUSTOMER_DAMAGE_CHOICE", -1);
        }
        else {
            long checkId = incomingIntent.getLongExtra("drive_id", -1);
            boolean carFromId = incomingIntent.getBooleanExtra("fetch_car_by_id", false);
            validateBeforeStart = incomingIntent.getBooleanExtra("validate_before_start_drive", false);
            purpose = incomingIntent.getStringExtra("purpose");
            if (checkId > 0L && carFromId) // a drive id together with fetch_car_by_id: keep the drive id
                driveId = checkId;
            else { // otherwise load the car given by car_id, if any
                // The assignment stores car_id, or -1, in carId even when no lookup follows.
                if ((carId = incomingIntent.getLongExtra("car_id", -1)) > 0L) {
                    BookableCarsPresenter presenter = new BookableCarsPresenter(this, new BookableCarsPresenter.LookupListener() {
                        @Override
                        public void onCarFound(@Nullable Car car) {

                            // A null lookup result leaves the placeholder car in place; a found
                            // car replaces it through setCar and its summary is shown.
                            if (car != null) {
                                setCar(car);
                                showCarSummary(car.toString());
                            }
                        }
                    });

                    // The placeholder carries the drive details from the intent, so they stay on
                    // car until a found car replaces it.
                    if (car == null)
                        car = new Car();

                    car.carId = carId;
                    car.driveInProgressId = incomingIntent.getLongExtra("drive_id", -1);
                    car.driveTypeInProgress = incomingIntent.getIntExtra("drive_type", -1);
                    car.driveStartOdometerKm = incomingIntent.getFloatExtra("start_odometer", -1);
                    car.driveStartFuelLevel = incomingIntent.getIntExtra("start_fuelgauge", -1);
                    presenter.lookupCar(carId, dealershipId);
                }
            }
        }
        // Created on both paths after any restore, so a restored screen starts with a fresh lock
        // and an empty request list.
        selectionLock = new TradePlateState.EnquirySubmitState();
        pendingRequests = new ArrayList();
    }

    @Override
    public void onDestroy()
    {
        // Cancels every request started through startRequest.
        for (ApiRequest req : (ArrayList<ApiRequest>)pendingRequests)
            req.cancel();

        // Deletes the temp files in the cache dir, which is where getTempFile creates its file,
        // unless the screen is only recreated and the new one still reads the capture.
        if (isFinishing()) AppUtils.deleteTempFiles(getCacheDir());
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The car's own id wins over the field when a car is set, matching how onCreate reads
        // KEY_CAR_ID back.
        savedInstanceState.putLong("KEY_CAR_ID", car != null ? car.carId : carId);

        if (car != null) {
            savedInstanceState.putSerializable("KEY_CAR_OBJECT", car);
        }

        PhotoStateStore.savePhotos(this, savedInstanceState, "KEY_DEALERSHIP_VEHICLE_DAMAGE_PHOTO_LIST", dealershipDamagePhotos);
        PhotoStateStore.savePhotos(this, savedInstanceState, "KEY_CUSTOMER_VEHICLE_DAMAGE_PHOTO_LIST", customerDamagePhotos);

        PhotoStateStore.savePhotos(this, savedInstanceState, "KEY_DRIVER_DOCUMENTS_PHOTO_LIST", driverDocumentPhotos);

        savedInstanceState.putInt("KEY_DEALERSHIP_DAMAGE_CHOICE", dealershipDamageChoice);
        savedInstanceState.putInt("KEY_CUSTOMER_DAMAGE_CHOICE", customerDamageChoice);

        // Width and height are written only with a path, and onCreate rebuilds the signature only
        // when the path key exists.
        if (signature != null) {
            savedInstanceState.putSerializable("KEY_SIGNATURE_PATH", signature.path);
            savedInstanceState.putInt("KEY_SIGNATURE_CANVAS_WIDTH", signature.width);
            savedInstanceState.putInt("KEY_SIGNATURE_CANVAS_HEIGHT", signature.height);
        }
    }

    /**
     * Does nothing here; the lookup in onCreate calls it with the found car's string, so
     * subclasses can override it to show that text.
     */
    public void showCarSummary(String carInfo){};

    /**
     * Keeps car and carId in step; car must not be null.
     */
    public void setCar(Car car){
        this.car = car;
        this.carId = car.carId;
    }

    /**
     * true shows the plain box and false the highlighted one that marks missing documents. The call
     * is a no-op when the current layout has no documents container.
     */
    public final void updateDriverDocumentsBackground(boolean valid)
    {
        View driverDocs = findViewById(R.id.svDriverDocumentsContainer);

        if (driverDocs != null)
            driverDocs.setBackgroundResource(valid ? R.drawable.box_gray :
                                                        R.drawable.box_gray_highlighted);
    }

    /**
     * The button must exist in the current layout, since the lookup is not null-checked; photoId
     * is handed to the listener together with 2.
     */
    public final void bindPhotoButton(int buttonId, int photoId) {

        this.findViewById(buttonId).setOnClickListener(new FuelGaugeClickListener(this, photoId, 2));
    };

    /**
     * The codes 9001 and 9002 match the onActivityResult cases for the dealership and customer
     * lists, and thumbnails are rebuilt for photos restored from a saved state.
     */
    public final void setupPhotoButtons()
    {
        // initialize photo button handlers, and add images for existing photos.
        bindPhotoButton(R.id.startdrive_damagereport_dealership_addphoto, 9001);

        if (dealershipDamagePhotos != null)
            for (ImageCacheEntry photo : dealershipDamagePhotos)
                AppUtils.addThumbnail(this, photo, dealershipDamagePhotos,
                        R.id.startdrive_damagereport_dealership_photos_scrollview, R.id.startdrive_damagereport_dealership_photos);

        bindPhotoButton(R.id.startdrive_damagereport_customer_addphoto, 9002);

        if (customerDamagePhotos != null)
            for (ImageCacheEntry photo : customerDamagePhotos)
                AppUtils.addThumbnail(this, photo, customerDamagePhotos,
                        R.id.startdrive_damagereport_customer_photos_scrollview, R.id.startdrive_damagereport_customer_photos);
    }


    public final void setupDamageToggles()
    {
        final TextView dealershipNo = (TextView)this.findViewById(R.id.tvDealershipVehicleDamageNo);
        final TextView dealershipYes = (TextView)this.findViewById(R.id.tvDealershipVehicleDamageYes);
        final TextView customerNo = (TextView)this.findViewById(R.id.tvCustomerVehicleDamageNo);
        final TextView customerYes = (TextView)this.findViewById(R.id.tvCustomerVehicleDamageYes);
        // Both answers start at 0, so No is shown selected and Yes greyed. A choice restored after
        // a rotation is kept.
        if (dealershipDamageChoice < 0) dealershipDamageChoice = 0;
        if (customerDamageChoice < 0) customerDamageChoice = 0;
        dealershipNo.setBackgroundColor(dealershipDamageChoice == 0 ? 0xFF57B230 : 0xff888888);
        dealershipYes.setBackgroundColor(dealershipDamageChoice == 1 ? 0xFFC90020 : 0xff888888);
        customerNo.setBackgroundColor(customerDamageChoice == 0 ? 0xFF57B230 : 0xff888888);
        customerYes.setBackgroundColor(customerDamageChoice == 1 ? 0xFFC90020 : 0xff888888);

        // The last argument is 0 for the dealership pair and 1 for the customer pair.
        dealershipNo.setOnClickListener(new TabZeroClickListener(this, dealershipNo, dealershipYes, 0));
        dealershipYes.setOnClickListener(new TabOneClickListener(this, dealershipNo, dealershipYes, 0));
        customerNo.setOnClickListener(new TabZeroClickListener(this, customerNo, customerYes, 1));
        customerYes.setOnClickListener(new TabOneClickListener(this, customerNo, customerYes, 1));
    }


    /**
     * isTripVehicleSelection goes to the adapter, to CarListCallback as its filter flag and to
     * CarItemClickListener as its trade flag. The adapter is set on vehicleAdapter before the
     * request starts, since the callback and both listeners read it from the activity.
     */
    public final void setupVehicleList(boolean isTripVehicleSelection, boolean skipInitialCheck, boolean checkSignature, int container)
    {
        ListView lv = (ListView) findViewById(R.id.vehicle_list);
        lv.setAdapter(vehicleAdapter = new VehicleListAdapter(isTripVehicleSelection));

        AppUtils.setTextViewRes(
            this,
            R.id.vehicle_select_search_title,
            this instanceof ActivityEndDrive ? R.string.vehicle_select_search_title_end : R.string.vehicle_select_search_title_start
        );

        UserProfile user = UserProfile.loadLoggedInUser();
        HashMap<String, String> options = new HashMap<>();
        // Loads the car list for dealershipId with no extra options; CarListCallback fills the
        // adapter on success.
        startRequest(new ApiRequest("queryCars", App.instance.dataStore.getBaseUrl(), options, user, dealershipId), new CarListCallback(this, this, isTripVehicleSelection));
        lv.setOnItemClickListener(new CarItemClickListener(this, isTripVehicleSelection, skipInitialCheck, checkSignature, container, lv));
        TextView searchBox = (TextView) findViewById(R.id.vehicle_select_search_box);
        searchBox.setOnEditorActionListener(new SearchEditorActionListener(this, searchBox));
    }


    /**
     * Fails when a Yes answer has neither a non-blank description nor a photo. For example, choice
     * 1 with text made only of spaces and no photos shows the dialog and returns false, while one
     * photo passes. The customer check runs only when driveSettings requires a customer damage
     * report.
     */
    public final boolean validateDamageReport()
    {
        AppUtils.hideKeyboard(this);

        if (this.dealershipDamageChoice == 1 && ((TextView)findViewById(R.id.startdrive_damagereport_dealership_desc)).getText().toString().trim().length() == 0 && (dealershipDamagePhotos == null || dealershipDamagePhotos.size() == 0)) {

            AppUtils.createOkDialog(this, "Incomplete damage report",
                    "Please enter a description and/or take a photo of the damage.").show();

            return false;
        }

        if (driveSettings.customerVehicleDamageReportRequired && this.customerDamageChoice == 1 && ((TextView)findViewById(R.id.startdrive_damagereport_customer_desc)).getText().toString().trim().length() == 0 && (customerDamagePhotos == null || customerDamagePhotos.size() == 0)) {

            AppUtils.createOkDialog(this, "Incomplete damage report",
                    "Please enter a description and/or take a photo of the damage.").show();
            return false;
        }

        return true;
    }

    /**
     * Helper method for starting the signature activity.
     */
    public final void startSignature(int type, String mobile, boolean showTerms)
    {
        // The state is posted as a sticky event before the signature screen starts, so it is still
        // there for a subscriber that registers later.
        ActivitySignature.SavedState state = new ActivitySignature.SavedState();
        state.status = type;
        state.dealershipId = this.dealershipId;
        state.verbalSigning = this.driveSettings.verbalConfirmation;
        state.remoteSigning = this.driveSettings.remoteSignature;
        state.signatureData = signature;
        state.signatureBitmap = signatureBitmap;
        state.driverMobile = mobile;
        // showTerms only picks the title string here.
        state.title = getString(showTerms ? R.string.signature_return_title :
                                            R.string.signature_title);
        EventBus.getDefault().postSticky(state);

        AppUtils.startActivitySafe(this, ActivitySignature.class, null);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed captures are ignored, as are request codes other than the three
        // below.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {

            case 9001: { // dealership vehicle damage photo
                // Each case reads the shared temp file the camera wrote to and appends the image
                // to its list with a thumbnail.
                Bitmap bmp = AppUtils.loadOrientedBitmap(getTempFile());
                ImageCacheEntry photo = new ImageCacheEntry(bmp);
                dealershipDamagePhotos.add(photo);
                AppUtils.addThumbnail(this, photo, dealershipDamagePhotos,
                        R.id.startdrive_damagereport_dealership_photos_scrollview, R.id.startdrive_damagereport_dealership_photos);
                break;
            }

            case 9002: { // customer vehicle damage photo
                Bitmap bmp = AppUtils.loadOrientedBitmap(getTempFile());
                ImageCacheEntry photo = new ImageCacheEntry(bmp);
                customerDamagePhotos.add(photo);
                AppUtils.addThumbnail(this, photo, customerDamagePhotos,
                        R.id.startdrive_damagereport_customer_photos_scrollview, R.id.startdrive_damagereport_customer_photos);
                break;
            }

            case 9003: { // driver document photo
                Bitmap bmp = AppUtils.loadOrientedBitmap(getTempFile());
                ImageCacheEntry photo = new ImageCacheEntry(bmp);
                // Goes through addDriverDocument so the missing documents highlight is also
                // cleared.
                addDriverDocument(photo);
                break;
            }
        }

    }

    @Override
    public void onPermissionGranted(int requestCode, String permission)
    {
        Intent intent = null;

        if (Manifest.permission.CAMERA.equals(permission)) {
            // Launch the appropriate camera activity
            String cameraMode = PreferenceManager.getDefaultSharedPreferences(App.instance).getString(
                App.instance.getResources().getString(R.string.pref_camera_mode_key),
                App.instance.getResources().getString(R.string.pref_camera_mode_default));

            // The document scanner is used only when the camera mode preference equals the custom
            // value, useDocumentScanner is set and the request code is 1001 or 1002; every other
            // case uses the system capture intent.
            if (cameraMode != null && cameraMode.equals(App.instance.getResources().getString(R.string.pref_camera_mode_value_custom))
                && useDocumentScanner && (requestCode == 1001
                || requestCode == 1002)) {
                AppUtils.saveCaptureSettings(this);
                intent = new Intent(this, ActivityDocumentScanner.class);
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }

            // Write into temp file.
            File output = getTempFile();
            // getTempFile has already finished the activity when it returns null.
            if (output == null)
                return;
            // The output is passed as a FileProvider URI for the temp file, and the result comes
            // back to onActivityResult with the same request code.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "au.com.telvito.provider", output));
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, String permission)
    {
        // A denied camera permission closes the whole screen, not just the capture.
        if (Manifest.permission.CAMERA.equals(permission)) {
            Toast.makeText(getApplicationContext(), "Access to the camera was denied.", Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * Maps 0 to 4 onto empty, two, four and six eighths and full, and 5 to 8 onto the odd eighths,
     * so 6 shows three eighths. Any other value shows empty, and nothing happens when the layout
     * lacks the widget.
     */
    public final void setFuelGaugeImage(int value, int widgetId)
    {
        ImageButton fuelGauge = (ImageButton)this.findViewById(widgetId);

        if (fuelGauge == null)
            return;

        switch (value) {
            case 0: fuelGauge.setImageResource(R.drawable.gauge_empty); break;
            case 1: fuelGauge.setImageResource(R.drawable.gauge_two_eights); break;
            case 2: fuelGauge.setImageResource(R.drawable.gauge_four_eights); break;
            case 3: fuelGauge.setImageResource(R.drawable.gauge_six_eights); break;
            case 4: fuelGauge.setImageResource(R.drawable.gauge_full); break;
            case 5: fuelGauge.setImageResource(R.drawable.gauge_one_eights); break;
            case 6: fuelGauge.setImageResource(R.drawable.gauge_three_eights); break;
            case 7: fuelGauge.setImageResource(R.drawable.gauge_five_eights); break;
            case 8: fuelGauge.setImageResource(R.drawable.gauge_seven_eights); break;
            default: fuelGauge.setImageResource(R.drawable.gauge_empty); break;
        }
    }


}
