/*
 * Reads from/to timestamps from an optional JSON object and parses both into Dates.
 */
package app.core;

import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONObject;

import static app.util.AppUtils.formatDate;
import static app.util.AppUtils.optString;
import static app.util.AppUtils.parseDateTime;

public final class TimeRange {
    public Date startTime;
    public Date endTime;

    public TimeRange(@Nullable JSONObject obj) {
        String tf = optString(obj, "fromTimestamp");
        String tt = optString(obj, "toTimestamp");
        startTime = parseDateTime(tf);
        endTime = parseDateTime(tt);
    }

    /**
     * The start is rendered as weekday, day, full month name and year, then a 12-hour time, joined
     * by " at ".
     */
    @Override
    public final String toString() {
        // Only startTime is formatted, and endTime never appears.
        return String.format("%s at %s", new Object[]{formatDate(startTime, "EE d MMMM yyyy"), formatDate(startTime, "h:mma")});
    }
}
