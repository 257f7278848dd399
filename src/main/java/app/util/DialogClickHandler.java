/*
 * Dialog click listener that works in one of two modes, chosen by the integer passed in. In mode 0
 * the three constructor objects are an option list, a button and a drive-info field: the picked
 * option's label is written into the button and its group is validated. In any other mode they are
 * the start-drive activity, a map of detected fields keyed by name, and a place. There, only the
 * positive button copies the detected values and the place into the driver form, and the dialog is
 * dismissed whichever button was pressed.
 */
package app.util;

import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.model.options.SelectOption;
import app.model.trip.AdditionalDriveInfo;
import app.ocr.TextRecognitionUtil;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

  /**
   * Selects the branch in onClick: 0 is the option picker, and every other value is the
   * driver-details branch.
   */
  public final int mode;
  /**
   * Untyped slots whose meaning depends on mode; each is cast in onClick, so a mismatched object
   * raises ClassCastException at click time.
   */
  public final Object target;
  public final Object extras;
  public final Object selection;

  public DialogClickHandler(Object target, Object extras, Object selection, int mode) {
    this.mode = mode;
    this.target = target;
    this.extras = extras;
    this.selection = selection;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      case 0:
        // In this branch which is the tapped list index, so options must be in the same order as
        // the dialog's items.
        List<SelectOption> options = (List<SelectOption>) target;
        Button button = (Button) extras;
        AdditionalDriveInfo info = (AdditionalDriveInfo) selection;
        try {
          button.setText(options.get(which).label);
          // The group to validate is the button's grandparent; a different layout nesting would
          // cast the wrong view or throw, which the catch below only logs.
          ViewGroup parent = (ViewGroup) button.getParent().getParent();
          FormViews.validateTextView(button, parent, info.options);
        } catch (Exception ex) {
          Log.e("ADIFieldHelper", ex.getLocalizedMessage());
        }
        break;
      default:
        ActivityStartDrive act = (ActivityStartDrive) target;
        Map<String, Map<String, String>> detectedData = (Map<String, Map<String, String>>) extras;
        Place selectedPlace = (Place) selection;
        // -1 is DialogInterface.BUTTON_POSITIVE; any other button skips the copying and only
        // dismisses.
        if (which == -1) {
          act.clearDriverValidation();
          if (detectedData != null) {
            if (!detectedData.isEmpty()) {
              for (String key : detectedData.keySet()) {
                Map<String, String> dataItem = detectedData.get(key);
                // Each entry carries its recognized value under "text"; a missing or empty value
                // leaves the form field untouched.
                String value = dataItem.get("text");
                if (value == null || value.isEmpty()) {
                  continue;
                }
                // Keys match case-insensitively, so "FIRSTNAME" fills the same field; unknown keys
                // are ignored.
                if ("firstName".equalsIgnoreCase(key)) {
                  AppUtils.setTextViewText(act, R.id.driver_field_text_firstname, value);
                } else if ("lastName".equalsIgnoreCase(key)) {
                  AppUtils.setTextViewText(act, R.id.driver_field_text_lastname, value);
                } else if ("address".equalsIgnoreCase(key)) {
                  // address is not applied
                } else if ("postcode".equalsIgnoreCase(key)) {
                  AppUtils.setTextViewText(act, R.id.driver_field_text_postcode, value);
                } else if ("licenceNumber".equalsIgnoreCase(key)) {
                  AppUtils.setTextViewText(act, R.id.driver_field_text_licence_number, value);
                } else if ("dateOfBirth".equalsIgnoreCase(key)) {
                  // An unparseable date yields null here and leaves the age button as it was.
                  Date dob = TextRecognitionUtil.parseDate(value, "dd MMM yyyy");
                  if (dob != null) {
                    // Let's get the years since this person born
                    try {
                      Calendar today = Calendar.getInstance();
                      Calendar birthday = Calendar.getInstance();
                      birthday.setTime(dob);
                      // Whole years: the year difference drops by one if this year's birthday
                      // hasn't come yet. For example, a difference of 35 with the birth month
                      // still ahead gives 34, which lands in the first range.
                      int yearsPassed = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
                      if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                            || (today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                                  && today.get(Calendar.DAY_OF_MONTH)
                                        < birthday.get(Calendar.DAY_OF_MONTH))) {
                        yearsPassed--;
                      }
                      // Indices 0 to 3 of the age_ranges array are used; a shorter array or a
                      // missing button throws and is swallowed by the catch, leaving the age
                      // unset.
                      ArrayList<CharSequence> ageFields =
                            new ArrayList<>(
                                  Arrays.asList(act.getResources().getStringArray(R.array.age_ranges)));
                      Button btnAge = (Button) act.findViewById(R.id.btn_driver_age);
                      if (yearsPassed <= 34) { // up to 34
                        btnAge.setText(ageFields.get(0));
                      } else if (yearsPassed <= 44) { // 35 - 44
                        btnAge.setText(ageFields.get(1));
                      } else if (yearsPassed <= 54) { // 45 -54
                        btnAge.setText(ageFields.get(2));
                      } else {
                        // from 55 to older
                        btnAge.setText(ageFields.get(3));
                      }
                    } catch (Exception ignored) {
                    }
                  }
                }
              }
            }
          }
          // The chosen place, not the detected address text, supplies the address fields.
          if (selectedPlace != null) {
            act.fillAddressFromPlace(selectedPlace);
          }
        }
        dialog.dismiss();
    }
  }
}
