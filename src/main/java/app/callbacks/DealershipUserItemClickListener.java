/*
 * Opens the user edit page for the tapped row of the dealership user list, filling its first name,
 * last name and mobile fields from the matching UserProfile.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDealershipSettings;

import app.core.UserProfile;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class DealershipUserItemClickListener implements AdapterView.OnItemClickListener {

    public final ActivityDealershipSettings activity;
    /**
     * Must be the same list, in the same order, that backs the list adapter, because row positions
     * index straight into it.
     */
    public final List<UserProfile> users;

    public DealershipUserItemClickListener(ActivityDealershipSettings activity, ArrayList<UserProfile> users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserProfile user = users.get(position);
        AppUtils.setTextViewText(activity, R.id.settings_edituser_field_text_firstname, user.firstName);
        AppUtils.setTextViewText(activity, R.id.settings_edituser_field_text_lastname, user.lastName);
        AppUtils.setTextViewText(activity, R.id.settings_edituser_field_text_mobile, user.telephone);
        // The selected profile is stored as the submit button's tag, so the submit handler can
        // tell which user is being edited.
        activity.findViewById(R.id.settings_edituser_submit_btn).setTag(user);
        activity.showPage(R.id.settings_edituser_container, false);
    }
}
