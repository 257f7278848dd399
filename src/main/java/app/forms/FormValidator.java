/*
 * Validates Android form fields and marks a field by swapping its background drawable, with dark
 * or light styles chosen by whether the view sits inside one of three login containers. The
 * validate methods read the field text and decide validity. They pass the result through
 * applyValidationResult or setFieldValidState, which picks the background, then return the verdict
 * to the caller. The attach methods install focus listeners that rerun a check when a field loses
 * focus. Radio buttons and the button tint get matching invalid styling.
 */
package app.forms;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.telvito.R;

import app.util.AppUtils;
import app.util.ViewTintUtils;

public final class FormValidator {
    public static void applyInvalidButtonTint(Button button, boolean valid) {
        // The invalid-field color is passed whether or not the button is valid; validity only
        // selects the mode value.
        ViewTintUtils.applyTint(button.getBackground(), AppUtils.getColor(R.color.invalid_field), valid ? 3 : 6);
    }

    public static void styleGenderRadioButtons(Activity activity, boolean valid) {
        RadioGroup radioGroup = (RadioGroup) activity.findViewById(R.id.radio_group_gender);
        // Every child is cast to RadioButton, so any other child type in the group throws
        // ClassCastException.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            if (valid) {
                radioButton.setButtonDrawable(R.drawable.selector_radio_button);
            } else {
                radioButton.setButtonDrawable(R.drawable.shape_radio_button_invalid);
            }
        }
        // The styler resets all buttons to the normal selector on the next check change and then
        // detaches itself, so invalid styling clears once the user picks a gender.
        radioGroup.setOnCheckedChangeListener(new RadioGroupStyler());
    }

    public static void applySpinnerBackground(Spinner spinner) {
        // Any one of the three login containers as an ancestor selects the dark spinner
        // background; elsewhere the light one is used.
        boolean onLoginScreen = AppUtils.hasAncestorWithId(R.id.login_form_container, spinner) || AppUtils.hasAncestorWithId(R.id.login_signup_container, spinner) || AppUtils.hasAncestorWithId(R.id.login_reset_container, spinner);
        spinner.setBackgroundResource(onLoginScreen ? R.drawable.spinner_background_holo_dark : R.drawable.spinner_background_holo_light);
    }

    public static void applyEditTextBackground(TextView textView) {
        boolean onLoginScreen = AppUtils.hasAncestorWithId(R.id.login_form_container, textView) || AppUtils.hasAncestorWithId(R.id.login_signup_container, textView) || AppUtils.hasAncestorWithId(R.id.login_reset_container, textView);
        textView.setBackgroundResource(onLoginScreen ? R.drawable.edit_text_holo_dark : R.drawable.edit_text_holo_light);
    }

    /**
     * A valid field gets its container-dependent background back, but an invalid one is always
     * given the light highlighted drawable, even inside the dark login containers.
     */
    public static void setFieldValidState(TextView textView, boolean valid) {
        if (valid) {
            applyEditTextBackground(textView);
        } else {
            textView.setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);
        }
    }

    public static boolean validateEmail(TextView textView, boolean allowEmpty) {
        String text = textView.getText().toString();
        // Empty text fails the pattern check here, so it passes only when allowEmpty is true.
        return applyValidationResult(textView, text, allowEmpty, !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches());
    }

    /**
     * The read text is written back before the check.
     */
    public static boolean validateNotEmpty(TextView textView, boolean useNormalized) {
        String text;
        if (useNormalized) {
            text = textView.getText().toString();
        } else {
            text = textView.getText().toString();
        }
        textView.setText(text);
        // Whitespace-only text counts as filled here, unlike validateNotBlank, which trims first.
        boolean valid = !TextUtils.isEmpty(text);
        setFieldValidState(textView, valid);
        return valid;
    }

    public static boolean validateNotBlank(TextView textView) {
        // Trimming means text made only of spaces is rejected.
        boolean valid = !TextUtils.isEmpty(textView.getText().toString().trim());
        setFieldValidState(textView, valid);
        return valid;
    }

    public static boolean validatePasswordConfirm(TextView confirmField, TextView passwordField) {
        // Example: both fields holding "abc12" match, but the trimmed password length of 5 is
        // under 6, so the result is false; mismatched text fails before the length check. Only the
        // confirm field's background changes.
        boolean matches = confirmField.getText().toString().equals(passwordField.getText().toString());
        if (matches) {
            String password = passwordField.getText().toString();
            matches = !TextUtils.isEmpty(password) && password.trim().length() >= 6;
        }
        setFieldValidState(confirmField, matches);
        return matches;
    }

    public static boolean validatePhone(TextView textView, boolean allowEmpty) {
        String text = textView.getText().toString();
        return applyValidationResult(textView, text, allowEmpty, !TextUtils.isEmpty(text) && Patterns.PHONE.matcher(text).matches());
    }

    public static boolean validateMaxLength(TextView textView, boolean allowEmpty) {
        String text = textView.getText().toString();
        // Example: an 11-character entry fails, a 10-character one passes, and an empty one passes
        // only when allowEmpty is true.
        return applyValidationResult(textView, text, allowEmpty, !TextUtils.isEmpty(text) && text.length() <= 10);
    }

    // A field is valid when its check passes, or when it may be left empty and is empty.
    public static boolean applyValidationResult(TextView textView, String text, boolean allowEmpty, boolean valid) {
        // Example: allowEmpty true with text "" gives true even though valid came in false; text
        // "x" with valid false gives false whatever allowEmpty is.
        if (valid || (allowEmpty && TextUtils.isEmpty(text))) {
            valid = true;
        } else {
            valid = false;
        }
        setFieldValidState(textView, valid);
        return valid;
    }

    public static void setHighlightedBackground(TextView textView) {
        textView.setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);
    }

    public static void applyFieldBackgroundById(Activity activity, int id) {
        applyEditTextBackground((TextView) activity.findViewById(id));
    }

    public static void attachEmailValidator(View view, boolean allowEmpty) {
        // Each attach method replaces any focus listener already on the view, and the check runs
        // only on focus loss; the view must be a TextView or the cast throws.
        view.setOnFocusChangeListener((focusedView, hasFocus) -> {
            if (!hasFocus) {
                validateEmail((TextView) focusedView, allowEmpty);
            }
        });
    }

    public static boolean validateRequiredById(int id, Activity activity) {
        // The view found by id must be a TextView; whitespace-only text passes.
        return validateNotEmpty((TextView) activity.findViewById(id), true);
    }

    public static void attachRequiredValidator(View view) {
        view.setOnFocusChangeListener((focusedView, hasFocus) -> {
            if (!hasFocus) {
                validateNotEmpty((TextView) focusedView, true);
            }
        });
    }

    public static void attachPhoneValidator(View view, boolean allowEmpty) {
        view.setOnFocusChangeListener((focusedView, hasFocus) -> {
            if (!hasFocus) {
                validatePhone((TextView) focusedView, allowEmpty);
            }
        });
    }
}
