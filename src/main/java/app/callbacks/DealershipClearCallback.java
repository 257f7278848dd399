/*
 * Handles a successful API reply on the dealership settings screen by leaving the current page and
 * emptying four input fields. The parent context goes to ApiRequest.ApiCallback2; the activity and
 * views are held only so onSuccess can act on them.
 */
package app.callbacks;

import android.content.Context;
import android.widget.TextView;

import au.com.telvito.presentation.activities.ActivityDealershipSettings;

import app.network.ApiRequest;

import org.json.JSONObject;

public final class DealershipClearCallback extends ApiRequest.ApiCallback2 {

    public final ActivityDealershipSettings activity;
    public final TextView firstNameView, lastNameView, mobileView, emailView;

    public DealershipClearCallback(ActivityDealershipSettings activity, Context parent, TextView firstNameView, TextView lastNameView, TextView mobileView, TextView emailView) {
        super(parent);

        this.activity = activity;
        this.firstNameView = firstNameView;
        this.lastNameView = lastNameView;
        this.mobileView = mobileView;
        this.emailView = emailView;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // Base handling runs first; then the page goes back and the first name, last name, mobile
        // and email fields are blanked, so the form is empty when it is next shown.
        super.onSuccess(response);

        activity.onBackPressed();
        firstNameView.setText("");
        lastNameView.setText("");
        mobileView.setText("");
        emailView.setText("");
    }
}
