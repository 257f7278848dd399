package app.network;

import android.content.Context;

import app.core.DayActivities;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QueryAgenda for one make and model: "results" holds one object per day with the count of
 * available cars. The days are added to what the availability list already holds.
 */
public final class AgendaCarLoadCallback extends ApiRequest.ApiCallback2 {
    public final AgendaLoader owner;

    public AgendaCarLoadCallback(AgendaLoader owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject result) {
        super.onSuccess(result);
        final JSONArray results = AppUtils.optJSONArray(result, "results");
        final ArrayList<DayActivities> days = new ArrayList<>();
        for (int i = 0; results != null && i < results.length(); i++) {
            DayActivities day = new DayActivities(AppUtils.getJSONObjectAt(results, i));
            // Only the days with a car available are kept, without their entries.
            if (day.availableCars > 0) {
                day.activities = day.activityView = new ArrayList<>();
                days.add(day);
            }
        }
        for (AgendaLoader.AgendaCallbacks listener : owner.listeners)
            listener.appendAvailabilityItems(days);
    }

    @Override
    public void onServerError(int errorCode, String error, JSONObject json) {
        if (errorCode != -10010)
            super.onServerError(errorCode, error, json);
        else
            hideProgress();
        for (AgendaLoader.AgendaCallbacks listener : owner.listeners)
            listener.onAvailabilitySessionError(errorCode);
    }
}
