package app.util;

import android.view.View;
import android.view.ViewGroup;
import app.model.trip.AdditionalDriveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance is shared by a group's fields; each field must sit two ViewGroup levels below the
 * group container.
 */
public final class FieldFocusListener implements View.OnFocusChangeListener {

  public final List<AdditionalDriveInfo> fields;

  public FieldFocusListener(ArrayList<AdditionalDriveInfo> fields) {
    this.fields = fields;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // validates the field group two levels up once focus leaves the field
    if (!hasFocus) FormViews.validateGroup((ViewGroup) v.getParent().getParent(), fields);
  }
}
