/*
 * Screen for creating a booking. It collects customer details, pickup and drop-off times, a
 * vehicle, licence photos and extra documents, then validates them. onCreate reads the dealership
 * and purpose from the launching Intent and picks the loan or test-drive capture settings, which
 * decide whether the licence-photo and document sections show. Camera captures go through
 * onPermissionGranted into a shared temporary file that onActivityResult decodes, and licence
 * photos then pass through setDriverPhoto, which runs text recognition on them. Choosing a vehicle
 * starts a schedule check whose conflicts are offered through showConflictDialog and the nested
 * action classes. A finished booking ends in onBookingCompleted, which returns RESULT_OK and opens
 * the agenda.
 */
package app.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityAgenda;
import au.com.telvito.presentation.activities.ActivityDocumentScanner;
import au.com.telvito.presentation.activities.ActivitySelectVehicle;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.tasks.ActionCallback;
import app.tasks.ActionTask;
import app.tasks.AsyncTask;
import app.adapters.RecentCustomerAdapter;
import responses.ApiResponse;
import responses.ApiResult;
import applock.ScanCropClickListener;
import applock.SwitchClickListener;
import app.cache.DocumentCache;
import app.callbacks.LicenceScanResultHandler;
import app.core.CaptureRequirements;
import app.core.Car;
import app.core.ConsentRule;
import app.core.Driver;
import app.core.Drive;
import app.core.ImageCacheEntry;
import app.core.TimeRange;
import app.core.TokenRecord;
import app.core.UserProfile;
import app.forms.FormValidator;
import com.google.mlkit.vision.common.InputImage;
import app.network.ApiRequest;
import app.network.BookableCarsPresenter;
import app.network.CarScheduleCheck;
import app.network.HttpFetchTask;
import app.network.RequestManager;
import app.network.UserQueryService;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import app.model.trip.AdditionalDriveInfo;
import app.model.trip.ValidationResult;
import app.util.ApiEnvironments;
import app.util.AppUtils;
import app.util.DateFormats;
import app.util.DialogHelper;
import app.util.FormViews;

/**
 * Form state is held in public fields, and the nested ActionTask classes read and write those
 * fields directly on the activity they hold.
 */
public class AddBookingActivity extends BaseActivity implements UserQueryService.UsersListener {

    /**
     * Request codes. onPermissionGranted reuses the requestCode it receives for
     * startActivityForResult, so onActivityResult sees the same value and can tell front, rear and
     * document captures apart.
     */
    static final int TAKE_PICTURE_FRONT = 1001;
    static final int TAKE_PICTURE_REAR = 1002;
    /**
     * CHOOSE_VEHICLE returns from ActivitySelectVehicle. CHOOSE_DOCUMENTS is a camera capture
     * whose image is added to the document list rather than to a licence slot.
     */
    static final int CHOOSE_VEHICLE = 1003;
    static final int CHOOSE_DOCUMENTS = 1004;

    /**
     * Static, so getTempPhotoFile creates one file lazily and every capture and every instance of
     * this screen reuses it. Each new capture overwrites the previous image, and onActivityResult
     * decodes it into a Bitmap as soon as the capture returns.
     */
    public static File tempPhotoFile = null;

    /**
     * Formatted into the title string in onCreate; it stays empty unless changed before onCreate
     * runs.
     */
    public String heading = "";

    public AutoCompleteTextView customerField;
    public TextView vehicleLabel;
    public TextView overrideLabel;
    public DateTimeSpinner pickupSpinner;
    public DateTimeSpinner dropoffSpinner;
    public AutoCompleteTextView salespersonField;

    public EditText firstNameField;
    public EditText lastNameField;
    public EditText emailField;
    public EditText phoneField;
    public EditText notesField;

    /**
     * Null until a vehicle is chosen, looked up from the car_id extra, or applied by a conflict
     * action.
     */
    @Nullable
    public Car selectedVehicle;
    @Nullable
    public Driver driverDetails;

    /**
     * Created in onCreate with the config from newSuggestionConfig, which subclasses can override
     * because that method is not final.
     */
    public RequestManager suggestionHelper;

    /**
     * Resized licence images. isFormValid rejects the form when exactly one of the two is set.
     */
    public Bitmap frontPhoto;
    public Bitmap backPhoto;

    /**
     * URLs still to be downloaded by loadNextDocument. Each finished URL is removed, and the list
     * is set to null once no uncached URL remains.
     */
    public List<String> pendingDocumentUrls;
    /**
     * The single in-flight document download. While it is non-null, isFormValid blocks submission;
     * onDestroy and clearDocuments cancel it.
     */
    public HttpFetchTask pendingDownload;
    public boolean submitting = false;
    public boolean unusedFlag = false;
    /**
     * Mirrors the override warning's visibility; in this class only setOverrideEnabled sets it.
     */
    public boolean overrideEnabled = false;
    public ImageButton callButton;

    /**
     * The dealership's loan or test-drive capture settings, chosen in onCreate. isDocumentRequired
     * reads this field, so it must be set before any call to that method.
     */
    public CaptureRequirements bookingSettings;
    /**
     * Licence photo fetches by image id (loadDriverPhoto) and by URL (loadPhotoFromUrl), one of
     * each per side. setDriverPhoto cancels both for the side it fills.
     */
    public ApiRequest frontPhotoRequest;
    public ApiRequest backPhotoRequest;
    public HttpFetchTask frontPhotoDownload;
    public HttpFetchTask backPhotoDownload;
    public ImageButton removeVehicleButton;
    public LinearLayout additionalFieldsContainer;
    /**
     * Defaults to the logged-in user's current dealership when the Intent has no dealership_id.
     * Vehicle lookup and schedule checks run only when this value is above 0.
     */
    public long dealershipId;
    public String dealershipName;
    /**
     * True when the dealership's cameraMode is 1. Together with the custom camera preference, it
     * sends licence captures to ActivityDocumentScanner.
     */
    public boolean useDocumentScanner = false;
    /**
     * Definitions passed to FormViews.validateGroup for each visible child of
     * additionalFieldsContainer.
     */
    public List<AdditionalDriveInfo> additionalFields;
    public TokenRecord bookingDraft;
    /**
     * Images captured or downloaded for the document section. clearDocuments may set it to null,
     * and the next add creates a new list.
     */
    public ArrayList<ImageCacheEntry> documentImages = new ArrayList<>();

    public ScanCropClickListener clickListener = new ScanCropClickListener(this,5);
    public SwitchClickListener switchClickListener = new SwitchClickListener(this,4);
    public Button cancelButton;
    public Button clearButton;
    public Drive booking;
    public PhotoLongClickListener photoLongClickListener = new PhotoLongClickListener(this);

    /**
     * Holds the conflict dialog most recently shown by showConflictDialog.
     */
    public AlertDialog conflictDialog;

    /**
     * Static; ConfirmVehicleAction calls it with the activity it holds. Both date spinners must be
     * filled, since the chosen range is sent to ActivitySelectVehicle along with a
     * sort-by-availability flag. Otherwise a toast is shown and nothing opens. The result is set
     * to RESULT_CANCELED here, and only onBookingCompleted later replaces it with RESULT_OK.
     */
    public static void openVehicleSelection(AddBookingActivity activity) {
        boolean valid = true;
        if (!FormValidator.validateNotBlank(activity.pickupSpinner)
                || !FormValidator.validateNotBlank(activity.dropoffSpinner)) {
            Context context = App.instance;
            Resources resources = context.getResources();
            String message = resources.getString(R.string.bookings_validation_error_pickup_dropoff_not_selected);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            valid = false;
        }
        if (valid) {
            Intent intent = new Intent(activity, ActivitySelectVehicle.class);
            intent.putExtra("dealership_id", activity.dealershipId);
            intent.putExtra("pickup_date", AppUtils.formatTimestamp(activity.pickupSpinner.getTime()));
            intent.putExtra("return_date", AppUtils.formatTimestamp(activity.dropoffSpinner.getTime()));
            intent.putExtra("KEY_VEHICLELIST_SORTBY_AVAILABILITY", true);
            intent.putExtra("purpose", activity.getPurpose());
            activity.setResult(Activity.RESULT_CANCELED);
            activity.startActivityForResult(intent, CHOOSE_VEHICLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbooking);

        additionalFieldsContainer = findViewById(R.id.llAdditionalFieldsContainer);

        findViewById(R.id.driver_photo_front).setOnLongClickListener(photoLongClickListener);
        findViewById(R.id.driver_photo_back).setOnLongClickListener(photoLongClickListener);

        ImageView back = findViewById(R.id.actionbar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // getLongExtra falls back to the logged-in user's current dealership id. The name below
        // falls back the same way when it is missing or empty.
        dealershipId = intent.getLongExtra("dealership_id", UserProfile.loadLoggedInUser().currentDealershipId);
        dealershipName = intent.getStringExtra("selectedDealershipName");
        if (dealershipName == null || TextUtils.isEmpty(dealershipName)) {
            dealershipName = UserProfile.loadLoggedInUser().getCurrentDealershipName();
        }
        DialogHelper.setActionBarSubtitle(this, dealershipName);

        // findDealership's result is used without a null check, so dealershipId must match one of
        // the logged-in user's dealerships.
        UserProfile.Dealership dealership = UserProfile.loadLoggedInUser().findDealership(dealershipId);
        // Purpose type 2 selects loanSettings and any other type selects testDriveSettings. This
        // must happen before the isDocumentRequired calls below.
        bookingSettings = getPurposeType() == 2
                ? dealership.loanSettings
                : dealership.testDriveSettings;
        useDocumentScanner = dealership.cameraMode == 1;

        suggestionHelper = new RequestManager(this, newSuggestionConfig());
        customerField = (AutoCompleteTextView) findViewById(R.id.add_agenda_recent_customer);
        firstNameField = (EditText) findViewById(R.id.add_agenda_firstname);
        lastNameField = (EditText) findViewById(R.id.add_agenda_lastname);
        phoneField = (EditText) findViewById(R.id.add_agenda_phone);
        emailField = (EditText) findViewById(R.id.add_agenda_email);

        vehicleLabel = (TextView) findViewById(R.id.add_agenda_vehicle);
        pickupSpinner = (DateTimeSpinner) findViewById(R.id.add_agenda_pickup);
        dropoffSpinner = (DateTimeSpinner) findViewById(R.id.add_agenda_dropoff);
        notesField = (EditText) findViewById(R.id.add_agenda_notes);
        salespersonField = (AutoCompleteTextView) findViewById(R.id.add_agenda_salesperson);
        cancelButton = (Button) findViewById(R.id.cancel_add_agenda);
        clearButton = (Button) findViewById(R.id.clear_add_agenda);
        callButton = findViewById(R.id.add_agenda_make_call);
        overrideLabel = findViewById(R.id.override_warning_label);
        removeVehicleButton = findViewById(R.id.remove_vehicle_selection);

        View driverLicenseImageContainer = findViewById(R.id.driver_licence_image_container);
        // Each section shows only when its capture mode in bookingSettings is 0 or 1, as decided
        // by isDocumentRequired.
        driverLicenseImageContainer.setVisibility(isDocumentRequired(ConsentRule.FieldKind.driverLicenceImage) ? View.VISIBLE : View.GONE);

        View driverAdditionalDocumentsSection = findViewById(R.id.llDriverDocumentsSection);
        driverAdditionalDocumentsSection.setVisibility(isDocumentRequired(ConsentRule.FieldKind.driverAdditionalDocuments) ? View.VISIBLE : View.GONE);

        cancelButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        removeVehicleButton.setVisibility(View.GONE);

        pickupSpinner.setPickerMode(3);
        pickupSpinner.minDateIsToday = true;
        dropoffSpinner.setPickerMode(3);
        dropoffSpinner.minDateIsToday = true;

        // Each licence slot responds both on its button and on its image. The request code later
        // decides, in onActivityResult, which slot or list receives the capture.
        bindPhotoClick(R.id.driver_photo_front_button, TAKE_PICTURE_FRONT);
        bindPhotoClick(R.id.driver_photo_front, TAKE_PICTURE_FRONT);
        bindPhotoClick(R.id.driver_photo_back_button, TAKE_PICTURE_REAR);
        bindPhotoClick(R.id.driver_photo_back, TAKE_PICTURE_REAR);
        bindPhotoClick(R.id.btDriverDocumentsAdd, CHOOSE_DOCUMENTS);

        // Validators attached while typing; isFormValid checks these fields again with
        // validateNotBlank when submitting.
        FormValidator.attachRequiredValidator(firstNameField);
        FormValidator.attachRequiredValidator(lastNameField);
        FormValidator.attachRequiredValidator(phoneField);
        FormValidator.attachRequiredValidator(pickupSpinner);
        FormValidator.attachRequiredValidator(dropoffSpinner);
        FormValidator.attachEmailValidator(emailField, false);
        FormValidator.attachPhoneValidator(phoneField, false);

        int purposeType = getPurposeType();
        // Uses the raw dealership_id extra with a default of 0 rather than the dealershipId
        // resolved above, so it receives 0 when the extra is absent.
        RecentCustomerAdapter.setupAutoComplete(this, customerField, purposeType,
                getIntent().getLongExtra("dealership_id", 0L), new LoadedListener(this));

        Context context;
        Resources resources;
        String format;
        // Types 2 and 3 get the loan heading, prefill the staff field with the logged-in user's
        // full name and relabel it as staff. Type 1 gets the test-drive heading. Both branches
        // format the heading field into the title.
        switch (purposeType) {
            case 2:
            case 3:
                TextView title = findViewById(R.id.actionbar_title);
                context = App.instance;
                resources = context.getResources();
                format = resources.getString(R.string.bookings_loan_car_heading);
                title.setText(String.format(format, heading));
                salespersonField.setText(UserProfile.loadLoggedInUser().getFullName());
                ((TextView) findViewById(R.id.add_agenda_salesperson_label)).setText(R.string.bookings_layout_staff);
                break;
            case 1:
                TextView title2 = findViewById(R.id.actionbar_title);
                context = App.instance;
                resources = context.getResources();
                format = resources.getString(R.string.bookings_test_drive_heading);
                title2.setText(String.format(format, heading));
                break;
        }
        TextView vehicleLabel = (TextView) findViewById(R.id.add_agenda_vehicle);
        vehicleLabel.setOnClickListener(new FormActionClickListener(this));

        Button submitButton = (Button) findViewById(R.id.confirm_add_agenda);
        submitButton.setOnClickListener(new SubmitClickListener(this));
        customerField.addTextChangedListener(new SearchFieldWatcher(this));
        firstNameField.addTextChangedListener(new ClearSelectionWatcher(this));
        lastNameField.addTextChangedListener(new ClearSelectionWatcher(this));
        emailField.addTextChangedListener(new ClearSelectionWatcher(this));
        phoneField.addTextChangedListener(new ClearSelectionWatcher(this));

        callButton.setOnClickListener(new DialClickListener(this));
    }

    public final void bindPhotoClick(int id, int requestCode) {
        findViewById(id).setOnClickListener(new CameraClickListener(this, requestCode));
    }

    /**
     * Cancels the in-flight document download before teardown. Otherwise its onComplete would add
     * thumbnails to this activity and start the next URL.
     */
    @Override
    public final void onDestroy() {
        if (pendingDownload != null) {
            pendingDownload.cancel();
            pendingDownload = null;
        }
        super.onDestroy();
    }

    /**
     * Handles only CAMERA. ActivityDocumentScanner is used only when three things hold: the
     * camera-mode preference equals the custom value, the dealership enables the scanner, and the
     * capture is a licence side. Document captures and every other case use the system capture
     * intent. Both kinds of intent receive a FileProvider URI for the shared temp file as
     * EXTRA_OUTPUT.
     */
    @Override
    public final void onPermissionGranted(int requestCode, String permission) {
        if (permission.equals(Manifest.permission.CAMERA)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.instance);
            Context context = App.instance;
            Resources resources = context.getResources();
            String key = resources.getString(R.string.pref_camera_mode_key);
            String value = resources.getString(R.string.pref_camera_mode_default);
            String cameraMode = preferences.getString(key, value);
            context = App.instance;
            resources = context.getResources();
            value = resources.getString(R.string.pref_camera_mode_value_custom);
            // A null preference value counts as not custom.
            boolean cameraModeCustom = cameraMode != null && cameraMode.equals(value);
            Intent intent;

            if (cameraModeCustom && useDocumentScanner && (requestCode == TAKE_PICTURE_FRONT || requestCode == TAKE_PICTURE_REAR)) {
                AppUtils.saveCaptureSettings(this);
                intent = new Intent(this, ActivityDocumentScanner.class);
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }

            // getTempPhotoFile returns null only after it failed to create the file, and by then
            // it has already finished the activity, so nothing is launched.
            File output = getTempPhotoFile();
            if (output == null)
                return;
            // The authority must match a provider declared for the app, or getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "au.com.telvito.provider", output);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public final void onPermissionDenied(int requestCode, String permission) {
        // A denied camera permission ends the whole screen, not only the capture.
        if (permission.equals(Manifest.permission.CAMERA)) {
            Context context = getApplicationContext();
            String message = "Access to the camera was denied.";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Required by UserQueryService.UsersListener; the list is ignored here.
     */
    @Override
    public final void onUsersLoaded(ArrayList arrayList) {
    }

    /**
     * Hook run after a conflict action applies a vehicle or time range with its refresh flag set.
     * It is empty here, and it is public and non-final so subclasses can supply behaviour.
     */
    public void onSelectionConfirmed() {
    }

    /**
     * Runs every check without stopping at the first failure, so all problems are flagged
     * together. Field, date, email, phone and additional-field errors share one dialog. A running
     * document download and a half-filled photo pair also fail the form, but they only show a
     * toast or a highlight, not the dialog.
     */
    public final boolean isFormValid() {
        boolean formFieldsValid = true;
        boolean dateRangeValid = true;
        boolean textInputValid = true;
        boolean additionalFieldsValid = true;
        boolean driverImagesValid = true;

        ArrayList<TextView> fieldsToValidate = new ArrayList<TextView>();
        fieldsToValidate.add(firstNameField);
        fieldsToValidate.add(lastNameField);
        fieldsToValidate.add(phoneField);
        fieldsToValidate.add(pickupSpinner);
        fieldsToValidate.add(dropoffSpinner);

        // The staff field is required only for loan bookings, and the loop skips disabled fields.
        if ("purpose_loancal".equals(getPurpose())) {
            fieldsToValidate.add(salespersonField);
        }

        for (TextView field : fieldsToValidate) {
            if (field.isEnabled() && !FormValidator.validateNotBlank(field)) {
                formFieldsValid = false;
            }
        }

        Date pickup = pickupSpinner.getTime();
        Date dropoff = dropoffSpinner.getTime();
        // Pickup must be strictly earlier than drop-off. For example, 10:00→10:00 and 11:00→10:00
        // both fail, while 10:00→10:01 passes.
        if (!pickup.equals(dropoff) && !pickup.after(dropoff)) {
            dateRangeValid = true;
        } else {
            Context context = App.instance;
            Resources resources = context.getResources();
            String message = resources.getString(R.string.bookings_validation_error_start_after_end);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            dateRangeValid = false;
        }

        if (emailField.isEnabled() && !FormValidator.validateEmail(emailField, false)) {
            textInputValid = false;
        }

        if (phoneField.isEnabled() && !FormValidator.validatePhone(phoneField, false)) {
            textInputValid = false;
        }

        ArrayList<String> validationMessages = new ArrayList<String>();
        // Only visible children are validated, and a null result counts as valid. A failing result
        // whose value is non-blank text adds that text to the dialog. Once one group fails,
        // additionalFieldsValid stays false for the rest of the loop.
        if (additionalFieldsContainer != null) {
            for (int i = 0; i < additionalFieldsContainer.getChildCount(); i++) {
                View countryView = additionalFieldsContainer.getChildAt(i);
                if (countryView.getVisibility() == View.VISIBLE) {
                    ViewGroup additionalFieldView = (ViewGroup) countryView;
                    ValidationResult validationResult = FormViews.validateGroup(additionalFieldView, additionalFields);
                    boolean valid = (validationResult == null || validationResult.thick) && additionalFieldsValid;
                    additionalFieldsValid = valid;
                    if (validationResult != null && !validationResult.thick) {
                        String message = (String) validationResult.value;
                        if (message != null && !message.trim().isEmpty()) {
                            String fieldMessage = (String) validationResult.value;
                            validationMessages.add(fieldMessage);
                        }
                    }
                }
            }
        }

        Context context = App.instance;
        Resources resources = context.getResources();
        String mainMessage = resources.getString(R.string.bookings_validation_error_form_invalid);
        StringBuilder errorBuilder = new StringBuilder(mainMessage);
        // The additional-field messages are appended line by line under the general message, and
        // only when those fields failed.
        if (!additionalFieldsValid) {
            for (String msg : validationMessages) {
                errorBuilder.append("\n").append(msg);
            }
        }

        if (!formFieldsValid || !dateRangeValid || !textInputValid || !additionalFieldsValid) {
            AlertDialog dialog = AppUtils.createOkDialog(this, "Invalid fields", errorBuilder.toString());
            dialog.show();
        }

        // A document still downloading blocks submission and shows only a toast.
        if (pendingDownload != null) {
            Context context2 = App.instance;
            Resources resources2 = context2.getResources();
            String waitMessage = resources2.getString(R.string.please_wait_for_download);
            Toast.makeText(this, waitMessage, Toast.LENGTH_SHORT).show();
            driverImagesValid = false;
        }

        boolean frontPhotoMissing = frontPhoto == null;
        boolean backPhotoMissing = backPhoto == null;
        // Exclusive-or: no photos or both photos pass, while exactly one fails and its empty slot
        // is highlighted. For example, front set and back null gives false != true, so
        // photoMissing is true.
        boolean photoMissing = frontPhotoMissing != backPhotoMissing;
        if (photoMissing) {
            if (frontPhoto == null) {
                View frontView = findViewById(R.id.driver_photo_front);
                frontView.setBackgroundResource(R.drawable.drawable_roundcorner_box_highlighted);
            }
            if (backPhoto == null) {
                View backView = findViewById(R.id.driver_photo_back);
                backView.setBackgroundResource(R.drawable.drawable_roundcorner_box_highlighted);
            }
        }

        return formFieldsValid && additionalFieldsValid && textInputValid
                && dateRangeValid && driverImagesValid && !photoMissing;
    }

    /**
     * Prefills the form from the launching Intent. When car_id and dealershipId are both above 0,
     * car_id is resolved asynchronously into selectedVehicle and the label. pickup_date and
     * return_date are parsed onto the spinners, and missing or unparseable dates count as absent.
     * The method uses the bound views, so it must run after onCreate.
     */
    public void applyIntentExtras() {
        final long carId = getIntent().getLongExtra("car_id", 0L);
        if (carId > 0 && dealershipId > 0) {
            BookableCarsPresenter presenter = new BookableCarsPresenter(this,
                    new BookableCarsPresenter.LookupListener() {
                        @Override
                        public void onCarFound(@Nullable Car car) {
                            if (car != null) {
                                selectedVehicle = car;
                                vehicleLabel.setText(car.toString());
                            }
                        }
                    });
            presenter.lookupCar(carId, dealershipId);
        }
        Date returnDate = null;
        try {
            returnDate = AppUtils.parseDateTime(getIntent().getStringExtra("return_date"));
        } catch (Exception ex) {
            returnDate = null;
        }
        if (returnDate != null) {
            dropoffSpinner.setDate(returnDate);
        }
        Date pickupDate = null;
        try {
            pickupDate = AppUtils.parseDateTime(getIntent().getStringExtra("pickup_date"));
        } catch (Exception ex) {
            pickupDate = null;
        }
        if (pickupDate != null) {
            pickupSpinner.setDate(pickupDate);
            // With only a pickup date, drop-off becomes pickup plus 60 minutes; for example,
            // pickup 14:30 gives drop-off 15:30. isTestDrive is passed along to the spinner.
            if (returnDate == null) {
                boolean testDrive = this.isTestDrive();
                DisplayMetrics displayMetrics = AppUtils.displayMetrics;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(pickupDate);
                calendar.add(Calendar.MINUTE, 60);
                dropoffSpinner.setCalendar(calendar, testDrive);
            }
        }
    }

    public final long getDriveId() {
        // 0 when the Intent carries no drive_id.
        return getIntent().getLongExtra("drive_id", 0L);
    }

    /**
     * Lazily creates the shared static file in the app's cache directory. On IOException it shows
     * a toast, finishes the activity and returns null, so callers must handle null.
     */
    public final File getTempPhotoFile() {
        if (tempPhotoFile == null) {
            try {
                DisplayMetrics displayMetrics = AppUtils.displayMetrics;
                tempPhotoFile = File.createTempFile("temp", null, getCacheDir());
            } catch (IOException e) {
                Toast.makeText(this, "Couldn't create temporary file.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        return tempPhotoFile;
    }

    // Loan bookings are type 2, every other purpose is type 1.
    public final int getPurposeType() {
        // The case labels are String.hashCode values checked first; equals then confirms the
        // match, so a different string with the same hash still falls through to the default.
        String purpose = getPurpose();
        switch (purpose.hashCode()) {
            case -1975977283:
                if (purpose.equals("purpose_loancal")) {
                    return 2;
                }
                break;
            case 559595483:
                if (purpose.equals("purpose_testcal")) {
                    return 1;
                }
                break;
        }
        return 1;
    }

    public final String getPurpose() {
        // Read from the Intent on every call rather than cached.
        return getIntent().getStringExtra("purpose");
    }

    // The field kinds are matched by their position in the enum.
    public final boolean isDocumentRequired(ConsentRule.FieldKind field) {
        // Mode 0 or 1 shows the section; any other mode, and any other field kind, hides it.
        switch (field.ordinal()) {
            case 6:
                return bookingSettings.driverLicenceImageMode == 0 || bookingSettings.driverLicenceImageMode == 1;
            case 19:
                return bookingSettings.additionalDriverDocumentsMode == 0 || bookingSettings.additionalDriverDocumentsMode == 1;
            default:
                return false;
        }
    }

    public final boolean isTestDrive() {
        return "purpose_testcal".equals(getPurpose());
    }

    /**
     * Does nothing unless the response reports at least one conflict. The dialog offers three
     * choices. ConfirmVehicleAction picks another vehicle. SelectVehicleAction overrides, for loan
     * bookings that allow it, keeping the current vehicle and raising the warning; otherwise
     * DismissAction just closes. ChangeBookingAction moves to a suggested time.
     */
    public final void showConflicts(@Nullable ApiResponse result) {
        if (result != null && result.conflictCount > 0) {
            showConflictDialog(result, new ConfirmVehicleAction(),
                    result.canOverride && "purpose_loancal".equals(getPurpose()) ? new SelectVehicleAction(true) : new DismissAction(),
                    new ChangeBookingAction(this, true));
        }
    }

    /**
     * The confirm task and callback are cast to ActionTask and ChangeBookingAction, so callers
     * must pass those types. The button reads override for loan bookings that may override, and
     * dismiss otherwise. A single conflict with canContinue switches it to continue; for example,
     * conflictCount 1 with canContinue true shows continue even when override is allowed.
     */
    public final void showConflictDialog(ApiResponse result, AsyncTask confirm, ActionTask action, ActionCallback callback) {
        int buttonRes = result.canOverride && "purpose_loancal".equals(getPurpose())
                ? R.string.drive_dialog_conflict_override_button
                : R.string.drive_dialog_conflict_dismiss_button;
        if (result.conflictCount == 1 && result.canContinue) {
            buttonRes = R.string.drive_dialog_conflict_continue_button;
        }

        String text = getResources().getString(R.string.drive_dialog_conflict_change_vehicle_button);
        ConfirmDialogClickListener confirmListener = new ConfirmDialogClickListener(this, (ActionTask) confirm);
        String string = getResources().getString(buttonRes);

        DialogClickListener dialogListener = new DialogClickListener(action);
        ItemPickClickListener itemListener = new ItemPickClickListener(this, (ChangeBookingAction) callback);
        conflictDialog = DialogHelper.buildConflictDialog(this, result, text,
                confirmListener, string, dialogListener, itemListener).show();
    }

    /**
     * Downloads one licence side by plain URL and cancels any earlier URL download for that side.
     * Every outcome hides the progress bar, and only onComplete, using a bitmap decoded in
     * onResponse, fills the slot through setDriverPhoto. An empty URL returns before the progress
     * bar is shown.
     */
    public final void loadPhotoFromUrl(String url, boolean isFront) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final int viewId = isFront ? R.id.driver_photo_front : R.id.driver_photo_back;
        final ProgressBar progressBar = (ProgressBar) findViewById((isFront ? R.id.driver_photo_front_progress_bar : R.id.driver_photo_back_progress_bar));
        progressBar.setVisibility(View.VISIBLE);

        if (isFront && frontPhotoDownload != null) {
            frontPhotoDownload.cancel();
        }
        if (!isFront && backPhotoDownload != null) {
            backPhotoDownload.cancel();
        }
        HttpFetchTask request = new HttpFetchTask(url);
        request.execute(new ApiRequest.ApiCallback2() {
            Bitmap decodedBitmap = null;

            @Override
            public void onResponse(HttpResponse response) {
                // The bitmap is decoded as the response arrives and kept for onComplete. If
                // decoding fails it stays null, and the slot is left unchanged.
                decodedBitmap = ApiRequest.ApiCallback2.decodeBitmap(response);
            }

            @Override
            public void onSuccess(JSONObject json) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onServerError(int statusCode, String message, JSONObject json) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onConnectionError(String text) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean onComplete() {
                progressBar.setVisibility(View.GONE);
                if (decodedBitmap != null) {
                    setDriverPhoto(decodedBitmap, viewId);
                }
                return false;
            }
        });
        // Stored so that a later call for the same side, or setDriverPhoto, can cancel it.
        if (isFront) {
            frontPhotoDownload = request;
        } else {
            backPhotoDownload = request;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is handled, so a cancelled capture or selection leaves the form as it
        // was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE_FRONT:
                    // Licence captures are read back from the shared temp file with orientation
                    // applied. setDriverPhoto then resizes them and starts text scanning.
                    Bitmap myBitmap = AppUtils.loadOrientedBitmap(getTempPhotoFile());
                    setDriverPhoto(myBitmap, R.id.driver_photo_front);
                    break;
                case TAKE_PICTURE_REAR:
                    Bitmap bitmap = AppUtils.loadOrientedBitmap(getTempPhotoFile());
                    setDriverPhoto(bitmap, R.id.driver_photo_back);
                    break;
                case CHOOSE_VEHICLE:
                    // The chosen Car arrives as a Serializable under the car_id key. It becomes
                    // selectedVehicle at once, before the schedule check for the current pickup
                    // and drop-off times runs; ResponseCallback receives that check's result.
                    Car car = (Car) intent.getSerializableExtra("car_id");
                    if (car != null && dealershipId > 0) {
                        selectedVehicle = car;
                        CarScheduleCheck checker = new CarScheduleCheck(this);
                        checker.checkSchedule(
                                selectedVehicle.carId,
                                dealershipId,
                                0L,
                                pickupSpinner.getTime(),
                                dropoffSpinner.getTime(),
                                false,
                                new ResponseCallback(this, this));
                    }
                    break;
                case CHOOSE_DOCUMENTS:
                    // Document captures are appended to documentImages, which is re-created if
                    // clearDocuments set it to null, and each one is shown as a thumbnail.
                    Bitmap image = AppUtils.loadOrientedBitmap(getTempPhotoFile());
                    ImageCacheEntry entry = new ImageCacheEntry(image);
                    if (documentImages == null)
                        documentImages = new ArrayList<ImageCacheEntry>();
                    documentImages.add(entry);
                    AppUtils.addThumbnail(this, entry, documentImages, R.id.svDriverDocumentsContainer, R.id.llDriverDocumentsContainer);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills a licence slot with an image, whether it came from a capture or a download. The bitmap
     * is resized, any pending id request and URL download for that side are cancelled, the field
     * is set and text recognition starts. Any viewId other than the front slot is treated as the
     * rear.
     */
    public final void setDriverPhoto(Bitmap bitmap, int viewId) {
        ApiRequest frontPhotoRequestLocal;

        Bitmap resized = AppUtils.resizeBitmap(bitmap);
        if (viewId == R.id.driver_photo_front) {
            if (frontPhotoRequest != null) {
                frontPhotoRequestLocal = frontPhotoRequest;
                frontPhotoRequestLocal.cancel();
            }
            if (frontPhotoDownload != null) {
                frontPhotoDownload.cancel();
            }
            frontPhoto = resized;
            scanPhotoText(resized, true, null);
        } else {
            if (backPhotoRequest != null) {
                frontPhotoRequestLocal = backPhotoRequest;
                frontPhotoRequestLocal.cancel();
            }
            if (backPhotoDownload != null) {
                backPhotoDownload.cancel();
            }
            backPhoto = resized;
            scanPhotoText(resized, false, null);
        }

        // The view shows the resized copy, cropped to fill.
        ImageView imageView = (ImageView) findViewById(viewId);
        imageView.setImageBitmap(resized);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * A null list becomes an empty adapter. Each call attaches another SearchTextWatcher, because
     * addTextChangedListener adds to the existing watchers rather than replacing them.
     */
    public final void setSalespersonList(ArrayList users) {
        if (users == null) {
            users = new ArrayList<>();
        }
        final ArrayAdapter salespersonAdapter;
        salespersonAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                users);
        salespersonField.setAdapter(salespersonAdapter);
        salespersonField.setOnItemClickListener(new SalespersonItemClickListener(this, salespersonAdapter));
        salespersonField.addTextChangedListener(new SearchTextWatcher(this));
    }

    /**
     * Keeps overrideEnabled and the warning view in step. SelectVehicleAction turns the warning
     * on, and a confirmed ChangeBookingAction turns it off.
     */
    public final void setOverrideEnabled(boolean warningVisible) {
        this.overrideEnabled = warningVisible;
        int visibility = warningVisible ? View.VISIBLE : View.GONE;
        View overrideWarning = findViewById(R.id.override_warning);
        overrideWarning.setVisibility(visibility);
    }

    /**
     * updating chooses the saved or created wording. When the response carries a Drive, a dialog
     * shows its end time formatted with DateFormats.dateTimeFormat, and onBookingCompleted runs
     * only when its button is pressed. Without a Drive, the booking completes at once.
     */
    public final void showBookingResult(final boolean updating, ApiResult result) {
        if (((Drive) result.data) != null) {
            int dialogTitleID = updating ? R.string.bookings_booking_saved : R.string.bookings_booking_created;
            String dialogTitle = getResources().getString(dialogTitleID);

            AlertDialog dialog;
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    onBookingCompleted(updating);
                }
            };
            if (((Drive) result.data) != null) {
                String format = getResources().getString(R.string.drive_dialog_next_booking_message);
                String dateText = AppUtils.formatDateWith(AppUtils.parseDateTime(((Drive) result.data).endTimestamp), DateFormats.dateTimeFormat);
                String dialogMessage = String.format(format, dateText);
                String closeButton = getResources().getString(R.string.drive_dialog_next_booking_ok_button);
                dialog = AppUtils.createDialog(this, dialogTitle, dialogMessage, closeButton, onClick);
            } else {
                dialog = null;
            }
            dialog.show();
        } else {
            onBookingCompleted(updating);
        }
    }

    /**
     * Fetches one licence side through the getImage API by image id, with imageType 1 for front
     * and 2 for rear, and cancels any earlier id request for that side. Completion works as in
     * loadPhotoFromUrl: every outcome hides the progress bar, and only a decoded bitmap reaches
     * setDriverPhoto.
     */
    public final void loadDriverPhoto(String imageId, boolean isFront) {
        if (TextUtils.isEmpty(imageId)) {
            return;
        }

        final int viewId = isFront ? R.id.driver_photo_front : R.id.driver_photo_back;
        final ProgressBar progressBar = (ProgressBar) findViewById((isFront ? R.id.driver_photo_front_progress_bar : R.id.driver_photo_back_progress_bar));
        progressBar.setVisibility(View.VISIBLE);

        final int imageType = isFront ? 1 : 2;
        if (isFront && frontPhotoRequest != null) {
            frontPhotoRequest.cancel();
        }
        if (!isFront && backPhotoRequest != null) {
            backPhotoRequest.cancel();
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("imageId", imageId);
        params.put("imageType", imageType);
        ApiRequest request = new ApiRequest("getImage", ((ApiEnvironments) null).getBaseUrl(),
                params, UserProfile.loadLoggedInUser(), dealershipId);
        request.execute(new ApiRequest.ApiCallback2() {
            Bitmap decodedBitmap = null;

            @Override
            public void onResponse(HttpResponse response) {
                decodedBitmap = ApiRequest.ApiCallback2.decodeBitmap(response);
            }

            @Override
            public void onSuccess(JSONObject json) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onServerError(int statusCode, String message, JSONObject json) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onConnectionError(String text) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean onComplete() {
                progressBar.setVisibility(View.GONE);
                if (decodedBitmap != null) {
                    setDriverPhoto(decodedBitmap, viewId);
                }
                return false;
            }
        });
        if (isFront) {
            frontPhotoRequest = request;
        } else {
            backPhotoRequest = request;
        }
    }

    /**
     * Does nothing when licence images are not captured for this booking type. A licenseId that is
     * not null, not empty and not "0" loads both sides by id. Otherwise the front URL decides
     * whether both URL downloads start, and loadPhotoFromUrl skips an empty rear URL.
     */
    public final void loadDriverPhotos(Driver driver) {
        if (!isDocumentRequired(ConsentRule.FieldKind.driverLicenceImage)) {
            return;
        }

        String licenseImageId = driver.licenseId;
        if (!(licenseImageId == null || licenseImageId.isEmpty() || licenseImageId.equals("0"))) {
            // Both sides use the same id; only the imageType sent differs.
            loadDriverPhoto(licenseImageId, true /* front */);
            loadDriverPhoto(licenseImageId, false /* rear */);
        } else if (!TextUtils.isEmpty(driver.licenseFrontImageUrl)) {
            loadPhotoFromUrl(driver.licenseFrontImageUrl, true);
            loadPhotoFromUrl(driver.licenseRearImageUrl, false);
        }
    }

    /**
     * Resets the document section: it cancels the in-flight download, drops the queue and the
     * images, and removes the thumbnails. Later adds re-create documentImages, so leaving the
     * lists null is expected.
     */
    public final void clearDocuments() {
        if (pendingDownload != null) {
            pendingDownload.cancel();
            pendingDownload = null;
        }
        pendingDocumentUrls = null;
        documentImages = null;
        ViewGroup container = (ViewGroup) findViewById(R.id.llDriverDocumentsContainer);
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Downloads pending documents one at a time. It starts a request for the first URL not in
     * DocumentCache and returns. That request's onComplete caches the URL, removes it from the
     * list, adds a thumbnail if a bitmap was decoded, and calls this method again. When no
     * uncached URL is left, the queue is cleared and the add button re-enabled. Example: with URLs
     * A and B and A already cached, only B is downloaded, and the next call finishes.
     */
    public final void loadNextDocument() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.pbDriverDocuments);
        Button addButton = (Button) findViewById(R.id.btDriverDocumentsAdd);
        // The progress bar and the disabled add button cover the whole chain, not each single
        // download.
        if (progress.getVisibility() != View.VISIBLE) {
            progress.setVisibility(View.VISIBLE);
            addButton.setEnabled(false);
        }
        if (pendingDocumentUrls != null && pendingDocumentUrls.size() > 0) {
            for (String url : pendingDocumentUrls) {
                if (!DocumentCache.contains(url)) {
                    HttpFetchTask request = new HttpFetchTask(url);
                    request.execute(new ApiRequest.ApiCallback2() {
                        Bitmap decodedBitmap = null;

                        @Override
                        public void onResponse(HttpResponse response) {
                            decodedBitmap = ApiRequest.ApiCallback2.decodeBitmap(response);
                        }

                        @Override
                        public void onSuccess(JSONObject json) {
                            pendingDownload = null;
                        }

                        @Override
                        public void onServerError(int statusCode, String message, JSONObject json) {

                        }

                        @Override
                        public void onFinish() {
                            pendingDownload = null;
                        }

                        @Override
                        public void onConnectionError(String text) {
                            pendingDownload = null;
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public boolean onComplete() {
                            pendingDownload = null;
                            // The URL is cached even when no bitmap was decoded, so the next pass
                            // skips it instead of retrying it.
                            DocumentCache.add(url);
                            if (pendingDocumentUrls != null && !pendingDocumentUrls.isEmpty()) {
                                pendingDocumentUrls.remove(url);
                            }
                            if (decodedBitmap != null) {
                                ImageCacheEntry item = new ImageCacheEntry(decodedBitmap);
                                if (documentImages == null) {
                                    documentImages = new ArrayList<ImageCacheEntry>();
                                }
                                documentImages.add(item);
                                AppUtils.addThumbnail(AddBookingActivity.this, item, documentImages, R.id.svDriverDocumentsContainer, R.id.llDriverDocumentsContainer);
                            }
                            loadNextDocument();
                            return false;
                        }
                    });
                    // Assigned after execute. isFormValid, clearDocuments and onDestroy use it
                    // while the download runs.
                    pendingDownload = request;
                    return;
                }
            }
        }
        // Reached when the list is null or empty, or when every URL in it is already cached.
        pendingDocumentUrls = null;
        progress.setVisibility(View.GONE);
        addButton.setEnabled(true);
    }

    /**
     * Runs ML Kit Latin text recognition on the bitmap with rotation 0. Results go to
     * LicenceScanResultHandler along with the reference text and the front/rear flag, while
     * failures are only logged. A null bitmap is ignored.
     */
    public final void scanPhotoText(Bitmap bitmap, boolean useinfrontRunnable, String referenceText) {
        if (bitmap == null) {
            return;
        }
        int rowCount = bitmap.getWidth();
        int colCount = bitmap.getHeight();
        Log.d("BaseAddBookingActivity", String.format("image size: %dx%d", new Object[]{Integer.valueOf(rowCount), Integer.valueOf(colCount)}));
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                .process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(new LicenceScanResultHandler(this, bitmap, referenceText, useinfrontRunnable, 1))
                .addOnFailureListener(e -> Log.e("BaseAddBookingActivity", "text recognition failed", e));
    }

    /**
     * Shows a toast and sets RESULT_OK with purpose, drive_type (1 for test drive, 2 otherwise),
     * dealership id and dealership name. It then opens ActivityAgenda with the same extras and
     * finishes, so both the caller's result and the agenda receive the booking context.
     */
    public final void onBookingCompleted(Boolean updating) {
        int toastTextID = updating ? R.string.bookings_booking_saved : R.string.bookings_booking_created;
        String toastText = getResources().getString(toastTextID);
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();

        Bundle extras = new Bundle();
        extras.putString("purpose", getPurpose());
        extras.putInt("drive_type", isTestDrive() ? 1 : 2);
        extras.putLong("dealership_id", dealershipId);
        extras.putString("selectedDealershipName", dealershipName);

        Intent intent = new Intent();
        intent.putExtras(extras);
        setResult(Activity.RESULT_OK, intent);

        AppUtils.startActivitySafe(this, ActivityAgenda.class, extras);
        finish();
    }

    /**
     * Non-final factory used by onCreate; subclasses can return a different config.
     */
    public RequestManager.SuggestionConfig newSuggestionConfig() {
        return new RequestManager.SuggestionConfig();
    }

    /**
     * Override choice in the conflict dialog. It raises the override warning, applies
     * selectedVehicle when that field is set, runs onSelectionConfirmed when refreshAfter is true,
     * and dismisses the dialog. It is built with a null selectedVehicle, so unless that field is
     * assigned, the current vehicle stays.
     */
    public final class SelectVehicleAction extends ActionTask {
        public Car selectedVehicle;
        public boolean refreshAfter;

        public SelectVehicleAction(boolean refreshAfter) {
            super(AddBookingActivity.this);
            this.refreshAfter = refreshAfter;
        }

        @Override
        public final void execute() {
            // The activity held by ActionTask is this outer activity, passed in by the
            // constructor, so the cast holds.
            Activity activity = (Activity) this.activity;
            AddBookingActivity bookingActivity = (AddBookingActivity) activity;

            bookingActivity.setOverrideEnabled(true);
            Car vehicle = selectedVehicle;
            if (vehicle != null) {
                bookingActivity.selectedVehicle = vehicle;
                bookingActivity.vehicleLabel.setText(vehicle.toString());
            }
            if (refreshAfter) {
                bookingActivity.onSelectionConfirmed();
            }
            Dialog firstDialog = (Dialog) this.dialog;
            if (firstDialog != null) {
                firstDialog.dismiss();
            }
            Dialog secondDialog = (Dialog) this.dialog;
            if (secondDialog != null) {
                secondDialog.dismiss();
            }
        }
    }

    /**
     * Change-vehicle choice: it reopens vehicle selection for the held activity, then dismisses
     * the dialog. If a date spinner is empty, openVehicleSelection only shows its toast, and the
     * dialog is still dismissed.
     */
    public final class ConfirmVehicleAction extends ActionTask {
        @Override
        public final void execute() {
            Activity activity = (Activity) this.activity;
            if (activity != null) {
                openVehicleSelection((AddBookingActivity) activity);
                Dialog dialog = (Dialog) this.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }

        public ConfirmVehicleAction() {
            super(AddBookingActivity.this);
        }
    }

    /**
     * Used in place of SelectVehicleAction when override is not offered; it closes the dialog and
     * changes nothing else.
     */
    public final class DismissAction extends ActionTask {
        @Override
        public final void execute() {
            Activity activity = (Activity) this.activity;
            if (activity != null) {
                Dialog firstDialog = (Dialog) this.dialog;
                if (firstDialog != null) {
                    firstDialog.dismiss();
                }
                Dialog secondDialog = (Dialog) this.dialog;
                if (secondDialog != null) {
                    secondDialog.dismiss();
                }
            }
        }

        public DismissAction() {
            super(AddBookingActivity.this);
        }
    }

    /**
     * Receives the alternative time range chosen in the conflict dialog through setTimeRange.
     * execute does nothing until a range is set. Confirming applies the range and vehicle and
     * turns the override warning off.
     */
    public final class ChangeBookingAction extends ActionTask implements ActionCallback {
        public TimeRange changedRange;
        public Car vehicle;
        public boolean refreshOnConfirm;

        public ChangeBookingAction(AddBookingActivity activity, boolean refreshOnConfirm) {
            super(activity);
            this.refreshOnConfirm = refreshOnConfirm;
        }

        @Override
        public final void execute() {
            Activity activity = (Activity) this.activity;
            if (activity != null) {
                TimeRange range = changedRange;
                // Without a range set through setTimeRange, nothing happens and the conflict
                // dialog stays open.
                if (range != null) {
                    java.text.DateFormat dateTimeFormat = DateFormats.dateTimeFormat;
                    // A second dialog asks for confirmation and names the new start time. The
                    // conflict dialog is dismissed right after this one is shown, while the
                    // confirmation stays up.
                    AlertDialog dialog = AppUtils.createTwoButtonDialog(AddBookingActivity.this,
                            "", String.format("Are you sure you want to change this booking to %s", AppUtils.formatDateWith(range.startTime, dateTimeFormat)),
                            "Confirm", new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    // changedRange is read again when Confirm is pressed, so a
                                    // setTimeRange call made in between changes what is applied.
                                    AddBookingActivity booking = (AddBookingActivity) (Activity) activity;
                                    booking.pickupSpinner.setDate(changedRange.startTime);
                                    booking.dropoffSpinner.setDate(changedRange.endTime);

                                    if (vehicle != null) {
                                        booking.selectedVehicle = vehicle;
                                        booking.vehicleLabel.setText(vehicle.toString());
                                    }
                                    // Accepting a suggested range clears the override warning, the
                                    // reverse of what SelectVehicleAction does.
                                    booking.setOverrideEnabled(false);
                                    if (refreshOnConfirm) {
                                        outerActivity().onSelectionConfirmed();
                                    }
                                }
                            }
                            , "Dismiss", new DismissClickListener());
                    dialog.show();
                    Dialog firstDialog = (Dialog) this.dialog;
                    if (firstDialog != null) {
                        firstDialog.dismiss();
                    }
                    Dialog secondDialog = (Dialog) this.dialog;
                    if (secondDialog != null) {
                        secondDialog.dismiss();
                    }
                }
            }
        }

        @Override
        public final void setTimeRange(TimeRange range) {
            changedRange = range;
        }

        /**
         * Gives the Confirm handler the enclosing activity, on which onSelectionConfirmed is then
         * called.
         */
        final AddBookingActivity outerActivity() {
            return AddBookingActivity.this;
        }
    }
}
