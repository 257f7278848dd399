/*
 * Builds one BookingDrive from a detail reply, attaches the users found under users.results as its
 * stops, and sends it to each listener of the owning CarListenerHub. Server errors end with
 * onFinished for every listener.
 */
package app.network;

import android.content.Context;

import app.core.BookingDrive;
import app.core.UserProfile;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsersResponseHandler extends ApiRequest.ApiCallback2 {
    public final CarListenerHub owner;

    public UsersResponseHandler(CarListenerHub owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject result) {
        super.onSuccess(result);
        final JSONObject head = AppUtils.optJSONObject(result, "result"),
                usersInfo = AppUtils.optJSONObject(result, "users");
        final JSONArray usersArray = AppUtils.optJSONArray(usersInfo, "results");
        final ArrayList<UserProfile> users = UserProfile.parseList(usersArray);
        // The drive is built from the "result" object, and assigning stops afterwards overwrites
        // whatever the constructor set with the separately parsed users.
        final BookingDrive drive = new BookingDrive(head);
        drive.stops = users;
        for (CarListenerHub.Listener listener : owner.listeners) {
            listener.onDetailLoaded(drive);
        }
    }

    @Override
    public void onServerError(int errorCode, String error, JSONObject json) {
        // Error code -10010 skips the base failure handling (the progress is still hidden), but listeners still get onFinished.
        if (errorCode != -10010)
            super.onServerError(errorCode, error, json);
        else
            hideProgress();
        for (CarListenerHub.Listener listener : owner.listeners)
            listener.onFinished();
    }
}
