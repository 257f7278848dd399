/*
 * Handles the API response that ActivityEnquiryOnly waits on before an enquiry. On success it
 * passes the consents, consent rules and extra drive info fields to the activity and, if no car is
 * chosen yet, builds the vehicle list and the add-vehicle fields. Server, connection and
 * invalid-response failures all show the same unreachable-server dialog, whose button runs
 * ActionDialogClickListener with action 3.
 */
package app.callbacks;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityEnquiryOnly;

import applock.ActionDialogClickListener;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.AppUtils;

import org.json.JSONObject;

public final class EnquiryOnlyResponseHandler extends ApiRequest.ApiCallback2 {
    public final ActivityEnquiryOnly activity;
	public final boolean hasConsents;
	public ActionDialogClickListener dialogListener = new ActionDialogClickListener(this, 3);

	public EnquiryOnlyResponseHandler(ActivityEnquiryOnly activity, boolean hasConsents) {
		this.activity = activity;
		this.hasConsents = hasConsents;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		activity.setupConsents(AppUtils.optJSONArray(response, "consents"), AppUtils.optJSONArray(response, "textConsents"), hasConsents);
        activity.setupConsentRules(AppUtils.optJSONArray(response, "fieldsOptions"));
        activity.applyAdditionalDriveInfo(AppUtils.optJSONArray(response, "additionalDriveInfoFields"));

        if (activity.car == null) {
            // With no consents the vehicle list goes into the driver container, otherwise into the
            // consents container; a null list and an empty list both choose the driver container.
            final int containerId = activity.consents == null || activity.consents.size() < 1 ? R.id.driver_container : R.id.consents_container;
            activity.setupVehicleList(false, true, activity.isLoanPurpose(), containerId);
            activity.setupAddVehicleFields();
        }
	}

	@Override
	public final void onServerError(int code, String response, JSONObject json) { showServerUnreachable(); }

	@Override
	public final void onConnectionError(String error) { showServerUnreachable(); }

	@Override
	public final void onInvalidResponse() { showServerUnreachable(); }

	public final void showServerUnreachable() {
		AppUtils.createOkDialogWithListener(activity, "Error connecting to server", "This enquiry cannot be conducted at this time because the server is not reachable.", dialogListener).show();
		Analytics.trackScreen(activity.screenName, "Failed because server is not reachable");
	}
}
