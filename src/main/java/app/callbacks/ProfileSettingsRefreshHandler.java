/*
 * On a successful refresh, merges the response's user object into the stored profile and binds the
 * licence details onto ActivityProfileSettings. A binding failure is printed and reported to New
 * Relic instead of being thrown.
 */
package app.callbacks;

import au.com.telvito.presentation.activities.ActivityProfileSettings;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.AppUtils;

import com.newrelic.agent.android.NewRelic;

import org.json.JSONObject;

public final class ProfileSettingsRefreshHandler extends ApiRequest.ApiCallback2 {
  public final ActivityProfileSettings activity;

  public ProfileSettingsRefreshHandler(ActivityProfileSettings activity, ActivityProfileSettings parent) {
    super(parent);
    this.activity = activity;
  }

  @Override
  public final void onSuccess(JSONObject response) {
    super.onSuccess(response);
    // With a null response only the base class sees the result; the profile and views stay as they
    // were.
    if (response == null) return;

    final UserProfile profile = UserProfile.updateFrom(AppUtils.optJSONObject(response, "user"));
    try {
      ActivityProfileSettings.bindLicenseInfo(activity, profile);
    } catch (Exception ex) {
      ex.printStackTrace();
      NewRelic.recordHandledException(ex);
    }
  }
}
