/*
 * Finishes the enquiry-only screen after a successful submit, tells every registered App listener
 * which event code applies, and logs completion. When a response arrives, onResponse clears
 * submitState.submitting.
 */
package app.callbacks;

import android.content.Context;

import au.com.telvito.App;
import au.com.telvito.presentation.activities.ActivityEnquiryOnly;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONObject;

import app.core.Car;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.AppUtils;

public final class EnquiryOnlySubmitCallback extends ApiRequest.ApiCallback2 {

    public final ActivityEnquiryOnly activity;

    public EnquiryOnlySubmitCallback(ActivityEnquiryOnly activity, Context parent) {
        super(parent);

        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);

        AppUtils.optLong(response, "idDrive");
        App app = App.instance;
        Car car = activity.car;
        // Code 4 is sent when a car is set and its status is not 6; when there is no car, or its
        // status is 6, the code is 5. For example, status 2 gives 4.
        int event = car != null && car.status != 6 ? 4 : 5;
        // Each entry is cast to App.AppListener, so every object in app.listeners must implement
        // it.
        for (Object listener : app.listeners)
            ((App.AppListener) listener).onEventCode(event);
        Analytics.trackScreen(activity.screenName, "Completed");
        activity.finish();
    }

    @Override
    public void onResponse(HttpResponse response) {
        activity.submitState.submitting = false;
    }
}
