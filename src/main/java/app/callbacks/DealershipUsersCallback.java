/*
 * Turns the "results" array of a users reply into UserProfile objects and shows them in the user
 * list, leaving out the logged-in user. The same list object goes to both the adapter and the item
 * click listener, so row positions and list indices line up.
 */
package app.callbacks;

import android.content.Context;
import android.widget.ListView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDealershipSettings;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DealershipUsersCallback extends ApiRequest.ApiCallback2 {

    public final ActivityDealershipSettings activity;

    public DealershipUsersCallback(ActivityDealershipSettings activity, Context parent) {
        super(parent);

        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);

        JSONArray results = AppUtils.optJSONArray(response, "results");
        // A missing array, or a list that fails to parse, ends the handler and leaves the list
        // view unchanged.
        if (results == null)
            return;

        ArrayList<UserProfile> users = UserProfile.parseList(results);
        if (users == null)
            return;

        // Leave the logged-in user out of the list
        UserProfile currentUser = UserProfile.loadLoggedInUser();
        for (UserProfile u : users) {
            if (u.userId == currentUser.userId) {
                // The break right after remove is needed: continuing a for-each loop over a list
                // that has just changed would throw ConcurrentModificationException. Only the
                // first entry with a matching id is removed.
                users.remove(u);
                break;
            }
        }

        ActivityDealershipSettings.UserListAdapter adapter = new ActivityDealershipSettings.UserListAdapter(activity, users);
        ListView listView = (ListView)activity.findViewById(R.id.user_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new DealershipUserItemClickListener(activity, users));
    }
}
