/*
 * Groups one day's activity entries with its date stamp, display date and available-car count. It
 * is built either for the current moment or from a JSON day object whose activities array is
 * parsed entry by entry.
 */
package app.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.util.AppUtils.formatTimestamp;
import static app.util.AppUtils.getJSONObjectAt;
import static app.util.AppUtils.optJSONArray;
import static app.util.AppUtils.optJSONObject;
import static app.util.AppUtils.optString;
import static app.util.AppUtils.parseDateTime;

public final class DayActivities {
    public List<ActivityEntry> activities = new ArrayList<>();
    public List<ActivityEntry> activityView = new ArrayList<>();
    public String dateStamp;
    public String displayDate;
    public Integer availableCars;

    public DayActivities() {
        // Formats now into a timestamp string and parses it back, so dateStamp and displayDate
        // come from the same string.
        Date date = parseDateTime(dateStamp = formatTimestamp(Calendar.getInstance().getTime()));
        displayDate = new SimpleDateFormat("EE, d MMM yy").format(date);
    }

    public DayActivities(JSONObject jsonobj) {
        Date date = parseDateTime(dateStamp = optString(jsonobj, "dateStamp"));
        displayDate = new SimpleDateFormat("EE, d MMM yy").format(date);
        JSONArray mobileactivities = optJSONArray(jsonobj, "activities");
        List<ActivityEntry> list = new ArrayList<>();
        for (int i = 0; i < mobileactivities.length(); i++)
            list.add(new ActivityEntry(getJSONObjectAt(mobileactivities, i)));
        activities = list;

        JSONObject carsobj = optJSONObject(jsonobj, "cars");
        // Any exception while reading cars.available leaves the count at 0.
        int i = 0;
        try {
            i = carsobj.getInt("available");
        }
        catch (Exception e) {
        }
        availableCars = i;

        // activityView is the same list object as activities, so changes made through either
        // reference show in both.
        activityView = activities;
    }
}
