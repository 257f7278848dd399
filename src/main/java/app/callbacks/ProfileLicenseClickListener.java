/*
 * Click listener for the profile settings screen, with the kind code picking the action. Kinds 0
 * and 4 and the default ask for the camera permission under codes 1002, 1001 and 1002. Kind 1 asks
 * for confirmation before removing the profile image. Kind 2 validates the licence photos and
 * expiry and uploads them as a multipart updateUserLicense request. Kind 3 validates the recovery
 * email and sends it with the review email message as updateUserProfile; the two requests report
 * to ProfileSettingsUpdateHandler and ProfileSettingsUserHandler.
 */
package app.callbacks;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import applock.DismissClickListener;
import app.core.UserProfile;
import app.forms.FormValidator;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.AppUtils;
import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityProfileSettings;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles several button click events in the Profile Settings page.
 */
public final class ProfileLicenseClickListener implements View.OnClickListener {

    /** Defines the action ID to perform. */
    public final int kind;
    /**
     * Screen whose views and bitmaps are read here and which receives the dialogs and request
     * results.
     */
    public final ActivityProfileSettings settings;
    
    public ProfileLicenseClickListener(ActivityProfileSettings settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                settings.requestPermissionIfNeeded(1002, "android.permission.CAMERA");
                break;
            case 1:
                ActivityProfileSettings pas = settings;
                // Yes runs ProfileDeleteClickListener with kind 1; No runs DismissClickListener
                // with kind 5.
                AppUtils.createYesNoDialog(
                        pas,
                        pas.getString(R.string.settings_edituser_remove_images_warn_title),
                        pas.getString(R.string.settings_edituser_remove_profile_image_warn),
                        new ProfileDeleteClickListener(pas, 1),
                        new DismissClickListener(5)
                ).show();
                break;
            case 2:
                pas = settings;
                ImageView ivLicenseFront = (ImageView) pas.findViewById(R.id.ivLicenseFront);
                ImageView ivLicenseBack = (ImageView) pas.findViewById(R.id.ivLicenseBack);

                DateTimeSpinner dtsLicenseExpiry = (DateTimeSpinner) pas.findViewById(R.id.dtsLicenseExpiry);
                // Starts true; each failed check below sets it to false and blocks the upload.
                boolean validPassword = true;
                // Photos must come as a pair. Exactly one missing highlights the empty side and
                // fails, while both missing passes, so an expiry change can be sent with no
                // photos.
                if (pas.frontBitmap == null && pas.backBitmap != null) {
                    ivLicenseFront.setBackgroundResource(R.drawable.drawable_roundcorner_box_highlighted);
                    ivLicenseFront.setImageBitmap(null);
                    validPassword = false;
                } else {
                    pas.findViewById(R.id.ivLicenseFront).setBackgroundResource(R.drawable.drawable_roundcorner_box);
                }
                if (pas.backBitmap == null && pas.frontBitmap != null) {
                    ivLicenseBack.setBackgroundResource(R.drawable.drawable_roundcorner_box_highlighted);
                    ivLicenseBack.setImageBitmap(null);
                    validPassword = false;
                } else {
                    pas.findViewById(R.id.ivLicenseBack).setBackgroundResource(R.drawable.drawable_roundcorner_box);
                }
                //Truncate the time portion so both dates are relative to the beginning of the day.
                Date truncatedDateToday = AppUtils.clearTimeOfDay(Calendar.getInstance().getTime());
                // An empty expiry field is highlighted and fails the form, but the date comparison
                // below still runs.
                if (!FormValidator.validateNotEmpty(dtsLicenseExpiry, false)) {
                    dtsLicenseExpiry.setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);
                    validPassword = false;
                }
                // Both dates are cut to the start of the day, so a licence expiring today passes
                // and only an earlier date fails. In that case the dialog is shown and nothing is
                // sent, whatever the other checks found.
                if (truncatedDateToday.after(AppUtils.clearTimeOfDay(dtsLicenseExpiry.getTime()))) {
                    AppUtils.createOkDialog(
                            pas,
                            pas.getString(R.string.settings_edituser_error_license_expiry_before_now_title),
                            pas.getString(R.string.settings_edituser_error_license_expiry_before_now)
                    ).show();
                    dtsLicenseExpiry.setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);
                } else {
                    // The expiry is accepted at this point, so its highlight is cleared before the
                    // other results decide what happens.
                    FormValidator.applyEditTextBackground(dtsLicenseExpiry);
                    if (!validPassword) {
                        //Render errors and highlight
                        AppUtils.showInvalidFieldsError(pas);
                    } else {
                        MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
                        HashMap<String, Object> params = new HashMap<>();
                        UserProfile user = UserProfile.loadLoggedInUser();
                        // The credentials go into the JSON data part by hand, because this
                        // ApiRequest is built from the multipart entity alone, without the user
                        // argument the other requests pass.
                        params.put("auth_token", user.authToken);
                        params.put("auth_idUser", user.userId);

                        //Set license expiry
                        if (pas.licenseChanged) {
                            // licenseChanged is set when ProfileSettingsClickListener opens the
                            // expiry picker, so a date left untouched is not sent.
                            params.put("licenseExpiryTimestamp", AppUtils.formatTimestamp(AppUtils.clearTimeOfDay(dtsLicenseExpiry.getTime())));
                        }
                        // The map is turned into JSON here, before the photo parts are added.
                        multipart.addTextBody("data", ApiRequest.toJson(params));
                        //Encode photo
                        if (pas.frontBitmap != null) {
                            // Each photo goes in its own JPEG part named license_front or
                            // license_back; a missing photo is left out.
                            AppUtils.addJpegPart(pas.frontBitmap, "license_front", multipart);
                        }
                        if (pas.backBitmap != null) {
                            AppUtils.addJpegPart(pas.backBitmap, "license_back", multipart);
                        }
                        //Send request!
                        new ApiRequest(
                                "updateUserLicense",
                                App.instance.dataStore.getBaseUrl(),
                                multipart.build()
                        ).execute(new ProfileSettingsUpdateHandler(pas, pas));
                        Analytics.trackScreen(pas.screenName, "Update clicked");
                    }
                }
                break;
            case 3:
                pas = settings;
                EditText etRecoveryEmail = (EditText) pas.findViewById(R.id.etRecoveryEmail);
                // Only the recovery email is checked; the review email message is sent as read.
                validPassword = FormValidator.validateEmail(etRecoveryEmail, false);
                if (validPassword) {
                    etRecoveryEmail.setBackgroundResource(R.drawable.edit_text_holo_light);
                } else {
                    validPassword = false;
                }
                if (!validPassword) {
                    //Render errors and highlight
                    AppUtils.showInvalidFieldsError(pas);
                } else {
                    HashMap<String, Object> passwordParameters = new HashMap<>();
                    // Both values are read again from their views when the request is built.
                    passwordParameters.put("secondEmail", AppUtils.getTextViewText(pas, R.id.etRecoveryEmail));
                    passwordParameters.put("driveReviewEmailMessage", AppUtils.getTextViewText(pas, R.id.etCustomerReviewEmailMessage));
                    new ApiRequest("updateUserProfile", App.instance.dataStore.getBaseUrl(), passwordParameters,
                            UserProfile.loadLoggedInUser(), -1
                    ).execute(new ProfileSettingsUserHandler(pas, pas));
                    Analytics.trackScreen(pas.screenName, "Update clicked");
                }
                break;
            case 4:
                settings.requestPermissionIfNeeded(1001, "android.permission.CAMERA");
                break;
            default:
                settings.requestPermissionIfNeeded(1002, "android.permission.CAMERA");
        }
    }
}
