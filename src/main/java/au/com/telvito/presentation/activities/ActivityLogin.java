/*
 * Runs the login screen's paged forms for sign-in, sign-up, password reset and password change.
 * onCreate picks the start page from the KEY_DEFAULT_PANEL extra and then wires every field,
 * validator and button. The submit handlers build parameter maps, send them with ApiRequest, and
 * switch pages on success. Sign-in goes through the static attemptLogin, which adds a device name
 * and an optional MFA token; showMfaDialog collects such a token for LoginDialogClickListener.
 * requestNextPermission walks permissionStates and asks for notification and exact-alarm
 * permission one at a time, then opens the feed once no entry is left at 0. The permission
 * callbacks and onActivityResult update the map and call it again.
 */
package au.com.telvito.presentation.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.widgets.NoDefaultSpinner;

import applock.ActionDialogClickListener;
import applock.AppLockManager;
import applock.SwitchClickListener;
import app.base.PagedActivity;
import app.callbacks.CancelDialogListener;
import app.callbacks.DialogActionListener;
import app.callbacks.EnterKeyClickListener;
import app.callbacks.LoginBiometricToggleListener;
import app.callbacks.LoginDialogClickListener;
import app.callbacks.LoginResponseHandler;
import app.callbacks.PasswordChangeClickListener;
import app.forms.FormValidator;
import app.forms.PasswordConfirmFocusListener;
import app.forms.PasswordMatchFocusListener;
import app.forms.RequiredFocusListener;
import app.forms.SpinnerSelectionListener;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityLogin extends PagedActivity {

    public long lastActionTime = 0;
    public long lastRequestTime = 0;
    /**
     * Keys 1 and 2 stand for notification and exact-alarm permission. Value 0 means not yet
     * handled, 1 means granted or passed over, and 2 means denied. requestNextPermission acts only
     * on entries still at 0.
     */
    public final PermissionStates permissionStates = new PermissionStates();
    /**
     * Copied from the KEY_DEFAULT_PANEL extra in onCreate, with 1 as the default. Only the value 2
     * changes behaviour, here and in LoginCallback, where it locks the email field.
     */
    public int defaultPanel;
    public static final int DEFAULT_FLAG = 0;
    public JSONObject pendingObject;

    /**
     * Handles at most one pending permission per call. The first entry met while iterating that
     * still holds 0 is either requested, or marked settled before the method calls itself again,
     * and the method then returns. Only when no entry is at 0 does it open ActivityFeed. put on an
     * existing key only replaces a value, which is not a structural change, so the iteration stays
     * valid; adding a new key here would not be. Example on an API 30 device: key 1 fails the API
     * 33 check and becomes 1, key 2 is below S and becomes 1, and the third call navigates.
     */
    public final void requestNextPermission() {
        for (Map.Entry<Integer, Integer> perm : permissionStates.entrySet()) {
            // find the first permission that will require user input and ask to grant
            // if those are all granted, go to next screen
            if (perm.getValue() == 0) {
                // There is no default case, so a 0 under any other key is skipped and never blocks
                // navigation.
                switch (perm.getKey()) {
                    case 1:
                        // The request is made only on API 33 and up, and only when the system
                        // wants no rationale shown. After an earlier refusal the rationale flag is
                        // true, so the entry is marked settled without asking again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) && Build.VERSION.SDK_INT >= 33) {
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                        } else {
                            permissionStates.put(1, 1);
                            requestNextPermission();
                        }
                        // Both branches end here. After a request, the flow waits for a callback;
                        // after the recursive call, the remaining entries have already been
                        // handled.
                        return;
                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            AlarmManager alarmManager = (AlarmManager) App.instance.getSystemService(Context.ALARM_SERVICE);
                            // canScheduleExactAlarms exists from Android S. When it returns false
                            // the user gets a yes/no dialog instead of a runtime request, and this
                            // call ends with the entry still at 0.
                            if (alarmManager.canScheduleExactAlarms()) {
                                permissionStates.put(2, 1);
                                requestNextPermission();
                            } else {
                                AlertDialog warning = AppUtils.createYesNoDialog(this, "Permission Warning", "Lotline app needs alarm permission to remind you about self-loans.\nDo you want to fix it?", new ActionDialogClickListener(this, 4), new DialogActionListener(this, 4));
                                warning.show();
                            }
                        } else {
                            permissionStates.put(2, 1);
                            requestNextPermission();
                        }
                        return;
                }
            }
        }
        // Reached only when no entry holds 0.
        AppUtils.navigateTo(this, ActivityFeed.class);
    }

    @Override
    public final void onPermissionGranted(int requestCode, String permission) {
        // Only the notification permission is tracked, so grants for any other permission leave
        // the map unchanged.
        if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
            permissionStates.put(1, 1);
            requestNextPermission();
        }

    }

    @Override
    public final void onPermissionDenied(int requestCode, String permission) {
        if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
            // A denial is stored as 2, which is non-zero, so the walk moves on instead of asking
            // again.
            permissionStates.put(1, 2);
            requestNextPermission();
        }
    }

    /**
     * Builds and shows a code-entry dialog from server JSON, and each text falls back to its
     * default when its key is absent. show picks the message: true shows the normal prompt, false
     * shows the failure text in its place. The Login button hands the EditText and the JSON to
     * LoginDialogClickListener.
     */
    public static void showMfaDialog(ActivityLogin activity, boolean show, final JSONObject jsonObject) {
        String title = AppUtils.optStringOr(jsonObject, "messageTitle", "Multi Factor Authentication");
        String message = AppUtils.optStringOr(jsonObject, "messageText", "Enter the code in here:");
        String failureText = AppUtils.optStringOr(jsonObject, "failureText", "Authentication Failed. Please try again.");
        String inputHint = AppUtils.optStringOr(jsonObject, "inputHint", "Login Token");
        String inputMode = AppUtils.optStringOr(jsonObject, "inputMode", "text");
        // A blank or whitespace-only inputMode is treated as text.
        if (inputMode == null || TextUtils.isEmpty(inputMode.trim())) {
            inputMode = "text";
        }
        // Only "numeric", in any letter case, gives a number keypad. Every other mode,
        // "alphanumeric" for example, gets a text keyboard with suggestions turned off.
        int inputType = inputMode.equalsIgnoreCase("numeric") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        try {
            jsonObject.getBoolean("showResendButton");
        } catch (Exception e) {
            // the flag is read but not used
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(show ? message : failureText);

        final EditText input = new EditText(activity);
        input.setHint(inputHint);
        input.setInputType(inputType);

        builder.setView(input);

        builder.setPositiveButton("Login", new LoginDialogClickListener(activity, input, jsonObject));
        builder.setNegativeButton("Cancel", new CancelDialogListener());

        builder.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 1001 decides entry 2: RESULT_OK stores 1, any other result
        // code stores 2, and the walk continues.
        if (requestCode == 1001) {
            permissionStates.put(2, resultCode == Activity.RESULT_OK ? 1 : 2);
            requestNextPermission();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        screenName = "Login";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        animateTransitions = false;

        Intent intent = getIntent();
        defaultPanel = intent.getIntExtra("KEY_DEFAULT_PANEL", 1); // 2 - change pwd panel, anything else - login form

        EditText email, password;

        if (defaultPanel == 2) { // if default is change password panel
            (findViewById(R.id.et_update_password_old_pass)).setVisibility(View.VISIBLE);
            // The old-password field is shown only when the activity opens on the change-password
            // panel. Otherwise it is set to GONE, so it takes no space on the login form.
            showPage(getStartPage(R.id.login_update_pwd_container), false);
        } else { // if default is any other panel, go to login form
            (findViewById(R.id.et_update_password_old_pass)).setVisibility(View.GONE);
            showPage(getStartPage(R.id.login_form_container), false);
        }



        // Login form

        // Sign up/login toggle

        bindClickToPage(R.id.login_link_signup, R.id.login_signup_container, false);
        bindClickToPage(R.id.signup_link_login, R.id.login_form_container, true);
        bindClickToPage(R.id.signup_confirm_login_button, R.id.login_form_container, true);
        bindClickToPage(R.id.login_link_forgot_password, R.id.login_reset_container, false);
        bindClickToPage(R.id.reset_pwd_confirm_login_button, R.id.login_form_container, true);

        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);

        // Android gives password-type fields a monospace face; DEFAULT puts it back to the
        // standard face used by the other fields.
        password.setTypeface(Typeface.DEFAULT);

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's Go action submits. Returning false leaves the action
                // unconsumed, so the system's own handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    attemptLogin(ActivityLogin.this, null);
                }
                return false;
            }
        });

        Button loginSubmit = findViewById(R.id.login_submit_button);
        loginSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the keyboard path and the button pass null, so a first attempt never
                // carries an MFA token.
                attemptLogin(ActivityLogin.this, null);
            }
        });

        final TextView regionSelector = findViewById(R.id.login_region_selector);
        regionSelector.setText(App.instance.dataStore.environments.get(App.instance.dataStore.selectedIndex).name);
        regionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap asks the data store for the next environment index and shows that
                // environment's name. What happens past the last entry is up to selectEnvironment.
                App.instance.dataStore.selectEnvironment(App.instance.dataStore.selectedIndex + 1, hasMultipleRegions);
                regionSelector.setText(App.instance.dataStore.environments.get(App.instance.dataStore.selectedIndex).name);
            }
        });

        // Computed after the click listener is built but before any tap can happen. It is true
        // only when the stored index is above 0 at creation; otherwise updateRegionSelector makes
        // the selector INVISIBLE, which keeps its layout space.
        hasMultipleRegions = App.instance.dataStore.selectedIndex > 0;
        updateRegionSelector(false);

        findViewById(R.id.logo_dealer_drive).setOnClickListener(new SwitchClickListener(this, 3));

        WebView terms = findViewById(R.id.wvTerms);
        terms.setBackgroundColor(0x00000000); // 00 is transparency level

        // Renders the notice as white text with blue links over the transparent background set
        // above. loadData takes the markup inline along with its MIME type and encoding.
        terms.loadData("<style>a {color: DodgerBlue;} a:visited {color: DodgerBlue;} a:active {color: DodgerBlue;}</style>" +
                "<p style=\"background: transparent; color: white;\">"
                + "Please read our " +
                "<a href=\"https://go.lotline.example/privacy\">Personal Information Collection Statement</a>. "
                + "By proceeding, you agree to our " +
                "<a href=\"https://go.lotline.example/terms\">Terms of Use</a> and <a href=\"https://go.lotline.example/privacy\">Privacy Policy</a>."
                + "</span>", "text/html", "UTF-8");

        // attemptLogin checks the same field again with validateEmail before it sends anything.
        FormValidator.attachEmailValidator(email, false);

        // Sign up form

        final TextView firstName, lastName, email2, password2, password2confirm, telephone, dealershipName, address1, address2,
                suburb, state, postcode, dealershipTelephone, dealerGroupCode;
        firstName = findViewById(R.id.signup_field_firstname);
        lastName = findViewById(R.id.signup_field_lastname);
        email2 = findViewById(R.id.signup_field_email);
        password2 = findViewById(R.id.signup_field_password);
        password2confirm = findViewById(R.id.signup_field_password_confirm);
        telephone = findViewById(R.id.signup_field_mobile);
        dealershipName = findViewById(R.id.signup_field_dealership_name);
        address1 = findViewById(R.id.signup_field_dealership_address1);
        address2 = findViewById(R.id.signup_field_dealership_address2);
        suburb = findViewById(R.id.signup_field_dealership_suburb);
        state = findViewById(R.id.signup_field_dealership_state);
        postcode = findViewById(R.id.signup_field_dealership_postcode);
        dealershipTelephone = findViewById(R.id.signup_field_dealership_tel);
        dealerGroupCode = findViewById(R.id.signup_field_dealer_group_code);
        final NoDefaultSpinner countrySpinner = findViewById(R.id.signup_field_dealership_country),
                timezoneSpinner = findViewById(R.id.signup_field_dealership_timezone),
                howYouHearSpinner = findViewById(R.id.signup_field_hear_from);

        password2.setTypeface(Typeface.DEFAULT);
        password2confirm.setTypeface(Typeface.DEFAULT);

        // One listener serves both fields and tells them apart by reference.
        SpinnerAdvanceListener advanceListener = new SpinnerAdvanceListener(postcode, countrySpinner, dealerGroupCode, howYouHearSpinner);
        postcode.setOnEditorActionListener(advanceListener);
        dealerGroupCode.setOnEditorActionListener(advanceListener);

        // The array positions matter. Country and referral positions plus one are sent as ids, and
        // the timezone position is used as an index into timezone_names.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.country, R.layout.simple_spinner_item_dark);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countrySpinner.setAdapter(adapter);

        countrySpinner.setBlankSelectionText(getResources().getString(R.string.signup_field_hint_dealership_country));
        countrySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(countrySpinner));

        adapter = ArrayAdapter.createFromResource(this, R.array.timezone_descriptions, R.layout.simple_spinner_item_dark);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        timezoneSpinner.setAdapter(adapter);
        timezoneSpinner.setBlankSelectionText(getResources().getString(R.string.signup_field_hint_dealership_timezone));
        timezoneSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(timezoneSpinner));

        adapter = ArrayAdapter.createFromResource(this, R.array.referral, R.layout.simple_spinner_item_dark);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        howYouHearSpinner.setAdapter(adapter);
        howYouHearSpinner.setBlankSelectionText(getResources().getString(R.string.signup_field_label_referral_blank_text));
        howYouHearSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(howYouHearSpinner));

        findViewById(R.id.signup_submit_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each check is written as validator && valid, so every validator runs and marks
                // its field even after an earlier failure. With the operands swapped,
                // short-circuiting would stop at the first bad field and leave the rest unmarked.
                boolean valid = true;
                valid = FormValidator.validateNotEmpty(firstName, true) && valid;
                valid = FormValidator.validateNotEmpty(lastName, true) && valid;
                valid = FormValidator.validateEmail(email2, false) && valid;

                String password2s = password2.getText().toString();
                // The password needs at least 6 characters after trimming: "  abc  " trims to 3
                // and fails, while "abcdef " passes. The untrimmed text is what gets sent.
                boolean passwordValid = !TextUtils.isEmpty(password2s) && password2s.trim().length() >= 6;
                FormValidator.setFieldValidState(password2, passwordValid);
                valid = passwordValid && valid;
                // The confirmation is compared with password2 whatever the length check said.
                valid = FormValidator.validatePasswordConfirm(password2confirm, password2) && valid;
                valid = FormValidator.validatePhone(telephone, false) && valid;
                valid = FormValidator.validateNotEmpty(dealershipName, true) && valid;
                valid = FormValidator.validateNotEmpty(address1, true) && valid;
                valid = FormValidator.validateNotEmpty(suburb, true) && valid;
                valid = FormValidator.validateNotEmpty(state, true) && valid;
                // Postcode is not checked for emptiness, only through validateMaxLength.
                valid = FormValidator.validateMaxLength(postcode, false) && valid;
                valid = FormValidator.validatePhone(dealershipTelephone, false) && valid;

                // No FormValidator call is used for an empty spinner. A null selected item counts
                // as invalid and gets the highlighted background; otherwise applySpinnerBackground
                // is called.
                if (countrySpinner.getSelectedItem() == null) {
                    valid = false;
                    countrySpinner.setBackgroundResource(R.drawable.spinner_background_highlighted_holo_light);
                } else {
                    FormValidator.applySpinnerBackground(countrySpinner);
                }

                String timezone = "";

                if (timezoneSpinner.getSelectedItem() == null) {
                    valid = false;
                    timezoneSpinner.setBackgroundResource(R.drawable.spinner_background_highlighted_holo_light);
                } else {
                    // the timezone key sits at the same position as its description
                    int selectedTimezone = timezoneSpinner.getSelectedItemPosition();
                    // -1 is the no-selection position, in which case timezone stays an empty
                    // string.
                    if (selectedTimezone != -1) {
                        timezone = ActivityLogin.this.getResources().getStringArray(R.array.timezone_names)[selectedTimezone];
                    }
                    FormValidator.applySpinnerBackground(timezoneSpinner);
                }

                // Country ids are one-based positions, so the first entry of R.array.country, at
                // position 0, is sent as idCountry 1. This is computed before the validity check
                // is consulted.
                int selectedCountry = countrySpinner.getSelectedItemPosition() + 1;

                if (valid) {
                    HashMap<String, Object> requestParams = new HashMap<String, Object>();
                    requestParams.put("firstName", firstName.getText().toString());
                    requestParams.put("lastName", lastName.getText().toString());
                    requestParams.put("userEmail", email2.getText().toString());
                    requestParams.put("password", password2.getText().toString());
                    requestParams.put("userTelephone", telephone.getText().toString());
                    requestParams.put("dealershipName", dealershipName.getText().toString());
                    requestParams.put("address1", address1.getText().toString());
                    requestParams.put("address2", address2.getText().toString());
                    requestParams.put("suburb", suburb.getText().toString());
                    requestParams.put("state", state.getText().toString());
                    requestParams.put("postcode", postcode.getText().toString());
                    requestParams.put("idCountry", selectedCountry);
                    requestParams.put("timezone", timezone);
                    requestParams.put("dealershipTelephone", dealershipTelephone.getText().toString());
                    // Like the country, the referral method is sent as its position plus one. This
                    // spinner is not part of the validity check above.
                    requestParams.put("referralMethod", howYouHearSpinner.getSelectedItemPosition() + 1);
                    // The group code is optional, so an empty field leaves the key out entirely
                    // instead of sending it blank.
                    if (dealerGroupCode.length() > 0) {
                        requestParams.put("groupSignupCode", dealerGroupCode.getText().toString());
                    }

                    ApiRequest request = new ApiRequest("signUp", App.instance.dataStore.getBaseUrl(), requestParams);
                    // Only onSuccess is overridden, so every other outcome keeps ApiCallback2's
                    // handling.
                    request.execute(new ApiRequest.ApiCallback2(ActivityLogin.this) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            // The message reads email2 before the fields are cleared below.
                            // Clearing them first would put an empty address into the confirmation
                            // text.
                            String message = String.format(getResources().getString(R.string.signup_confirm_content),
                                    email2.getText().toString());

                            ((TextView) findViewById(R.id.signup_confirm_content)).setText(message);
                            // On the confirmation page, the login button was bound to the login
                            // form earlier in onCreate.
                            showPage(R.id.signup_confirm_container, false);
                            Analytics.trackScreen(screenName, "New signup submitted");

                            // Every field and all three spinners are reset, so a second signup
                            // starts from a blank form.
                            firstName.setText("");
                            lastName.setText("");
                            email2.setText("");
                            password2.setText("");
                            password2confirm.setText("");
                            telephone.setText("");
                            dealershipName.setText("");
                            address1.setText("");
                            address2.setText("");
                            suburb.setText("");
                            state.setText("");
                            postcode.setText("");
                            countrySpinner.resetSelection();
                            timezoneSpinner.resetSelection();
                            dealershipTelephone.setText("");
                            dealerGroupCode.setText("");
                            howYouHearSpinner.resetSelection();
                        }
                    });
                } else {
                    // Reached when any check failed; the validators above have already marked the
                    // bad fields.
                    AppUtils.showInvalidFieldsError(ActivityLogin.this);
                }
            }
        });

        // These focus-time checks mirror the submit checks. Each password listener gets its
        // partner field as well.
        FormValidator.attachRequiredValidator(firstName);
        FormValidator.attachRequiredValidator(lastName);
        FormValidator.attachEmailValidator(email2, false);
        password2.setOnFocusChangeListener(new PasswordConfirmFocusListener(password2, password2confirm));
        password2confirm.setOnFocusChangeListener(new PasswordMatchFocusListener(password2confirm, password2));
        FormValidator.attachPhoneValidator(telephone, false);
        FormValidator.attachRequiredValidator(dealershipName);
        FormValidator.attachRequiredValidator(address1);
        FormValidator.attachRequiredValidator(suburb);
        FormValidator.attachRequiredValidator(state);

        postcode.setOnFocusChangeListener(new RequiredFocusListener(false));
        FormValidator.attachPhoneValidator(dealershipTelephone, false);

        // Password reset form
        final TextView forgotEmail = findViewById(R.id.login_reset_pwd_email);

        findViewById(R.id.reset_submit_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the email is checked. The reset confirmation page is shown only in the
                // success callback.
                if (FormValidator.validateEmail(forgotEmail, false)) {
                    HashMap<String, Object> requestParams = new HashMap<String, Object>();
                    requestParams.put("email", forgotEmail.getText().toString());

                    ApiRequest request = new ApiRequest("resetPassword", App.instance.dataStore.getBaseUrl(), requestParams);
                    request.execute(new ApiRequest.ApiCallback2(ActivityLogin.this) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            showPage(R.id.login_reset_pwd_confirm_container, false);
                            Analytics.trackScreen(screenName, "Password reset");
                        }
                    });
                } else {
                    AppUtils.showInvalidFieldsError(ActivityLogin.this);
                }
            }
        });

        FormValidator.attachEmailValidator(findViewById(R.id.login_reset_pwd_email), false);

        // A view holds one item-selected listener, so these replace the SpinnerSelectionListener
        // instances set on both spinners above. Picking a country now opens the timezone dropdown,
        // and picking a timezone moves focus to the dealership telephone. Together with
        // SpinnerAdvanceListener this chains postcode, country, timezone and telephone.
        countrySpinner.setOnItemSelectedListener(new SpinnerClickListener(timezoneSpinner));
        timezoneSpinner.setOnItemSelectedListener(new FocusOnSelectListener(dealershipTelephone));

        // Update password form
        EditText etOldPassword = findViewById(R.id.et_update_password_old_pass);
        EditText etNewPassword = findViewById(R.id.et_update_password_new_pass);
        EditText etNewPasswordConfirm = findViewById(R.id.et_update_password_new_pass_confirm);
        Button updatePwdButton = findViewById(R.id.btn_update_password);

        // Only the old password gets the required check; the new pair uses the confirm and match
        // listeners instead.
        FormValidator.attachRequiredValidator(etOldPassword);

        etNewPassword.setOnFocusChangeListener(new PasswordConfirmFocusListener(etNewPassword, etNewPasswordConfirm));
        etNewPasswordConfirm.setOnFocusChangeListener(new PasswordMatchFocusListener(etNewPasswordConfirm, etNewPassword));
        etOldPassword.setTypeface(Typeface.DEFAULT);
        etNewPassword.setTypeface(Typeface.DEFAULT);
        etNewPasswordConfirm.setTypeface(Typeface.DEFAULT);

        etNewPasswordConfirm.setOnEditorActionListener(new EnterKeyClickListener(updatePwdButton));

        // The argument order is old password, confirmation, then new password, followed by the
        // login form's email and password fields.
        updatePwdButton.setOnClickListener(new PasswordChangeClickListener(this, etOldPassword, etNewPasswordConfirm,
                etNewPassword, email, password));

        SwitchCompat switchBio = findViewById(R.id.swAppLock);
        AppLockManager.getInstance();
        // Asks whether either a weak biometric or the device PIN, pattern or password can be used.
        int authResult = BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        // The switch stays visible on success, and also when nothing is enrolled or a security
        // update is required. Any other result, no hardware for example, hides it.
        boolean isFingerPrintEnabled = authResult == BiometricManager.BIOMETRIC_SUCCESS ||
                authResult == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
                authResult == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED;

        if (!isFingerPrintEnabled) {
            switchBio.setVisibility(View.GONE);
        } else {
            switchBio.setOnCheckedChangeListener(new LoginBiometricToggleListener(this, switchBio));
        }
    }

    /**
     * With save true, the environment is first reset to index 0. Either way the label is refreshed
     * from the selected environment, and the selector becomes INVISIBLE, keeping its space, unless
     * hasMultipleRegions is set.
     */
    public final void updateRegionSelector(boolean save) {
        if (save) {
            App.instance.dataStore.selectEnvironment(0, hasMultipleRegions);
        }
        TextView regionSelector = findViewById(R.id.login_region_selector);
        regionSelector.setText(App.instance.dataStore.environments.get(App.instance.dataStore.selectedIndex).name);
        regionSelector.setVisibility(hasMultipleRegions ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Set in onCreate from whether the stored environment index is above 0. It drives the
     * selector's visibility and is passed to every selectEnvironment call in this class.
     */
    public boolean hasMultipleRegions;

    /**
     * Reads both fields from the given activity. Only the email is validated, so an empty password
     * is still sent. A non-empty responseData goes out as mfaToken.
     */
    public static void attemptLogin(ActivityLogin activity, String responseData) {
        EditText email, password;

        email = activity.findViewById(R.id.login_email);
        password = activity.findViewById(R.id.login_password);

        if (!FormValidator.validateEmail(email, false)) {
            AppUtils.showInvalidFieldsError(activity);
        } else {
            HashMap<String, Object> requestParams = new HashMap<>();
            requestParams.put("username", email.getText().toString());
            requestParams.put("password", password.getText().toString());
            DisplayMetrics dm = AppUtils.displayMetrics;

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String os = "Android " + Build.VERSION.RELEASE;

            // The name is the manufacturer, the model and "Android " plus the release. When the
            // model starts with the manufacturer (case-sensitive), the manufacturer is not
            // repeated and the model is upper-cased. For example, "abc" with "abc Tab" gives "ABC
            // TAB Android " plus the release, while "abc" with "Tab 2" gives "ABC Tab 2 Android "
            // plus the release.
            String deviceName = null;
            if (model.startsWith(manufacturer)) {
                deviceName = model.toUpperCase() + " " + os;
            } else {
                deviceName = (manufacturer != null ? manufacturer.toUpperCase() : "") + " " + model + " " + os;
            }

            requestParams.put("device_name", deviceName);

            // A null or empty value means a plain password attempt, so the mfaToken key is left
            // out.
            if (responseData != null && !responseData.isEmpty()) {
                requestParams.put("mfaToken", responseData);
            }

            ApiRequest loginRequest = new ApiRequest("auth", App.instance.dataStore.getBaseUrl(), requestParams);
            // The activity is passed in both constructor slots of LoginResponseHandler, which
            // handles the response.
            loginRequest.execute(new LoginResponseHandler(activity, activity));
        }
    }
}
