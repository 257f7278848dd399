/*
 * Parses form option definitions from JSON, one FormOption per object. Missing fields get
 * defaults: a text view mode, -1 for id and type, and false for the flags.
 */
package app.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.util.AppUtils.optBoolean;
import static app.util.AppUtils.optString;
import static app.util.AppUtils.optStringOr;

public final class FormOption {
    public int id;
    public String viewMode;
    public int type;
    public String title;
    public String checkboxTitle;
    public boolean checkedByDefault;
    public boolean required;
    
    public FormOption(JSONObject obj) {
        viewMode = optStringOr(obj, "viewMode", "text");

        int k;
        try {
            k = obj.getInt("type");
        }
        catch (Exception e) {
            k = -1;
        }

        type = k;
        // JSONObject.optInt returns -1 when id is missing or cannot be read as a number.
        id = obj.optInt("id", -1);
        title = optString(obj, "title");
        checkboxTitle = optString(obj, "checkboxTitle");
        checkedByDefault = optBoolean(obj, "isCheckedByDefault", false);
        required = optBoolean(obj, "isRequired", false);
    }

    public static ArrayList parseOptions(JSONArray optsa) {
        ArrayList<FormOption> result = new ArrayList<>();
        if (optsa == null) {
            return result;
        }
        // An element that is not a JSON object throws JSONException, which is logged and the
        // element skipped, so the result can be shorter than the array.
        for (int i = 0; i < optsa.length(); ++i) {
            try {
                FormOption o = new FormOption(optsa.getJSONObject(i));
                result.add(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
