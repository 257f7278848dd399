/*
 * Loads the users for a drive through the QueryUsers call and passes the parsed list to each
 * registered listener. The constructor registers the given listener first, and NoOpListener lets
 * callers start with a listener that ignores the results.
 */
package app.network;

import android.content.Context;

import app.core.UserProfile;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserQueryService extends ObservableBase<UserQueryService.UsersListener> {
    public UserQueryService(Context context, NoOpListener listener) {
        super(context, listener);
    }

    public static interface UsersListener {
        void onUsersLoaded(ArrayList<UserProfile> users);
    }

    public static class NoOpListener implements UserQueryService.UsersListener {

        @Override
        public void onUsersLoaded(ArrayList<UserProfile> users) {

        }
    }


    public void loadUsers(long idDrive) {
        // No query parameters are sent, so the drive is identified only through the request's
        // idDrive argument.
        final HashMap<String, Object> queryParams = new HashMap<String, Object>();
        final UserProfile loggedInUser = UserProfile.loadLoggedInUser();
        final ApiRequest request = new ApiRequest(
                "QueryUsers",
                ApiEnvironments.getBaseUrl(),
                queryParams, loggedInUser, idDrive);
        // The callback reads the listeners list when the reply arrives, so listeners added after
        // loadUsers but before the reply are also notified.
        request.execute(new ApiRequest.ApiCallback2(context) {

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                final JSONArray usersArray = AppUtils.optJSONArray(result, "results");
                // A reply without a results array notifies no listener.
                if (usersArray == null)
                    return;
                final ArrayList<UserProfile> users = UserProfile.parseList(usersArray);
                for (UsersListener listener : listeners) {
                    listener.onUsersLoaded(users);
                }
            }
        });
    }
}
