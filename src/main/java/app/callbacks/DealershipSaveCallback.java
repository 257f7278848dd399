/*
 * Writes edited name and mobile values into a UserProfile once the server confirms the save, then
 * leaves the edit page. The values are captured at construction, so what is written is what was
 * sent, not what the fields hold later.
 */
package app.callbacks;

import android.content.Context;

import au.com.telvito.presentation.activities.ActivityDealershipSettings;

import app.core.UserProfile;
import app.network.ApiRequest;

import org.json.JSONObject;

public final class DealershipSaveCallback extends ApiRequest.ApiCallback2 {

    public final ActivityDealershipSettings activity;
    public final UserProfile user;
    public final String firstName, lastName, mobile;

    public DealershipSaveCallback(ActivityDealershipSettings activity, Context parent, UserProfile user, String firstName, String lastName, String mobile) {
        super(parent);

        this.activity = activity;
        this.user = user;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobile = mobile;
    }

    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);

        this.user.firstName = this.firstName;
        this.user.lastName = this.lastName;
        this.user.telephone = this.mobile;
        // The profile is saved only when it carries an auth token; without one the fields change
        // in memory alone.
        if (this.user.authToken != null)
            this.user.save();

        activity.onBackPressed();
    }
}
