/*
 * List adapter for a selection dialog whose labels come from a string array, while each row's
 * enabled state comes from a parallel option list at the same position. Disabled rows are drawn
 * red and can't be chosen.
 */
package app.util;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.com.telvito.R;

import app.base.BaseActivity;
import app.model.options.SelectOption;

import java.util.ArrayList;
import java.util.List;

public final class ToggleableItemAdapter extends ArrayAdapter<String> {

  public final List<SelectOption> items;

  public ToggleableItemAdapter(BaseActivity context, String[] dietaryRequirements, ArrayList<SelectOption> selectOptions) {
    // Uses the platform's select_dialog_item row, whose label view is text1.
    super(context, android.R.layout.select_dialog_item, dietaryRequirements);
    items = selectOptions;
  }

  @Override
  public boolean isEnabled(int position) {
    boolean itemDisabled;
    try {
      itemDisabled = items.get(position).isDisabled;
    } catch (Exception ex) {
      // A missing option or a null list makes the row disabled rather than failing.
      return false;
    }
    return !itemDisabled;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    TextView textView = (TextView) view.findViewById(android.R.id.text1);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
    boolean enabled = isEnabled(position);
    view.setEnabled(enabled);
    // Enabled rows are white, and every row's text is set to 15sp.
    int colorResId = enabled ? R.color.white : R.color.red_button_normal;
    textView.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    return view;
  }
}
