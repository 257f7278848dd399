/*
 * Builds and runs a form of extra trip fields inside a LinearLayout. buildForm adds one row per
 * AdditionalDriveInfo, tags the row with the field's id, and fills it with a title and one input
 * element: a text box, a checkable view or a button-based selector, each tagged so findTaggedView
 * can find it again. The other methods walk the layout's rows and match each row back to its field
 * through findFieldById. They reset defaults, load saved values, gather entered values into a map
 * keyed by field id, clear or apply validation marks, or open the selector dialog.
 * updateVisibility sets row visibility from the current drive type, and that visibility decides
 * whether collectValues and applyFieldValues touch a row and whether validation runs for it.
 * buildForm has to run first, because every other method depends on the row and element tags it
 * sets.
 */
package app.util;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import app.base.BaseActivity;
import app.core.PatternList;
import app.forms.FormValidator;
import app.model.trip.AdditionalDriveInfo;
import app.model.trip.CheckboxValidator;
import app.model.trip.ConsentOptions;
import app.model.trip.DriveInfoField;
import app.model.trip.ValidationResult;
import applock.SwitchClickListener;
import au.com.telvito.R;
import app.model.options.SelectOption;
import select.SpinnerDetails;
import input.TextOptions;
import app.widget.CheckableView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FormViews {

    /**
     * Tags set on views inside a row so findTaggedView can find them again. Every method here
     * looks up VIEWTAG_FIELD_ELEMENT, the row's single input view, while the row itself carries
     * the field id as its tag.
     */
    private static final int VIEWTAG_FIELD_TITLE = 1001;
    private static final int VIEWTAG_FIELD_ELEMENT = 1002;
    private static final int VIEWTAG_FIELD_ROW = 1003;
    private static final int VIEWTAG_FIELD_DESC = 1004;

    /**
     * INPUTTYPE_TEXT is 1, the value of InputType.TYPE_CLASS_TEXT. The URL and email types OR a
     * text variation flag onto that class, and buildForm picks one of these from the keyboardType
     * string in the text options.
     */
    private static final int INPUTTYPE_TEXT = 1;
    private static final int INPUTTYPE_URL = 1 | InputType.TYPE_TEXT_VARIATION_URI;
    private static final int INPUTTYPE_EMAIL = 1 | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
    private static final int INPUTTYPE_NUMBER = InputType.TYPE_CLASS_NUMBER;
    private static final int INPUTTYPE_DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    private static final int INPUTTYPE_PHONE = InputType.TYPE_CLASS_PHONE;

    // values of AdditionalDriveInfo.type
    private static final class AdditionalDriveInfoType
    {
        /**
         * These are the only type values the switches handle. buildForm renders any other value as
         * a red unsupported-version notice, and the other switch-based methods then skip such rows
         * or, in validateGroup, return null.
         */
        static final int TEXT_SHOWN = 0;
        static final int TEXT_HIDDEN = 1;
        static final int CHECKBOX = 2;
        static final int SPINNER = 3;
    }


    /**
     * Shows or hides each row of the form for driveType, and hides any row whose id matches no
     * field. driveTypes is only used by the per-drive-type pattern lists and is converted once,
     * before the loop, for all rows.
     */
    public static void updateVisibility(LinearLayout layout, List<AdditionalDriveInfo> fields, @Nullable ArrayList<Integer> driveTypes, int driveType)
    {
        if (layout == null || fields == null) return;
        // A null list is replaced by an empty one so the conversion below always gets a list.
        if (driveTypes == null) driveTypes = new ArrayList<>();
        int[] intDriveTypes = AppUtils.toIntArray(driveTypes);


        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View rowView = layout.getChildAt(i);
            // Every child must carry a Long tag, as buildForm sets. A null tag, or a tag of
            // another type, makes this line throw.
            long rowFieldId = (Long) rowView.getTag();
            AdditionalDriveInfo foundField = findFieldById(rowFieldId, fields);
            boolean show = foundField != null;
            // each drive type (1..5) is allowed by its own flag bit, types 1..3 also by a second flag bit
            if (show && driveType == 1 && (foundField.driveTypes & 0x01) <= 0 &&
                    (foundField.driveTypes & 0x20) <= 0) show = false;
            // Example: driveType 2 with driveTypes 0x40 stays shown because the second bit is set.
            // With only 0x01 set, both tests fail and the row is hidden. A driveType outside 1..5
            // matches none of these tests, so the row stays shown.
            if (show && driveType == 2 && (foundField.driveTypes & 0x02) <= 0 &&
                    (foundField.driveTypes & 0x40) <= 0) show = false;
            if (show && driveType == 3 && (foundField.driveTypes & 0x04) <= 0 &&
                    (foundField.driveTypes & 0x80) <= 0) show = false;;
            // Types 4 and 5 each have a single flag bit, so for driveType 4 a field needs 0x08
            // set; the bits 0x20 to 0x80 do not count here.
            if (show && driveType == 4 && (foundField.driveTypes & 0x08) <= 0) show = false;;
            if (show && driveType == 5 && (foundField.driveTypes & 0x10) <= 0) show = false;;
            // The pattern list runs only when the bit tests left the row shown. It can therefore
            // hide a row but can never show one the bits excluded. When no entry's key equals
            // driveType, the bit result stands.
            if (show && foundField.options != null && foundField.options.consentsByDriveType != null && !foundField.options.consentsByDriveType.isEmpty())
            {
                // looks for a custom logic for a concrete type of drive
                for (Map.Entry<Integer, PatternList> consent : foundField.options.consentsByDriveType.entrySet())
                {
                    // The int driveType is compared with the Integer key by unboxing, so the match
                    // is by value.
                    if (driveType == consent.getKey())
                    {
                        // when there's no custom logic for that type of drive we show the field by default
                        PatternList logic = consent.getValue();
                        if (logic == null) show = true;
                        else show = logic.matchesAnyRow(intDriveTypes);

                        // Map keys are unique, so at most one entry can match and the search stops
                        // there.
                        break;
                    }
                }
            }
            // GONE also removes the row from layout. collectValues and applyFieldValues later skip
            // any row that is not VISIBLE, and validation returns a default result for such rows.
            rowView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }//updateVisibility


    /**
     * Resets every row to its default: text is cleared, checkboxes go to isCheckedByDefault and
     * spinners to the label of defaultSelectedValue. Checkbox options must be a CheckboxValidator and
     * spinner options a SpinnerDetails, or the casts throw.
     */
    public static void applyValues(LinearLayout layout, List<AdditionalDriveInfo> fields)
	{
		// Unlike collectValues, this ignores visibility, so hidden rows are reset as well.
		if (layout == null || fields == null) return;

		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View rowView = layout.getChildAt(i);
			// Rows must be ViewGroups with a Long tag. Other children are skipped here, but a
			// ViewGroup with a different tag throws at the cast below.
			if (!(rowView instanceof ViewGroup)) continue;

			long rowFieldId = (Long) rowView.getTag();
			AdditionalDriveInfo foundField = findFieldById(rowFieldId, fields);
			if (foundField == null) continue;

			// The element is searched depth-first through nested layouts, such as the horizontal
			// wrapper that buildForm puts around a checkbox.
			View foundElement = findTaggedView((ViewGroup)rowView, VIEWTAG_FIELD_ELEMENT);
			if (foundElement == null) continue;

            switch (foundField.type)
			{
				case AdditionalDriveInfoType.TEXT_SHOWN:
				case AdditionalDriveInfoType.TEXT_HIDDEN:
                    TextView textView = (TextView) foundElement;
                    // Setting the text also fires any TextWatcher that buildForm attached to this
                    // element.
                    textView.setText("");
					break;

				case AdditionalDriveInfoType.CHECKBOX:
					CheckboxValidator checkboxOptions = (CheckboxValidator) foundField.options;
                    CheckableView checkbox = (CheckableView) foundElement;
                    checkbox.setChecked(checkboxOptions.isCheckedByDefault);
					break;
				case AdditionalDriveInfoType.SPINNER:
					SpinnerDetails spinnerOptions = (SpinnerDetails) foundField.options;

					// With no options, the button keeps whatever text it currently shows.
					if (spinnerOptions.options == null) break;

					for (SelectOption option : spinnerOptions.options)
					{
						// Every option needs a non-null value. When nothing matches defaultSelectedValue,
						// the button keeps its current text.
						if (!option.value.equals(spinnerOptions.defaultSelectedValue)) continue;
                        Button spinner = (Button)foundElement;
						spinner.setText(option.label);
						break;
					}
					break;
			}
		}

	}//applyValues


	/**
	 * Returns the values of visible rows, keyed by the field id as a decimal string. Text fields
	 * give their text, checkboxes give Integer 1 or 0, and selectors give the value of the option
	 * whose label matches the button text. Rows that are hidden, untagged or unmatched are left
	 * out, so the map may be empty but is never null.
	 */
	public static HashMap<String, Object> collectValues(LinearLayout layout, List<AdditionalDriveInfo> fields)
	{
		HashMap<String, Object> values = new HashMap<>();
		if (layout == null || fields == null) return values;

		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View rowView = layout.getChildAt(i);
			// Here the tag is checked with instanceof first, so a row without a Long tag is
			// skipped instead of throwing.
			Long rowFieldId = rowView.getTag() instanceof Long ? (Long) rowView.getTag() : null;
			if (rowFieldId == null) continue;
			if (rowView.getVisibility() != View.VISIBLE) continue;
			if (!(rowView instanceof ViewGroup)) continue;

			AdditionalDriveInfo foundField = findFieldById(rowFieldId, fields);
			if (foundField == null) continue;

			View foundElement = findTaggedView((ViewGroup)rowView, VIEWTAG_FIELD_ELEMENT);
			if (foundElement == null) continue;

			switch (foundField.type)
			{
				case AdditionalDriveInfoType.TEXT_SHOWN:
				case AdditionalDriveInfoType.TEXT_HIDDEN:
					TextView textView = (TextView)foundElement;
					String fieldValue = textView.getText().toString();
					values.put(String.valueOf(foundField.id), fieldValue);

					break;

				case AdditionalDriveInfoType.CHECKBOX:
                    CheckableView checkbox = (CheckableView)foundElement;
					Integer value = checkbox.checked ? 1 : 0;
					// Keyed by the row tag rather than foundField.id; both hold the same id
					// because findFieldById matched them. Example: a checked box on field 42 puts
					// "42" → 1.
					values.put(String.valueOf(rowFieldId), value);
					break;

				case AdditionalDriveInfoType.SPINNER:
					TextView selectView = (TextView) foundElement;
					// The button shows only a label, so the stored value is recovered by matching
					// that label back to an option. If two options share a label, the first in
					// list order wins.
					String text = selectView.getText().toString();

					SpinnerDetails spinnerOptions = (SpinnerDetails)foundField.options;
					String key = "";
					SelectOption selectedOption = null;
					if (spinnerOptions != null && text != null && spinnerOptions.options != null)
					{
						for (SelectOption option : spinnerOptions.options)
						{
							if (text.equals(option.label)) 
							{
								selectedOption  = option;
								break;
							}
						}
					}
					// When no label matches, the field is still stored, with an empty string as
					// its value, rather than left out of the map.
					if (selectedOption != null) key = selectedOption.value;
					values.put(String.valueOf(foundField.id), key);
					break;
			}
		}
		
		return values;

	}//collectValues


	/**
	 * Empties the layout, then adds one row per non-null field in list order. fields must not be
	 * null because its size is read without a check. A second pass gives text and selector
	 * elements the optional textWatcher and a shared focus listener; checkboxes get
	 * checkboxClickListener and selectors get selectClickListener. updateVisibility then hides
	 * rows for driveType.
	 */
	public static void buildForm(BaseActivity activity, LinearLayout layout, ArrayList<AdditionalDriveInfo> fields,
	                             View.OnClickListener checkboxClickListener, SwitchClickListener selectClickListener,
								 @Nullable TextWatcher textWatcher, @Nullable ArrayList<Integer> driveTypes, int driveType)
	{
		if (layout == null) return;
		// The layout is cleared before the activity check, so a null activity leaves an empty
		// form.
		layout.removeAllViews();


		if(activity == null) return;


		for (int i = 0; i < fields.size(); i++)
		{
            AdditionalDriveInfo field = fields.get(i);
            if (field == null) continue;

            int padding_min = activity.getResources().getDimensionPixelSize(R.dimen.padding_min);
            int padding_small = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
            int minHeight = (int) activity.getResources().getDimensionPixelSize(R.dimen.edittext_height);

            int lightGrayColor = AppUtils.getColor(R.color.darker_gray);
            int darkerGrayColor = AppUtils.getColor(R.color.darkest_gray);
            int darkGrayColor = AppUtils.getColor(R.color.darka_gray);
            int errorColor = AppUtils.getColor(R.color.red_button_normal);

            Drawable editTextBackground = AppUtils.getDrawable(R.drawable.edit_text_holo_light);
            Drawable textCursorDawable = AppUtils.getDrawable(R.drawable.text_cursor_holo_light);


            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			LinearLayout rowView = new LinearLayout(activity);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setLayoutParams(rowParams);
            rowView.setPadding(padding_small, padding_small, padding_small, padding_small);
            // Every other method reads this tag to find the row's field. If two fields share an
            // id, findFieldById maps both rows to the first of them.
            rowView.setTag(field.id);
            rowView.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams fieldTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Width 0 with weights 4 (title) and 6 (value column) splits the row's inner width
            // 40/60. Example: on a 1000 px inner width the title gets 400 px and the value column
            // 600 px.
            fieldTitleParams.weight = 4;
            fieldTitleParams.width = 0;
            fieldTitleParams.gravity = Gravity.TOP;

			TextView fieldTitleView = new TextView(activity);
			fieldTitleView.setTag(VIEWTAG_FIELD_TITLE);
            TextViewCompat.setTextAppearance(fieldTitleView, android.R.style.TextAppearance_Small);
            fieldTitleView.setLayoutParams(fieldTitleParams);
            fieldTitleView.setText(field.title);
            fieldTitleView.setGravity(Gravity.TOP|Gravity.RIGHT);
            fieldTitleView.setMinHeight(minHeight);
            fieldTitleView.setBackgroundColor(Color.TRANSPARENT);
            fieldTitleView.setTextColor(lightGrayColor);
            fieldTitleView.setIncludeFontPadding(true);
            fieldTitleView.setPadding(padding_min, padding_min, padding_small, 0);
            rowView.addView(fieldTitleView);


            // fieldElementParams is shared by whichever element this row builds. The checkbox and
            // selector branches add horizontal margins; the text branch uses it without margins.
            LinearLayout.LayoutParams fieldElementParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams fieldValueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fieldValueParams.weight = 6;
            fieldValueParams.width = 0;
            fieldValueParams.gravity = Gravity.TOP|Gravity.LEFT;

            LinearLayout fieldValueView = new LinearLayout(activity);
            fieldValueView.setTag(VIEWTAG_FIELD_ROW);
            fieldValueView.setOrientation(LinearLayout.VERTICAL);
            fieldValueView.setLayoutParams(fieldValueParams);

			View fieldElement = null;
			switch (field.type)
			{
                case AdditionalDriveInfoType.TEXT_SHOWN:
                case AdditionalDriveInfoType.TEXT_HIDDEN:
                    // Text fields need non-null options of type TextOptions. Otherwise this cast
                    // throws, or the hint line below throws on null.
                    TextOptions textOptions = (TextOptions) field.options;

                    fieldElement = new EditText(activity);
                    fieldElement.setTag(VIEWTAG_FIELD_ELEMENT);
                    TextViewCompat.setTextAppearance((TextView)fieldElement, android.R.style.TextAppearance_Small);
                    fieldElement.setLayoutParams(fieldElementParams);
                    ((TextView)fieldElement).setHeight(minHeight);
                    ((TextView)fieldElement).setHintTextColor(darkGrayColor);
                    ((TextView)fieldElement).setBackground(editTextBackground);
                    ((TextView)fieldElement).setTextColor(darkerGrayColor);
                    ((TextView)fieldElement).setIncludeFontPadding(true);

                    if (Build.VERSION.SDK_INT >= 29) ((EditText)fieldElement).setTextCursorDrawable(textCursorDawable);
                    else
                    {
                        // older versions only take the cursor drawable's resource id through reflection
                        try
                        {
                            // Reflection sets TextView's private mCursorDrawableRes. Any failure
                            // is printed and the cursor stays as it was.
                            Field field_mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                            field_mCursorDrawableRes.setAccessible(true);
                            field_mCursorDrawableRes.set((EditText)fieldElement, R.drawable.text_cursor_holo_light);
                        }
                        catch (Exception e) { e.printStackTrace(); }
                    }

                    ((EditText)fieldElement).setHint(textOptions.placeholder);

                    // A keyboardType that is not in the list below, such as "date", keeps this
                    // text default.
                    int inputTypeValue = INPUTTYPE_TEXT;
                    String inputType = textOptions.keyboardType;

                    if (inputType == null || inputType.isEmpty() || inputType.equals("text")) inputTypeValue = INPUTTYPE_TEXT;
                    else if (inputType.equals("url")) inputTypeValue = INPUTTYPE_URL;
                    else if (inputType.equals("email")) inputTypeValue = INPUTTYPE_EMAIL;
                    else if (inputType.equals("number")) inputTypeValue = INPUTTYPE_NUMBER;
                    else if (inputType.equals("decimal")) inputTypeValue = INPUTTYPE_DECIMAL;
                    else if (inputType.equals("phone")) inputTypeValue = INPUTTYPE_PHONE;

                    ((EditText)fieldElement).setInputType(inputTypeValue);

                    fieldValueView.addView(fieldElement);
					break;

				case AdditionalDriveInfoType.CHECKBOX:
					// Checkbox fields need non-null options of type CheckboxValidator.
					CheckboxValidator checkboxOptions = (CheckboxValidator) field.options;

                    // The horizontal wrapper carries the margins, while the checkable view itself
                    // is sized to its content.
                    LinearLayout checkboxLayout = new LinearLayout(activity);
                    checkboxLayout.setOrientation(LinearLayout.HORIZONTAL);
                    fieldElementParams.setMargins(padding_min, 0, padding_min, 0);
                    checkboxLayout.setLayoutParams(fieldElementParams);
                    checkboxLayout.setBackgroundColor(Color.TRANSPARENT);

                    CheckableView checkableElement = new CheckableView(activity);
                    fieldElement = checkableElement;
                    checkableElement.setTag(VIEWTAG_FIELD_ELEMENT);
                    checkableElement.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    checkableElement.setText(checkboxOptions.buttonTitle);
                    checkableElement.setIncludeFontPadding(true);
                    checkableElement.setPadding(padding_min, padding_min, padding_min, padding_min);
                    checkableElement.setCompoundDrawablePadding(padding_min);
                    checkableElement.setTextColor(AppUtils.getColor(R.color.white));
                    checkableElement.setOnClickListener(checkboxClickListener);
                    // Starts at isCheckedByDefault, the same state applyValues restores.
                    checkableElement.setChecked(checkboxOptions.isCheckedByDefault);
                    checkboxLayout.addView(checkableElement);

					fieldValueView.addView(checkboxLayout);
					break;

				case AdditionalDriveInfoType.SPINNER:
					// Selector fields need non-null options of type SpinnerDetails.
					SpinnerDetails spinnerOptions = (SpinnerDetails) field.options;

					// The four-argument constructor applies R.style.SpinnerButton as the default
					// style resource.
					Button selectButton = new Button(activity, null, 0, R.style.SpinnerButton);
					fieldElement = selectButton;
					selectButton.setTag(VIEWTAG_FIELD_ELEMENT);
                    TextViewCompat.setTextAppearance(selectButton, android.R.style.TextAppearance_Small);
                    fieldElementParams.setMargins(padding_min, 0, padding_min, 0);
                    selectButton.setLayoutParams(fieldElementParams);
                    selectButton.setMinHeight(minHeight);
                    selectButton.setGravity(Gravity.CENTER);
                    selectButton.setPadding(padding_min, 0,0,0);
                    selectButton.setTextColor(lightGrayColor);
                    selectButton.setIncludeFontPadding(true);

                    Drawable selectButtonBackground =  selectButton.getBackground();
                    ViewTintUtils.applyTint(selectButtonBackground, AppUtils.getColor(R.color.black), 6);
                    selectButton.setOnClickListener(selectClickListener);

					// Shows the label of the option whose value equals defaultSelectedValue. Every
					// option needs a non-null value or equals throws, and with no match the button
					// starts without text.
					if (spinnerOptions.options != null)
					{
						for (SelectOption option : spinnerOptions.options)
						{
							if (!option.value.equals(spinnerOptions.defaultSelectedValue)) continue;
                            selectButton.setText(option.label);
							break;
						}
					}

					fieldValueView.addView(selectButton);
					break;

                // The notice is tagged as the element so lookups still find it, but fieldElement
                // stays null, so no description is added under it.
                default:
                    TextView supportComment = new TextView(activity);
                    supportComment.setTag(VIEWTAG_FIELD_ELEMENT);
                    TextViewCompat.setTextAppearance(supportComment, android.R.style.TextAppearance_Small);
                    supportComment.setLayoutParams(fieldElementParams);
                    supportComment.setText("Unsupported app version! Please update your app.");
                    supportComment.setMinHeight(minHeight);
                    supportComment.setGravity(Gravity.LEFT|Gravity.TOP);
                    supportComment.setBackgroundColor(Color.TRANSPARENT);
                    supportComment.setTextColor(errorColor);
                    supportComment.setIncludeFontPadding(true);
                    supportComment.setPadding(padding_min, padding_min, 0, 0);

                    fieldValueView.addView(supportComment);
                    break;
			}

            if (fieldElement != null)
            {
                // A description is added below the element, in the same vertical column, only when
                // the options carry a non-empty description.
                if (field.options != null && field.options.description != null && !field.options.description.isEmpty())
                {
                    LinearLayout.LayoutParams fieldDescriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView fieldDescriptionView = new TextView(activity);
                    fieldDescriptionView.setTag(VIEWTAG_FIELD_DESC);
                    TextViewCompat.setTextAppearance(fieldDescriptionView, android.R.style.TextAppearance_Small);
                    fieldDescriptionView.setLayoutParams(fieldDescriptionParams);
                    fieldDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    fieldDescriptionView.setText(field.options.description);
                    fieldDescriptionView.setGravity(Gravity.LEFT|Gravity.TOP);
                    fieldDescriptionView.setMinHeight(minHeight);
                    fieldDescriptionView.setBackgroundColor(Color.TRANSPARENT);
                    fieldDescriptionView.setTextColor(lightGrayColor);
                    fieldDescriptionView.setIncludeFontPadding(true);
                    fieldDescriptionView.setPadding(padding_small, padding_min, padding_small, 0);
                    fieldValueView.addView(fieldDescriptionView);
                }
            }

			rowView.addView(fieldValueView);
			layout.addView(rowView);
		}

		// One focus listener, built from the whole field list, is shared by every text and
		// selector element. It is created after the first loop, so all rows already exist.
		FieldFocusListener foscusListener = new FieldFocusListener(fields);

        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View rowView = layout.getChildAt(i);
            if (!(rowView instanceof ViewGroup)) continue;

            long rowFieldId = (Long) rowView.getTag();
            AdditionalDriveInfo foundField = findFieldById(rowFieldId, fields);
            if (foundField == null) continue;

            View foundElement = findTaggedView((ViewGroup)rowView, VIEWTAG_FIELD_ELEMENT);
            if (foundElement == null) continue;

            // Checkboxes get no watcher or focus listener here; their clicks go to
            // checkboxClickListener, which was set when they were built.
            switch (foundField.type)
            {
                case AdditionalDriveInfoType.TEXT_SHOWN:
                case AdditionalDriveInfoType.TEXT_HIDDEN:
                    if (textWatcher != null) ((EditText)foundElement).addTextChangedListener(textWatcher);
					((EditText)foundElement).setOnFocusChangeListener(foscusListener);
					break;
                case AdditionalDriveInfoType.SPINNER:
                    // A Button is a TextView, so the watcher also sees label changes made through
                    // setText, such as those in applyValues and applyFieldValues.
                    if (textWatcher != null) ((Button)foundElement).addTextChangedListener(textWatcher);
                    ((Button)foundElement).setOnFocusChangeListener(foscusListener);
                    break;

            }
        }


        // Runs last, so rows for other drive types are already hidden when the caller first reads
        // the form.
        updateVisibility(layout, fields, driveTypes, driveType);

    }// buildForm


	/**
	 * Opens a list dialog of the non-hidden options of the selector field that owns button v. The
	 * dialog closes on back or on a touch outside it.
	 */
	public static void showSelectionDialog(BaseActivity activity, Button v, List<AdditionalDriveInfo> fields)
    {
        if(v == null || fields == null) return;

        // v's parent is the value column and that column's parent is the row, which is the nesting
        // buildForm creates for selectors.
        ViewGroup rowView = (ViewGroup)v.getParent().getParent();
        if (rowView == null) return;

        // A non-null tag that is not a Long makes this cast throw.
        Long rowFieldId = rowView.getTag() != null ? (Long) rowView.getTag() : null;
        AdditionalDriveInfo foundField = findFieldById(rowFieldId, fields);
        if (foundField == null) return;
        if(foundField.options == null) return;

        // Options of any type other than SpinnerDetails make this cast throw.
        SpinnerDetails spinnerOptions = (SpinnerDetails)foundField.options;
        if(spinnerOptions.options == null) return;

        // hidden options are not offered in the dialog
        final ArrayList<SelectOption> selectOptions = new ArrayList<>(spinnerOptions.options.size());
        // labels and selectOptions are built in the same order, so a list position refers to the
        // same option in both. Both are then passed to the adapter and to the click handler.
        for (SelectOption option : spinnerOptions.options)
        {
            if (!option.isHidden) selectOptions.add(option);
        }

        ArrayList<String> labelList = new ArrayList<>(selectOptions.size());
        for (SelectOption option : selectOptions)
        {
            labelList.add(option.label);
        }
        final String[] labels = labelList.toArray(new String[0]);


        DialogClickHandler dialogClickHandler = new DialogClickHandler(selectOptions, v, foundField, 0);
        ToggleableItemAdapter dialogAdapter = new ToggleableItemAdapter(activity, labels, selectOptions);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setAdapter(dialogAdapter, dialogClickHandler)
                .setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }//showSelectionDialog


    /**
     * Linear search that returns the first field whose id equals rowFieldId. It returns null when
     * nothing matches or when either argument is null.
     */
    public static AdditionalDriveInfo findFieldById(Long rowFieldId, List<AdditionalDriveInfo> fields)
    {
        if (rowFieldId == null || fields == null) return null;

        AdditionalDriveInfo foundField = null;
        for (AdditionalDriveInfo field : fields)
        {
            long id = field.id;
            // The Long is unboxed for this comparison, so ids are compared by value, not by
            // reference.
            if (rowFieldId != id) continue;
            foundField = field;
            break;
        }

        return foundField;

    }//findFieldById


    /**
     * Depth-first search of wrap's descendants for the first non-ViewGroup view whose tag equals
     * viewTag; returns null if none is found. ViewGroups are only searched into and never matched,
     * so a tag placed on a layout, such as VIEWTAG_FIELD_ROW, cannot be found this way.
     */
    public static View findTaggedView(ViewGroup wrap, Integer viewTag)
	{
		if (viewTag == null || wrap == null) return null;

		View foundElement = null;
		int count = wrap.getChildCount();
		for (int j = 0; j < count; j++)
		{
			View v = wrap.getChildAt(j);

			if (v instanceof ViewGroup)
            {
                foundElement = findTaggedView((ViewGroup)v, viewTag);
                if (foundElement != null) break;
            }
			else
            {
                Object viewTag2 = v.getTag();
                // equals compares by value: an Integer tag of 1002 matches the boxed viewTag,
                // while a Long row tag never equals an Integer.
                if (viewTag2 != null && viewTag2.equals(viewTag))
                {
                    foundElement = v;
                    break;
                }
            }
		}

		return foundElement;

	}//findTaggedView


	/**
	 * Clears the error mark on every row's element, whether hidden or not, without running any
	 * validation.
	 */
	public static void applyValidity(LinearLayout layout, List<AdditionalDriveInfo> fields)
	{
		if (layout == null || fields == null) return;

		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View rowView = layout.getChildAt(i);
			if (!(rowView instanceof ViewGroup)) continue;

			long rowFieldId = (Long) rowView.getTag();
			AdditionalDriveInfo foundField = findFieldById(rowFieldId, fields);
			if (foundField == null) continue;

			View foundElement = findTaggedView((ViewGroup)rowView, VIEWTAG_FIELD_ELEMENT);
			if (foundElement == null) continue;

            switch (foundField.type)
			{
                case AdditionalDriveInfoType.TEXT_SHOWN:
                case AdditionalDriveInfoType.TEXT_HIDDEN:
                case AdditionalDriveInfoType.SPINNER:
					FormValidator.setFieldValidState((TextView) foundElement, true);
					break;

				case AdditionalDriveInfoType.CHECKBOX:
                    CheckableView checkbox = (CheckableView) foundElement;
                    checkbox.setValid(true);
					break;
			}
		}

	}//applyValidity


    /**
     * Loads saved values into visible rows. For each entry in ids every row is scanned, so the
     * work grows with the number of ids times the number of rows. A missing value clears a text
     * field, unchecks a checkbox and blanks a selector.
     */
    public static void applyFieldValues(List<DriveInfoField> ids, LinearLayout layout, List<AdditionalDriveInfo> fields)
    {

        if(ids == null || layout == null || fields == null) return;

        for (DriveInfoField field : ids)
		{
			for (int i = 0; i < layout.getChildCount(); i++)
			{
				View rowView = layout.getChildAt(i);

				Long rowFieldId = rowView.getTag() instanceof Long ? (Long) rowView.getTag() : null;
				if (rowFieldId == null || rowFieldId != field.id) continue;

				int rowVisibility = rowView.getVisibility();
				// Hidden rows are not filled, so visibility has to be set before values are
				// loaded.
				if (rowVisibility != View.VISIBLE) continue;

				if (!(rowView instanceof ViewGroup)) continue;

				AdditionalDriveInfo foundField = findFieldById(rowFieldId, fields);
				if (foundField == null) continue;

				View foundElement = findTaggedView((ViewGroup)rowView, VIEWTAG_FIELD_ELEMENT);
				if (foundElement == null) continue;

				switch (foundField.type)
				{
                    case AdditionalDriveInfoType.TEXT_SHOWN:
                    case AdditionalDriveInfoType.TEXT_HIDDEN:

                        ((TextView)foundElement).setText(field.value != null ? field.value.rawValue : "");
                        break;

					case AdditionalDriveInfoType.CHECKBOX:
                        CheckableView checkboxElement = (CheckableView)foundElement;
						// Only the exact strings "1" and "true" check the box. "TRUE", "yes" or
						// null leave it unchecked.
						checkboxElement.setChecked(field.value != null && field.value.rawValue != null &&
                                (field.value.rawValue.equals("1") || field.value.rawValue.equals("true")));
						break;

					case AdditionalDriveInfoType.SPINNER:
						// The saved value is an option value, not a label. The label to show is
						// found by matching that value, and with no match the button text is
						// cleared.
						String key = field.value != null ? field.value.rawValue : "";

						SpinnerDetails spinnerOptions = (SpinnerDetails)foundField.options;
						SelectOption selectedOption = null;
						if(spinnerOptions != null && key != null && spinnerOptions.options != null)
						{
							for (SelectOption option :spinnerOptions.options)
							{
								if (key.equals(option.value))
								{
									selectedOption  = option;
									break;
								}
							}
						}

                        TextView selectButton = (TextView)foundElement;
                        selectButton.setText(selectedOption != null ? selectedOption.label : "");
						break;
				}
			}
		}

    }//applyFieldValues


    /**
     * Validates one row and marks its element. Returns null when the row, its field or its element
     * can't be found, for unsupported types, and for a checkbox without options. rowView must
     * carry a Long tag.
     */
    public static ValidationResult validateGroup(ViewGroup rowView, List<AdditionalDriveInfo> fields)
    {
        ValidationResult result = null;
        if (rowView == null || fields == null) return result;

        long rowFieldId = (Long) rowView.getTag();
        AdditionalDriveInfo foundField = findFieldById(rowFieldId, fields);
        if (foundField == null) return result;

        View foundElement = findTaggedView((ViewGroup)rowView, VIEWTAG_FIELD_ELEMENT);
        if (foundElement == null) return result;


        switch (foundField.type)
        {
            case AdditionalDriveInfoType.TEXT_SHOWN:
            case AdditionalDriveInfoType.TEXT_HIDDEN:
            // Selectors are validated through their button text, which is the shown label, not the
            // option value.
            case AdditionalDriveInfoType.SPINNER:
                result = validateTextView((TextView)foundElement, rowView, foundField.options);
                break;

            case AdditionalDriveInfoType.CHECKBOX:
                CheckableView checkbox = (CheckableView)foundElement;
                ConsentOptions options = foundField.options;
                // The mark is reset to valid first, so a hidden checkbox, or one without options,
                // never keeps an earlier error.
                checkbox.setValid(true);

                if(options != null)
                {
                    // Hidden rows get a default ValidationResult instead of running validate.
                    if (rowView.getVisibility() != View.VISIBLE) result  = new ValidationResult();
                    else
                    {
                        result = options.validate(checkbox.checked);
                        // The result's thick flag decides the checkbox's valid state.
                        checkbox.setValid(result.thick);
                    }
                }

                break;
        }

        return result;

    }//validateGroup


    /**
     * Clears the error mark before any early return, so a hidden row, or one without options,
     * never keeps an earlier mark. Returns null without options, a default ValidationResult for
     * hidden rows, and otherwise the result of validating the current text, whose thick flag then
     * sets the mark.
     */
    public static ValidationResult validateTextView(TextView foundElement, ViewGroup rowView, ConsentOptions options)
    {
        FormValidator.setFieldValidState(foundElement, true);

        if(rowView == null || options == null) return null;
        if (rowView.getVisibility() != View.VISIBLE) return  new ValidationResult();
        ValidationResult result = options.validate(foundElement.getText().toString());
        FormValidator.setFieldValidState(foundElement, result.thick);

        return result;
    }//validateTextView
}//class
