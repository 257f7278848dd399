/*
 * Lets the user edit their profile: name and mobile, profile picture, licence images and expiry,
 * and other settings. onCreate wires each button to one of two click-listener classes with an int
 * code, attaches change watchers and validators to the text fields, then requests "getUserProfile"
 * with ProfileLoadCallback. The static bind methods fill the views from a UserProfile and clear
 * the matching dirty state. Dirty flags set by FieldChangeWatcher, plus licence bitmaps from
 * camera results, drive onBackPressed, which highlights what changed and asks before leaving.
 * Camera capture runs through onPermissionGranted, which points the capture intent at one shared
 * temp file that onActivityResult reads back by request code.
 */
package au.com.telvito.presentation.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.base.BaseActivity;
import app.callbacks.ConfirmDialogClickListener;
import app.callbacks.ProfileLicenseClickListener;
import app.callbacks.ProfileLoadCallback;
import app.callbacks.ProfileRefreshFallbackCallback;
import app.callbacks.ProfileSettingsClickListener;
import app.callbacks.ProfileSettingsDialogListener;
import app.core.UserProfile;
import app.forms.FormValidator;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import au.com.telvito.R;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class ActivityProfileSettings extends BaseActivity {

    /**
     * Marks one field as edited after any change to its text. The field is picked by the watched
     * view's id, and ids not listed in the switch are ignored.
     */
    public final class FieldChangeWatcher implements TextWatcher {

        public View view;

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public final void afterTextChanged(Editable s) {
            // Only the flag is set here; it stays true until a bind method clears it.
            // bindUserDetails clears the first-name, last-name and mobile flags only.
            switch (this.view.getId()) {
                case R.id.etMobile:  ActivityProfileSettings.this.mobileChanged = true;  break;

                case R.id.etFirstName:  ActivityProfileSettings.this.firstNameChanged = true;  break;
                case R.id.etLastName:  ActivityProfileSettings.this.lastNameChanged = true;  break;

                case R.id.etRecoveryEmail:  ActivityProfileSettings.this.recoveryEmailChanged = true;  break;
                case R.id.etCustomerReviewEmailMessage:  ActivityProfileSettings.this.reviewMessageChanged = true;  break;

                default:  break;
            }
        }

        public FieldChangeWatcher(EditText view) {
            this.view = view;
        }
    }

    /**
     * These codes come back to onActivityResult because onPermissionGranted forwards its
     * requestCode to startActivityForResult. A camera permission request therefore has to use one
     * of them for the captured photo to be routed.
     */
    private static final int LICENSE_FRONT_REQ_CODE = 1001;
    private static final int LICENSE_BACK_REQ_CODE = 1002;
    private static final int SELECT_PROFILE_IMAGE_REQ_CODE = 1003;
    /**
     * Set by FieldChangeWatcher. onBackPressed reads them to decide whether to warn about unsaved
     * changes.
     */
    public boolean firstNameChanged, lastNameChanged, mobileChanged, recoveryEmailChanged, reviewMessageChanged;
    public boolean licenseChanged;
    /**
     * A non-null bitmap means a newly captured licence photo is held but not yet saved.
     * bindLicenseInfo sets both back to null.
     */
    public Bitmap backBitmap, frontBitmap;
    /**
     * Static, so it is shared by every instance. A screen recreated after rotation reaches the
     * same file the camera wrote to.
     */
    public static File tempImageFile;

    public static void bindLicenseInfo(ActivityProfileSettings activity, UserProfile user) {
        Date date = user.licenseExpiryDate;
        // With no expiry date, the spinner's text is blanked instead.
        if (date != null) {
            ((DateTimeSpinner) activity.findViewById(R.id.dtsLicenseExpiry)).setDate(date);
        } else {
            ((DateTimeSpinner) activity.findViewById(R.id.dtsLicenseExpiry)).setText("");
        }
        ImageView frontImage = (ImageView) activity.findViewById(R.id.ivLicenseFront);
        ImageView backImage = (ImageView) activity.findViewById(R.id.ivLicenseBack);
        frontImage.setBackgroundResource(R.drawable.drawable_roundcorner_box);
        backImage.setBackgroundResource(R.drawable.drawable_roundcorner_box);
        // When images exist, bundled blurred pictures are shown, not the stored licence images,
        // and removal is enabled. Otherwise add-photo icons appear and removal is disabled.
        if (user.hasLicenseImage) {
            activity.findViewById(R.id.btRemoveLicenseImages).setEnabled(true);
            frontImage.setImageResource(R.drawable.driver_license_front_blur);
            backImage.setImageResource(R.drawable.driver_license_back_blur);
            frontImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            activity.findViewById(R.id.btRemoveLicenseImages).setEnabled(false);
            frontImage.setImageResource(R.drawable.ic_addphoto);
            backImage.setImageResource(R.drawable.ic_addphoto);
            frontImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            backImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // Resetting the licence state here means a freshly bound licence section never triggers
        // the unsaved-changes prompt.
        activity.licenseChanged = false;
        activity.frontBitmap = null;
        activity.backBitmap = null;
    }

    public static void bindProfileImage(ActivityProfileSettings activity, UserProfile user) {
        ImageView profileImageView = (ImageView) activity.findViewById(R.id.civProfileImage);
        TextView profileInitialView = (TextView) activity.findViewById(R.id.tvProfileInitial);
        Bitmap profileImage = user.decodeProfileImage();
        // With no decodable image, the view shows a placeholder plus initials built from the first
        // letter of each name. For example, "Ann" and a null last name give "A"; two missing names
        // give an empty string.
        if (profileImage == null) {
            profileImageView.setImageResource(R.drawable.profile_placeholder);

            String firstName = user.firstName;
            String lastName = user.lastName;
            profileInitialView.setText(
                ((firstName != null && firstName.length() > 0) ? firstName.substring(0, 1) : "") +
                ((lastName  != null && lastName.length()  > 0) ? lastName.substring(0, 1)  : "")
            );

            profileInitialView.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.btRemoveProfileImage).setEnabled(false);
        } else {
            profileInitialView.setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.btRemoveProfileImage).setEnabled(true);

            // If the bitmap can't be shown, resource 0 is set, which clears the image rather than
            // leaving a stale one.
            try {
                profileImageView.setImageBitmap(profileImage);
            } catch (Exception e) {
                e.printStackTrace();
                profileImageView.setImageResource(0);
            }
        }
        // Also pushes the profile to the feed screen through its static instance, so that instance
        // must exist when this runs.
        ActivityFeed.instance.loadProfileImage(user);
    }

    public static void bindUserDetails(ActivityProfileSettings activity, UserProfile user) {
        AppUtils.setTextViewText(activity, R.id.etFirstName, user.firstName);
        AppUtils.setTextViewText(activity, R.id.etLastName, user.lastName);
        AppUtils.setTextViewText(activity, R.id.etMobile, user.telephone);
        // mfaMode 1 shows the enabled text in green; any other value, including 0, shows the
        // disabled text in red.
        if (Boolean.valueOf(user.mfaMode == 1)) {
            AppUtils.setTextViewRes(activity, R.id.tvMultiFactorAuthStatus, R.string.settings_edituser_multifactor_auth_is_enabled);
            ((TextView) activity.findViewById(R.id.tvMultiFactorAuthStatus)).setTextColor(ContextCompat.getColor(activity, R.color.green_button_normal));
        } else {
            AppUtils.setTextViewRes(activity, R.id.tvMultiFactorAuthStatus, R.string.settings_edituser_multifactor_auth_is_disabled);
            ((TextView) activity.findViewById(R.id.tvMultiFactorAuthStatus)).setTextColor(ContextCompat.getColor(activity, R.color.red_button_normal));
        }

        ActivityFeed feed = ActivityFeed.instance;
        // The welcome text in the feed screen's menu is rebuilt from the new first name.
        AppUtils.setTextViewText(feed, R.id.menu_left_text_welcome, String.format(feed.resources.getString(R.string.menu_left_text_welcome), user.firstName));
        // The flags are cleared after the fields are filled. If filling the fields fires the
        // watchers, the fields are still not left marked as edited.
        activity.firstNameChanged = false;
        activity.lastNameChanged = false;
        activity.mobileChanged = false;
    }

    /**
     * Shows an OK dialog whose listener is ProfileSettingsDialogListener with code 1.
     */
    public static void showAlertDialog(ActivityProfileSettings activity, String title, String message) {
        AppUtils.createOkDialogWithListener(activity, title, message, new ProfileSettingsDialogListener(activity, 1)).show();
    }

    /**
     * Skips this class's unsaved-changes check by going straight to the framework's back handling.
     */
    public static void navigateBack(ActivityProfileSettings activity) {
        activity.superOnBackPressed();
    }

    /**
     * Creates the file lazily in the cache directory and then reuses it for every capture. On
     * IOException it shows a toast and returns null; since the field stays null, the next call
     * tries again.
     */
    public final File getTempFile() {
        if (tempImageFile == null) {
            try {
                DisplayMetrics displayMetrics = AppUtils.displayMetrics;
                tempImageFile = File.createTempFile("temp", null, getCacheDir());
            } catch (IOException e) {
                Toast.makeText(this, "Couldn't create temporary file.", Toast.LENGTH_SHORT).show();
            }
        }
        return tempImageFile;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            ImageView imageView;
            switch (requestCode) {
                // Front and back captures go to the same temp file, so each photo is decoded
                // straight away before a later capture overwrites it. Keeping the bitmap also
                // marks the licence as changed for onBackPressed.
                case LICENSE_FRONT_REQ_CODE:
                    imageView = (ImageView) findViewById(R.id.ivLicenseFront);
                    this.frontBitmap = AppUtils.loadOrientedBitmap(getTempFile());
                    imageView.setImageBitmap(this.frontBitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    return;

                case LICENSE_BACK_REQ_CODE:
                    imageView = (ImageView) findViewById(R.id.ivLicenseBack);
                    this.backBitmap = AppUtils.loadOrientedBitmap(getTempFile());
                    imageView.setImageBitmap(this.backBitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    return;

                // A new profile image is uploaded at once rather than kept as a pending change. A
                // null decode is ignored.
                case SELECT_PROFILE_IMAGE_REQ_CODE:
                    Bitmap profileImage = AppUtils.loadOrientedBitmap(getTempFile());
                    if (profileImage != null) {
                        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                        HashMap<String, Object> map = new HashMap<>();
                        // The multipart body carries the credentials as a JSON text part "data"
                        // and the image as a JPEG part "profile_image".
                        UserProfile user = UserProfile.loadLoggedInUser();
                        map.put("auth_token", user.authToken);
                        map.put("auth_idUser", user.userId);

                        builder.addTextBody("data", ApiRequest.toJson(map));
                        AppUtils.addJpegPart(profileImage, "profile_image", builder);
                        new ApiRequest("updateUserProfileImage", ApiEnvironments.getBaseUrl(), builder.build()).execute(new ProfileRefreshFallbackCallback(this, this));
                        // Logged only after the upload is started, not after it completes.
                        Analytics.trackScreen(this.screenName, "Update clicked");
                        return;
                    }
                    return;

                default:
                    return;
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Any edited field or held licence bitmap triggers the prompt. For example, with only
        // frontBitmap set, no field is highlighted but the dialog still appears.
        if ((this.firstNameChanged || this.lastNameChanged || this.mobileChanged || this.reviewMessageChanged || this.recoveryEmailChanged || this.licenseChanged || this.frontBitmap != null) || this.backBitmap != null) {
            if (this.firstNameChanged) {
                FormValidator.setHighlightedBackground((EditText) findViewById(R.id.etFirstName));
            }
            if (this.lastNameChanged) {
                FormValidator.setHighlightedBackground((EditText) findViewById(R.id.etLastName));
            }
            if (this.mobileChanged) {
                FormValidator.setHighlightedBackground((EditText) findViewById(R.id.etMobile));
            }
            if (this.reviewMessageChanged) {
                FormValidator.setHighlightedBackground((EditText) findViewById(R.id.etCustomerReviewEmailMessage));
            }
            if (this.recoveryEmailChanged) {
                FormValidator.setHighlightedBackground((EditText) findViewById(R.id.etRecoveryEmail));
            }
            if (this.licenseChanged) {
                FormValidator.setHighlightedBackground((DateTimeSpinner) findViewById(R.id.dtsLicenseExpiry));
            }
            // The yes button uses ProfileSettingsDialogListener code 0 and the no button uses
            // ConfirmDialogClickListener code 2. Returning keeps the screen open until the user
            // chooses.
            AppUtils.createYesNoDialog(this, getString(R.string.settings_edituser_unsaved_changes_title), getString(R.string.settings_edituser_unsaved_changes_message), new ProfileSettingsDialogListener(this, 0), new ConfirmDialogClickListener(2)).show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it already holds its value while BaseActivity.onCreate
        // runs.
        this.screenName = "Profile Settings";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);
        setTitle(R.string.settings_profile_title);

        // A code picks an action only together with its listener class; for example, code 2
        // appears in both classes. Keep each pair as is when rewiring.
        findViewById(R.id.btChangeProfileImage).setOnClickListener(new ProfileSettingsClickListener(this, 0));
        findViewById(R.id.btRemoveProfileImage).setOnClickListener(new ProfileLicenseClickListener(this, 1));
        findViewById(R.id.btUpdateGeneralInfo).setOnClickListener(new ProfileSettingsClickListener(this, 2));
        findViewById(R.id.btUpdateLicenseInfo).setOnClickListener(new ProfileLicenseClickListener(this, 2));
        findViewById(R.id.btRemoveLicenseImages).setOnClickListener(new ProfileSettingsClickListener(this, 3));
        findViewById(R.id.btUpdateOtherSettings).setOnClickListener(new ProfileLicenseClickListener(this, 3));
        findViewById(R.id.btUpdatePassword).setOnClickListener(new ProfileSettingsClickListener(this, 4));
        findViewById(R.id.ivLicenseFront).setOnClickListener(new ProfileLicenseClickListener(this, 4));
        findViewById(R.id.btLicenseFront).setOnClickListener(new ProfileSettingsClickListener(this, 5));
        findViewById(R.id.ivLicenseBack).setOnClickListener(new ProfileLicenseClickListener(this, 5));
        findViewById(R.id.btLicenseBack).setOnClickListener(new ProfileLicenseClickListener(this, 0));
        findViewById(R.id.dtsLicenseExpiry).setOnClickListener(new ProfileSettingsClickListener(this, 1));

        EditText firstName = (EditText) findViewById(R.id.etFirstName);
        EditText lastName = (EditText) findViewById(R.id.etLastName);
        EditText mobile = (EditText) findViewById(R.id.etMobile);
        EditText reviewMessage = (EditText) findViewById(R.id.etCustomerReviewEmailMessage);
        EditText recoveryEmail = (EditText) findViewById(R.id.etRecoveryEmail);
        // Each watcher gets its own EditText so it can tell which flag to set.
        firstName.addTextChangedListener(new FieldChangeWatcher(firstName));
        lastName.addTextChangedListener(new FieldChangeWatcher(lastName));
        mobile.addTextChangedListener(new FieldChangeWatcher(mobile));
        reviewMessage.addTextChangedListener(new FieldChangeWatcher(reviewMessage));
        recoveryEmail.addTextChangedListener(new FieldChangeWatcher(recoveryEmail));

        // First and last names are required; the mobile number gets a phone check.
        FormValidator.attachRequiredValidator(findViewById(R.id.etFirstName));
        FormValidator.attachRequiredValidator(findViewById(R.id.etLastName));
        FormValidator.attachPhoneValidator(findViewById(R.id.etMobile), false);

        // The request map is empty, and the logged-in user and -1L are passed alongside it. The
        // loaded profile reaches the screen through ProfileLoadCallback.
        HashMap map = new HashMap<>();
        new ApiRequest("getUserProfile",
                ApiEnvironments.getBaseUrl(),
                map,
                UserProfile.loadLoggedInUser(), -1L
        ).execute(new ProfileLoadCallback(this, this));
    }

    @Override
    public final void onDestroy() {
        DisplayMetrics displayMetrics = AppUtils.displayMetrics;
        // Removes cached temp files, including captured photos, when the screen goes away. A
        // screen recreated for a rotation keeps them: the new one reads the capture.
        if (isFinishing()) AppUtils.deleteTempFiles(getCacheDir());
        super.onDestroy();
    }

    @Override
    public final void onPermissionDenied(int requestCode, String permission) {
        // Denial of the camera permission closes the whole screen after the toast. Denials of
        // other permissions are ignored.
        if (permission.equals("android.permission.CAMERA")) {
            Toast.makeText(getApplicationContext(), "Access to the camera was denied.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public final void onPermissionGranted(int requestCode, String permission) {
        if (permission.equals("android.permission.CAMERA")) {
            // The "output" extra is the standard capture-output key. It gets a FileProvider
            // content URI for the temp file, so the camera app can write there without a raw file
            // path.
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            File output = getTempFile();
            // If no temp file can be made, no capture is started, and getTempFile has already
            // shown a toast.
            if (output == null)
                return;
            intent.putExtra("output", FileProvider.getUriForFile(this, "au.com.telvito.provider", output));
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Gives the static navigateBack a way to reach the framework's back handling without passing
     * through the override above.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
