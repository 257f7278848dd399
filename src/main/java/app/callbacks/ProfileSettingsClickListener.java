/*
 * Second click listener for the profile settings screen, again switched on kind. Kind 0 and the
 * default ask for the camera permission under 1003 and 1001, and kind 1 opens the licence expiry
 * picker. Kind 2 sends name and mobile changes, kind 3 confirms removal of the licence images, and
 * kind 4 validates and sends a new password. Both update requests use updateUserProfile with -1 as
 * the dealership ID and differ only in their result handler.
 */
package app.callbacks;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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

import java.util.HashMap;

/**
 * Handles several button click events for the Profile Settings page.
 */
public final class ProfileSettingsClickListener implements View.OnClickListener {

    /** Defines the action ID to perform. */
    public final int kind;
    public final ActivityProfileSettings settings;
    
    public ProfileSettingsClickListener(ActivityProfileSettings settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                settings.requestPermissionIfNeeded(1003, "android.permission.CAMERA");
                break;
            case 1:
                ActivityProfileSettings pas = settings;
                DateTimeSpinner dtsLicenseExpiry = (DateTimeSpinner) pas.findViewById(R.id.dtsLicenseExpiry);
                // The picker is set up before showPicker so the mode and minimum date apply to
                // this opening.
                dtsLicenseExpiry.setPickerMode(1);
                dtsLicenseExpiry.minDateIsToday = true;
                dtsLicenseExpiry.showPicker();
                // Marks the expiry as edited so ProfileLicenseClickListener adds
                // licenseExpiryTimestamp to the next upload. It is set when the picker opens, even
                // if no date is then chosen.
                pas.licenseChanged = true;
                break;
            case 2:
                pas = settings;
                HashMap<String, Object> profileParameters = new HashMap<>();
                // Name and mobile are sent as read from the views, with no checks.
                profileParameters.put("firstName", AppUtils.getTextViewText(pas, R.id.etFirstName));
                profileParameters.put("lastName", AppUtils.getTextViewText(pas, R.id.etLastName));
                profileParameters.put("telephone", AppUtils.getTextViewText(pas, R.id.etMobile));
                // Passes -1 as the dealership ID. The result is handled by ProfileRatingUpdateCallback.
                new ApiRequest("updateUserProfile", App.instance.dataStore.getBaseUrl(), profileParameters,
                        UserProfile.loadLoggedInUser(), -1
                ).execute(new ProfileRatingUpdateCallback(pas, pas));
                Analytics.trackScreen(pas.screenName, "Update clicked");
                break;
            case 3:
                pas = settings;
                // Yes runs ProfileDeleteClickListener with kind 0; No runs DismissClickListener
                // with kind 4.
                AppUtils.createYesNoDialog(
                        pas,
                        pas.getString(R.string.settings_edituser_remove_images_warn_title),
                        pas.getString(R.string.settings_edituser_remove_license_images_warn),
                        new ProfileDeleteClickListener(pas, 0),
                        new DismissClickListener(4)
                ).show();
                break;
            case 4:
                ActivityProfileSettings aps = settings;
                EditText etNewPassword = (EditText) aps.findViewById(R.id.etNewPassword);
                EditText etNewPasswordConfirm = (EditText) aps.findViewById(R.id.etNewPasswordConfirm);
                String newPassword = etNewPassword.getText().toString();
                // The password is valid with at least 6 characters after trimming, so "  abc  " (3
                // after trimming) fails and "abcdef" passes.
                boolean validPassword = !TextUtils.isEmpty(newPassword) && newPassword.trim().length() >= 6;
                FormValidator.setFieldValidState(etNewPassword, validPassword);
                if (validPassword) {
                    etNewPassword.setBackgroundResource(R.drawable.edit_text_holo_light);
                }
                boolean validForm = false;
                // The confirmation check runs even when the password failed, so both fields show
                // their state. The form is valid only when both pass.
                if (FormValidator.validatePasswordConfirm(etNewPasswordConfirm, etNewPassword)) {
                    etNewPasswordConfirm.setBackgroundResource(R.drawable.edit_text_holo_light);
                    validForm = validPassword;
                }
                if (!validForm) {
                    //Render errors and highlight
                    AppUtils.showInvalidFieldsError(aps);
                } else {
                    HashMap<String, Object> passwordParameters = new HashMap<>();
                    // The password is read again from the view when the request is built.
                    passwordParameters.put("newPassword", AppUtils.getTextViewText(aps, R.id.etNewPassword));
                    new ApiRequest("updateUserProfile", App.instance.dataStore.getBaseUrl(), passwordParameters,
                            UserProfile.loadLoggedInUser(), -1
                    ).execute(new PasswordChangeHandler(aps, aps));
                    Analytics.trackScreen(aps.screenName, "Update clicked");
                }
                break;
            default:
                settings.requestPermissionIfNeeded(1001, "android.permission.CAMERA");
        }
    }

}
