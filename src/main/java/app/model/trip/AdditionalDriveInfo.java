/*
 * Turns a JSON array of drive-field definitions into AdditionalDriveInfo objects. parseAll reads
 * the common fields of each entry, then uses the numeric type to build one options object (text,
 * numeric, checkbox or spinner). Each options object gets a drive-type-to-consents map from
 * ConsentOptions.parseConsents. Spinner items are sorted with SortComparator(1) and the whole
 * result with SortComparator(0), both ascending by order. Missing integers become -1, missing
 * booleans false, and entries for which getJSONObjectAt gives null are dropped.
 */
package app.model.trip;

import app.model.options.SelectOption;
import select.SpinnerDetails;

import input.NumericOptions;
import input.TextOptions;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdditionalDriveInfo {

    /**
     * Read from "idAdditionalDriveInfoField", the same key DriveInfoField.parseAll reads, so a
     * saved value can be matched to its definition by this id.
     */
    public long id;
    public String title;
    /**
     * Set to the subclass that matches type; stays null when type is not 0 to 3 or the entry has
     * no "options" object.
     */
    public ConsentOptions options;
    /**
     * 0 is text, 1 numeric, 2 checkbox and 3 spinner, as chosen in parseAll; -1 when the key is
     * missing or not an integer.
     */
    public int type;
    public int category;
    public int driveTypes;
    /**
     * Sort key for SortComparator(0); a missing order becomes -1, so such fields sort ahead of any
     * field with order 0 or more.
     */
    public int order;
    /** The end of a drive asks again for a field required in the app or in the report, or still without a value. */
    public boolean requiredApp;
    public boolean requiredReport;
    public String value;

    /**
     * Null and empty strings both count as having no value.
     */
    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }

    /**
     * Never returns null: a null array gives an empty list.
     */
    public static ArrayList parseAll(JSONArray array) {
        ArrayList list = new ArrayList();

        if (array == null) {
            return list;
        } else {
            int i = 0;
            while (i < array.length()) {
                JSONObject obj = (JSONObject) AppUtils.getJSONObjectAt(array, i);
                AdditionalDriveInfo d;

                if (obj == null) {
                    d = null;
                } else {
                    d = new AdditionalDriveInfo();
                    d.id = AppUtils.optLong(obj, "idAdditionalDriveInfoField");
                    d.title = AppUtils.optString(obj, "title");

                    int category;

                    // getInt throws when the key is absent or not numeric, and -1 then stands for
                    // no value; type, driveTypes and order below follow the same pattern.
                    try {
                        category = obj.getInt("category");
                    } catch (Exception e) {
                        category = -1;
                    }

                    d.category = category;

                    int type;

                    try {
                        type = obj.getInt("type");
                    } catch (Exception e) {
                        type = -1;
                    }

                    d.type = type;

                    int driveTypes;

                    try {
                        driveTypes = obj.getInt("driveTypes");
                    } catch (Exception e) {
                        driveTypes = -1;
                    }

                    d.driveTypes = driveTypes;

                    int order;

                    try {
                        order = obj.getInt("order");
                    } catch (Exception e) {
                        order = -1;
                    }

                    d.order = order;
                    d.requiredApp = AppUtils.optBoolean(obj, "requiredApp", false);
                    d.requiredReport = AppUtils.optBoolean(obj, "requiredReport", false);
                    d.value = AppUtils.optString(obj, "value");

                    JSONObject options = AppUtils.optJSONObject(obj, "options");

                    // type picks the options class; any other type, including -1 for a missing
                    // type, leaves options null.
                    if (d.type == 0) {
                        TextOptions to;

                        if (options == null) {
                            to = null;
                        } else {
                            to = new TextOptions();

                            to.description = AppUtils.optString(options, "description");
                            to.isRequired = AppUtils.optBoolean(options, "isRequired", false);
                            to.noValueError = AppUtils.optString(options, "noValueError");
                            to.invalidValueError = AppUtils.optString(options, "invalidValueError");
                            to.placeholder = AppUtils.optString(options, "placeholder");
                            to.keyboardType = AppUtils.optString(options, "keyboardType");
                            to.validationRegexAndroid = AppUtils.optString(options, "validationRegexAndroid");

                            to.consentsByDriveType = ConsentOptions.parseConsents(AppUtils.optJSONArray(options, "consents"));
                        }

                        d.options = to;

                    } else if (d.type == 1) {
                        NumericOptions no;

                        if (options == null) {
                            no = null;
                        } else {
                            no = new NumericOptions();

                            no.description = AppUtils.optString(options, "description");
                            no.isRequired = AppUtils.optBoolean(options, "isRequired", false);
                            no.noValueError = AppUtils.optString(options, "noValueError");
                            no.invalidValueError = AppUtils.optString(options, "invalidValueError");
                            no.placeholder = AppUtils.optString(options, "placeholder");
                            no.keyboardType = AppUtils.optString(options, "keyboardType");
                            no.validationRegexAndroid = AppUtils.optString(options, "validationRegexAndroid");

                            // min and max stay null rather than 0 when absent or non-numeric, so a
                            // missing bound can be told apart from a zero bound.
                            try {
                                double min = (double) options.getDouble("min");
                                no.min = (double) min;
                            } catch (Exception e) {
                                no.min = null;
                            }

                            try {
                                double max = (double) options.getDouble("max");
                                no.max = (double) max;
                            } catch (Exception e) {
                                no.max = null;
                            }

                            no.consentsByDriveType = ConsentOptions.parseConsents(AppUtils.optJSONArray(options, "consents"));
                        }

                        d.options = no;

                    } else if (d.type == 2) {
                        CheckboxValidator cv;

                        if (options == null) {
                            cv = null;
                        } else {
                            cv = new CheckboxValidator();

                            cv.description = AppUtils.optString(options, "description");
                            cv.isRequired = AppUtils.optBoolean(options, "isRequired", false);
                            cv.isCheckedByDefault = AppUtils.optBoolean(options, "isCheckedByDefault", false);
                            cv.buttonTitle = AppUtils.optString(options, "buttonTitle");
                            cv.invalidValueError = AppUtils.optString(options, "invalidValueError");

                            cv.consentsByDriveType = ConsentOptions.parseConsents(AppUtils.optJSONArray(options, "consents"));
                        }

                        d.options = cv;

                    } else if (d.type == 3) {
                        SpinnerDetails sd;

                        if (options == null) {
                            sd = null;
                        } else {
                            sd = new SpinnerDetails();

                            sd.description = AppUtils.optString(options, "description");
                            sd.isRequired = AppUtils.optBoolean(options, "isRequired", false);
                            sd.noValueError = AppUtils.optString(options, "noValueError");
                            sd.defaultSelectedValue = AppUtils.optString(options, "defaultSelectedValue");

                            // A missing "items" array skips both the loop and the sort below.
                            JSONArray optsArr = AppUtils.optJSONArray(options, "items");

                            // Left empty, not null, when "items" is missing, so sd.options is
                            // always a list once options exist.
                            ArrayList opts = new ArrayList();

                            if (optsArr != null) {
                                for (int j = 0; j < optsArr.length(); j++) {
                                    JSONObject opt = AppUtils.getJSONObjectAt(optsArr, j);
                                    SelectOption o;

                                    if (opt == null) {
                                        o = null;
                                    } else {
                                        o = new SelectOption();
                                        // The display label comes from the "text" key.
                                        o.label = AppUtils.optString(opt, "text");
                                        o.value = AppUtils.optString(opt, "value");

                                        int ord;

                                        // An item without an integer "order" gets -1 and so sorts
                                        // first among the items.
                                        try {
                                            ord = opt.getInt("order");
                                        } catch (Exception e) {
                                            ord = -1;
                                        }

                                        o.order = ord;
                                        o.isDisabled = AppUtils.optBoolean(opt, "isDisabled", false);
                                        o.isHidden = AppUtils.optBoolean(opt, "isHidden", false);
                                    }
                                    // Items for which getJSONObjectAt gives null are skipped
                                    // rather than stored as null.
                                    if (o != null) {
                                        opts.add(o);
                                    }
                                }

                                // Sorts ascending by item order and keeps ties in array order; for
                                // example, items with orders 2, -1, 0 come out as -1, 0, 2.
                                Collections.sort(opts, new SortComparator(1));
                            }

                            sd.options = opts;
                            sd.consentsByDriveType = ConsentOptions.parseConsents(AppUtils.optJSONArray(options, "consents"));
                        }

                        d.options = sd;
                    }
                }

                // A null d means the entry gave no JSON object, so it is left out of the result.
                if (d != null) {
                    list.add(d);
                }

                ++i;
            }

            // The returned list is a copy, ordered by order, with ties in input order.
            ArrayList filtered = new ArrayList(list);
            // For example, fields with orders 3, -1, 1 come out as -1, 1, 3, so a field lacking
            // "order" is listed first.
            Collections.sort(filtered, new SortComparator(0));

            return filtered;

        }
    }


}
