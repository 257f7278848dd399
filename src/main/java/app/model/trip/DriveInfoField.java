/*
 * Parses saved drive-field values. Each array entry gives a field id plus "value" and "value2"
 * strings, and each string is itself JSON text that parseValue decodes into a FieldValue. Entries
 * for which getJSONObjectAt gives null are skipped, and the list keeps the array order.
 * SortComparator's default mode orders these fields by the fieldOrder of value, falling back to
 * value2.
 */
package app.model.trip;

import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriveInfoField {

    public long id;
    /**
     * Either value may be null, when its string is missing, empty or not valid JSON.
     */
    public FieldValue value;
    public FieldValue value2;

    public static ArrayList parseAll(JSONArray array) {
        ArrayList list = new ArrayList();

        if (array == null) {
            return list;
        } else {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) AppUtils.getJSONObjectAt(array, i);
                DriveInfoField f;

                if (obj == null) {
                    f = null;
                } else {
                    f = new DriveInfoField();
                    f.id = AppUtils.optLong(obj, "idAdditionalDriveInfoField");
                    // The "value" string holds nested JSON, so it is parsed a second time rather
                    // than stored as text.
                    f.value = parseValue(AppUtils.optString(obj, "value"));
                    f.value2 = parseValue(AppUtils.optString(obj, "value2"));
                }

                if (f != null) {
                    list.add(f);
                }
            }

            return list;

        }
    }

    public static FieldValue parseValue(String s) {
        // Null or empty input returns null without parsing; malformed JSON prints the stack trace
        // and also returns null.
        if (s != null && !s.isEmpty()) {
            try {

                FieldValue created = new FieldValue();
                JSONObject json = new JSONObject(s);
                FieldValue r = created;

                r.rawValue = AppUtils.optString(json, "rawValue");
                r.fieldTitle = AppUtils.optString(json, "fieldTitle");
                r.humanReadableValue = AppUtils.optString(json, "humanReadableValue");

                int order;

                try {
                    // Missing or non-integer fieldOrder and fieldCategory both become -1.
                    order = json.getInt("fieldOrder");
                } catch (Exception e) {
                    order = -1;
                }

                r.fieldOrder = order;

                int category;

                try {
                    category = json.getInt("fieldCategory");
                } catch (Exception e) {
                    category = -1;
                }

                r.fieldCategory = category;
                return r;

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static final class FieldValue {
        public String rawValue;
        public String fieldTitle;
        public String humanReadableValue;
        public int fieldOrder;
        public int fieldCategory;
    }
}
