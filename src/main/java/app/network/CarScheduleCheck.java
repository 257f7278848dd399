/*
 * Sends a schedule check for one car over a time window to the API and passes the reply to the
 * caller's callback. The static method needs no instance, and the constructor only sets up the
 * inherited context and listener list.
 */
package app.network;

import android.app.Activity;

import app.core.UserProfile;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import java.util.Date;
import java.util.HashMap;

public final class CarScheduleCheck extends ObservableBase<Object> {
    public static void checkSchedule(
            long idCar, long idDrive, long excludedIdDrive,
            Date fromTimestamp, Date toTimestamp,
            boolean includeLatestDamageReports,
            ApiRequest.ApiCallback2 callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("idCar", idCar);
        params.put("fromTimestamp", AppUtils.formatTimestamp(fromTimestamp));
        params.put("toTimestamp", AppUtils.formatTimestamp(toTimestamp));
        // Zero or a negative value means no drive is excluded, so the key is left out. For
        // example, 0 sends nothing and 42 sends excluded_idDrive=42.
        if (excludedIdDrive > 0)
            params.put("excluded_idDrive", excludedIdDrive);
        if (includeLatestDamageReports)
            params.put("includeLatestDamageReports", 1);

        final UserProfile loggedInUser = UserProfile.loadLoggedInUser();
        final ApiRequest request = new ApiRequest(
                "CheckCarSchedule",
                ApiEnvironments.getBaseUrl(),
                params, loggedInUser, idDrive);
        request.execute(callback);
    }

    public CarScheduleCheck(Activity parent) {
        super(parent);
    }
}
