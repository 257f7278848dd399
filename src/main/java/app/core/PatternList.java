/*
 * Turns a JSON array of integer arrays into rows and tests whether an input array contains every
 * value of at least one row.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public final class PatternList {
    public ArrayList rows = new ArrayList();

    public PatternList(JSONArray jsa) {
        if (jsa == null) {
            return;
        }

        // Elements that are not arrays are logged and skipped, and non-numeric row entries become
        // 0 through optInt.
        for (int i = 0; i < jsa.length(); ++i) {
            try {
                JSONArray rowArray = jsa.getJSONArray(i);
                int[] introw;
                if (rowArray == null) {
                    introw = null;
                } else {
                    int rowLen = rowArray.length();
                    introw = new int[rowLen];
                    for (int j = 0; j < rowLen; ++j) {
                        introw[j] = rowArray.optInt(j);
                    }
                }
                rows.add(introw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty pattern list matches any input, even null. Otherwise a null input, an empty input
     * and empty rows never match.
     */
    public final boolean matchesAnyRow(int[] intarr) {
        if (rows.size() == 0) {
            return true;
        }

        if (intarr == null) {
            return false;
        }

        Iterator itrows = rows.iterator();
        while (itrows.hasNext()) {
            int[] introw = (int[]) itrows.next();
            boolean flag;
            if (introw == null || introw.length < 1 || intarr.length < 1) {
                flag = false;
            } else {
                flag = true;
                int len = introw.length;
                // Each row value must appear somewhere in intarr, ignoring order and repeats. With
                // rows [1,2] and [5], input [2,3,1] matches the first row, while [3] matches
                // neither.
                for (int j = 0; j < len; ++j) {
                    boolean flag2 = false;

                    int iarrlen = intarr.length;
                    for (int k = 0; k < iarrlen; ++k) {
                        if (introw[j] == intarr[k]) {
                            flag2 = true;
                            break;
                        }
                    }
                    flag = flag && flag2;
                }
            }
            if (!flag) {
                continue;
            }
            return true;
        }
        return false;
    }
}
