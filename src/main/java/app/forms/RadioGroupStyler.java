/*
 * Check-change listener that restores every radio button in the group to the normal selector
 * drawable, makes sure the chosen one is checked, and then removes itself so it acts once.
 */
package app.forms;

import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import au.com.telvito.R;

public final class RadioGroupStyler implements RadioGroup.OnCheckedChangeListener {
    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        for (int index = 0; index < radioGroup.getChildCount(); index++) {
            CompoundButton compoundButton = (RadioButton) radioGroup.getChildAt(index);
            compoundButton.setButtonDrawable(R.drawable.selector_radio_button);
            if (compoundButton.getId() == checkedId) {
                compoundButton.setChecked(true);
            }
        }
        // Because it removes itself, a later styleGenderRadioButtons call must attach a new
        // instance.
        radioGroup.setOnCheckedChangeListener(null);
    }
}
