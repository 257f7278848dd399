package responses;

import org.json.JSONObject;

import app.core.Drive;
import app.util.AppUtils;

/**
 * A saved booking's answer: data holds the car's next booking ("nextBooking") as a Drive, or null
 * when there is none.
 */
public final class ApiResult {

    public Object data;

    public ApiResult(JSONObject response) {
        JSONObject nextBooking = AppUtils.optJSONObject(response, "nextBooking");
        data = nextBooking != null ? new Drive(nextBooking) : null;
    }
}
