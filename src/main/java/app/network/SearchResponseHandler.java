/*
 * Turns a successful search reply into BookingDrive objects and sends them to each listener of the
 * owning CarListenerHub. Depending on mode, they go out as a full result set or as a page with
 * status filters and a page size. Server errors reach the listeners as onError.
 */
package app.network;

import android.content.Context;

import app.core.BookingDrive;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchResponseHandler extends ApiRequest.ApiCallback2 {
    public final CarListenerHub owner;
    public final int mode;

    public SearchResponseHandler(CarListenerHub owner, Context context, int mode) {
        super(context);
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onResponse(int status, String reason, JSONObject json) {
        super.onResponse(status, reason, json);
    }

    @Override
    public void onSuccess(JSONObject result) {
        super.onSuccess(result);
        final JSONArray results = AppUtils.optJSONArray(result, "results");
        final JSONObject filterData = AppUtils.optJSONObject(result, "filterData");
        final JSONObject searchStatuses = AppUtils.optJSONObject(filterData, "search_status_with_title");
        final JSONObject queryOptions = AppUtils.optJSONObject(result, "queryOptions");
        // This default stays when queryOptions or its pageSize is missing, because the exception
        // from a null object or an absent key is swallowed.
        int pageSize = 20;
        try {
            pageSize = queryOptions.getInt("pageSize");
        } catch (Exception ex) {
        }

        // don't continue if there is no results
        if (results == null)
            return;

        final ArrayList<BookingDrive> drives = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            drives.add(new BookingDrive(AppUtils.getJSONObjectAt(results, i)));
        }
        for (CarListenerHub.Listener listener : owner.listeners)
            if (mode > 0)
                listener.onResultsLoaded(drives);
            else
                listener.onPageLoaded(drives, searchStatuses, pageSize);
    }

    @Override
    public void onServerError(int errorCode, String error, JSONObject json) {
        // As with user loading, -10010 skips base handling (but hides the progress) while listeners still get onError.
        if (errorCode != -10010)
            super.onServerError(errorCode, error, json);
        else
            hideProgress();
        // This runs after either branch above, so listeners hear of every server error.
        for (CarListenerHub.Listener listener : owner.listeners)
            listener.onError();
    }
}
