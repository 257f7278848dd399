package app.network;

import android.content.Context;

import app.core.DayActivities;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QueryAgenda for the bookings: "results" holds one object per day. A first load replaces the
 * list, a later one (append) adds to it. The answer's "dealerships" go to onDealershipsLoaded.
 */
public final class AgendaLoadCallback extends ApiRequest.ApiCallback2 {
    public final AgendaLoader owner;
    public final boolean append;

    public AgendaLoadCallback(AgendaLoader owner, Context context, boolean append) {
        super(context);
        this.owner = owner;
        this.append = append;
    }

    @Override
    public void onSuccess(JSONObject result) {
        super.onSuccess(result);
        final JSONArray results = AppUtils.optJSONArray(result, "results");
        final ArrayList<DayActivities> days = new ArrayList<>();
        for (int i = 0; results != null && i < results.length(); i++) {
            days.add(new DayActivities(AppUtils.getJSONObjectAt(results, i)));
        }
        for (AgendaLoader.AgendaCallbacks listener : owner.listeners) {
            if (append)
                listener.appendTestDriveItems(days);
            else
                listener.onAgendaLoaded(days);
            listener.onDealershipsLoaded(result);
        }
    }

    @Override
    public void onServerError(int errorCode, String error, JSONObject json) {
        // -10010 is handled by the screen, which clears the session.
        if (errorCode != -10010)
            super.onServerError(errorCode, error, json);
        else
            hideProgress();
        for (AgendaLoader.AgendaCallbacks listener : owner.listeners)
            listener.onTestDriveSessionError(errorCode);
    }
}
