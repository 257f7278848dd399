/*
 * Fills the profile settings screen from a profile load reply and turns failures into alert
 * dialogs. onSuccess saves the text recognition info and updates the stored UserProfile from the
 * "user" object. It then binds the rating, image, details, review message, recovery email and
 * licence info. Each of the three error handlers hides progress and shows a dialog with a title
 * and a detail line.
 */
package app.callbacks;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityProfileSettings;

import com.newrelic.agent.android.NewRelic;

import java.text.DecimalFormat;

import org.json.JSONObject;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.ocr.TextRecognitionUtil;
import app.util.AppUtils;

public final class ProfileLoadCallback extends ApiRequest.ApiCallback2 {

    public final ActivityProfileSettings activity;

    public ProfileLoadCallback(ActivityProfileSettings activity, Context parent) {
        super(parent);

        this.activity = activity;
    }

    @Override
    public void onConnectionError(String error) {
        hideProgress();

        ActivityProfileSettings.showAlertDialog(activity, "Connection error to the server", error);
    }

    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);
        // A null reply stops here, after the base handler has already run.
        if (response == null)
            return;

        TextRecognitionUtil.saveTextRecognitionInfo(response);
        JSONObject userObj = AppUtils.optJSONObject(response, "user");
        UserProfile user = UserProfile.updateFrom(userObj);
        // Any exception while binding is printed, recorded with NewRelic, and closes the screen,
        // so a half-filled form is not left open.
        try {
            float rating = user.averageSalesPersonStars;
            // A rating below 1 hides the rating row. For example, 3.46 shows the bar and is
            // formatted with #.# as 3.5.
            if (rating < 1) {
                activity.findViewById(R.id.llRating).setVisibility(View.GONE);
            } else {
                activity.findViewById(R.id.llRating).setVisibility(View.VISIBLE);
                RatingBar ratingBar = (RatingBar) activity.findViewById(R.id.rbRating);
                AppUtils.applyRating(ratingBar, rating);

                DecimalFormat df = new DecimalFormat("#.#");
                String ratingText = String.format(activity.getResources().getString(R.string.settings_edituser_rating),
                        df.format(rating));
                AppUtils.setTextViewText(activity, R.id.tvRating, ratingText);
            }

            ActivityProfileSettings.bindProfileImage(activity, user);

            ActivityProfileSettings.bindUserDetails(activity, user);

            AppUtils.setTextViewText(activity, R.id.etCustomerReviewEmailMessage, user.driveReviewEmailMessage);
            AppUtils.setTextViewText(activity, R.id.etRecoveryEmail, user.m_sSecondEmail);
            // The change flags are cleared after the fields are set, so the screen starts with no
            // pending recovery email, review message or licence changes.
            activity.recoveryEmailChanged = activity.reviewMessageChanged = false;
            activity.licenseChanged = false;

            ActivityProfileSettings.bindLicenseInfo(activity, user);
        } catch (Exception e) {
            e.printStackTrace();
            NewRelic.recordHandledException(e);
            activity.finish();
        }
    }

    @Override
    public void onInvalidResponse() {
        hideProgress();

        ActivityProfileSettings.showAlertDialog(activity, "Invalid response from the server", "Please check your network connection");
    }

    @Override
    public void onServerError(int statusCode, String statusMessage, JSONObject json) {
        hideProgress();

        // For example, status 500 with the message "Server Error" shows "Server Error (500)".
        ActivityProfileSettings.showAlertDialog(activity, "Error message from the server",
                String.format("%s (%d)", statusMessage, statusCode));
    }
}
