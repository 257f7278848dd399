/*
 * Base type for a field's options, holding a description, a validate method each subclass
 * implements, and a map from drive type to the PatternList built from that drive type's
 * "consentCombinations" array.
 */
package app.model.trip;

import app.util.AppUtils;

import java.util.HashMap;

import app.core.PatternList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConsentOptions {

    public String description;
    public HashMap<Integer, PatternList> consentsByDriveType;


    public abstract ValidationResult validate(Object value);

    /**
     * Never returns null: a null array gives an empty map.
     */
    public static HashMap parseConsents(JSONArray array) {
        HashMap consents = new HashMap();

        if (array == null) {
            return consents;
        } else {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = AppUtils.getJSONObjectAt(array, i);

                int driveType;

                try {
                    driveType = json.getInt("driveType");
                } catch (Exception e) {
                    driveType = -1;
                }

                // Entries without an integer driveType are dropped. A null entry is dropped too,
                // since the resulting exception is caught above. A repeated driveType keeps the
                // last entry, because put replaces the earlier one.
                if (driveType != -1) {
                    PatternList consentPatterns = new PatternList(AppUtils.optJSONArray(json, "consentCombinations"));
                    consents.put(driveType, consentPatterns);
                }
            }

            return consents;
        }
    }

}
