/*
 * After a reply, refreshes the stored UserProfile from the reply's "user" object and rebinds only
 * the profile image. ProfileDeleteClickListener uses it after deleting the profile image. A null
 * reply stops before any update; binding failures are recorded with NewRelic and otherwise
 * ignored.
 */
package app.callbacks;

import au.com.telvito.presentation.activities.ActivityProfileSettings;

import com.newrelic.agent.android.NewRelic;

import org.json.JSONObject;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.AppUtils;

public final class ProfileRefreshCallback extends ApiRequest.ApiCallback2 {

    public final ActivityProfileSettings activity;

    public ProfileRefreshCallback(ActivityProfileSettings activity, ActivityProfileSettings parent){
        super(parent);

        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);
        if (response == null)
            return;

        JSONObject userObj = AppUtils.optJSONObject(response, "user");
        UserProfile user = UserProfile.updateFrom(userObj);
        try {
            ActivityProfileSettings.bindProfileImage(activity, user);
        } catch (Exception e) {
            e.printStackTrace();
            NewRelic.recordHandledException(e);
        }
    }
}
