/*
 * Checks the feed's drive list response and resets the drive tracker when no drive is current.
 * When the array is empty, or the first parsed drive has status 2 or 3, the tracker session is
 * cleared and the feed recomputes whether its start-drive control is visible.
 */
package app.callbacks;

import au.com.telvito.presentation.activities.ActivityFeed;

import app.core.DriveInfo;
import app.core.DriveTracker;
import app.network.ApiRequest;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clear the tracker session when there is no drive or the latest one has status 2 or 3
 */
public final class FeedLoadCallback extends ApiRequest.ApiCallback2 {

    public final ActivityFeed feed;

    @Override
    public final void onSuccess(JSONObject json) {

        JSONArray results = AppUtils.optJSONArray(json, "results");
        if (results == null)
            return;

        // An empty array clears the session here and processing continues; the first-drive status
        // check below runs only if fromJsonArray still yields at least one drive.
        if (results.length() == 0) {
            DriveTracker.clearSession();
            ActivityFeed feed = this.feed;
            ActivityFeed instance = ActivityFeed.instance;
            feed.updateStartDriveVisibility();
        }

        ArrayList<DriveInfo> driveList = DriveInfo.fromJsonArray(results);
        if (driveList.size() == 0) {
            return;
        }
        int status = driveList.get(0).driveStatus;
        if (status == 2 ||
                status == 3) {
            DriveTracker.clearSession();
            ActivityFeed feed = this.feed;
            ActivityFeed instance = ActivityFeed.instance;
            feed.updateStartDriveVisibility();
        }
    }

    public FeedLoadCallback(ActivityFeed feed) {
        this.feed = feed;
    }
}
