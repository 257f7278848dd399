package responses;

import org.json.JSONObject;

import app.core.Drive;
import app.core.TimeRange;
import app.util.AppUtils;

/**
 * A schedule check or a booking conflict as the server answers it (CheckCarSchedule, and the
 * -10035 answers of createDrive, CreateBooking and UpdateBooking). Keys: "status" (0 free, 1 in
 * conflict), "conflictCount", the flags (1 or 0) "canRetry", "reauth", "canOverride",
 * "canContinue", "noShow", the conflicting "drive" and the suggested times "firstSuggestion" and
 * "secondSuggestion" (fromTimestamp/toTimestamp).
 */
public final class ApiResponse {

    public int status;
    public boolean canRetry;
    public boolean reauth;
    public boolean canOverride;
    public boolean canContinue;
    public int conflictCount;
    public boolean noShow;
    public Drive drive;
    public TimeRange firstSuggestion;
    public TimeRange secondSuggestion;

    /**
     * Returns null for a null json. Missing numbers read as 0 and missing flags as false.
     */
    public static ApiResponse parse(JSONObject json) {
        if (json == null) return null;

        ApiResponse response = new ApiResponse();
        response.status = json.optInt("status");
        response.canRetry = AppUtils.optBoolean(json, "canRetry", false);
        response.reauth = AppUtils.optBoolean(json, "reauth", false);
        response.canOverride = AppUtils.optBoolean(json, "canOverride", false);
        response.canContinue = AppUtils.optBoolean(json, "canContinue", false);
        response.conflictCount = json.optInt("conflictCount");
        response.noShow = AppUtils.optBoolean(json, "noShow", false);

        JSONObject drive = AppUtils.optJSONObject(json, "drive");
        response.drive = drive != null ? new Drive(drive) : null;
        JSONObject first = AppUtils.optJSONObject(json, "firstSuggestion");
        response.firstSuggestion = first != null ? new TimeRange(first) : null;
        JSONObject second = AppUtils.optJSONObject(json, "secondSuggestion");
        response.secondSuggestion = second != null ? new TimeRange(second) : null;

        return response;
    }
}
