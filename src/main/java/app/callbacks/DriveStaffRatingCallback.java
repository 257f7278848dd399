/*
 * Takes a user lookup response and, when it holds exactly one profile, stores that profile on the
 * drive-details activity and shows its average salesperson stars in the staff rating bar.
 */
package app.callbacks;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load Sales Staff rating
 */
public final class DriveStaffRatingCallback extends ApiRequest.ApiCallback2 {

    public final ActivityDriveDetails activity;

    @Override
    public final void onSuccess(JSONObject json) {

        // Handle rest call
        JSONArray arrayResults = AppUtils.optJSONArray(json, "results");
        // Zero or several results are both ignored, leaving the previous user and rating in place.
        // The count is checked again after parsing, so a null or differently sized parsed list is
        // ignored too.
        if (arrayResults == null ||
                arrayResults.length() != 1)
            return;

        ArrayList<UserProfile> users = UserProfile.parseList(arrayResults);
        if (users == null ||
                users.size() != 1)
            return;

        activity.user = users.get(0);
        AppUtils.setRatingBarValue(activity, R.id.people_field_staff_rating, activity.user.averageSalesPersonStars);
    }

    public DriveStaffRatingCallback(ActivityDriveDetails activity) {
        this.activity = activity;
    }
}
