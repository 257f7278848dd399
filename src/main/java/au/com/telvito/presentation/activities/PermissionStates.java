/*
 * Starts both permission entries, keys 1 and 2, at 0, meaning still pending.
 */
package au.com.telvito.presentation.activities;

import java.util.HashMap;

public final class PermissionStates extends HashMap<Integer, Integer> {
    public PermissionStates() {
        put(1, 0);
        put(2, 0);
    }
}
