/*
 * Reports whether the user's units preference, read from the default shared preferences with a
 * default taken from resources, is the metric value.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import au.com.telvito.App;
import au.com.telvito.R;

/**
 * Helper for reading the preferred measurement units from the shared preferences.
 */
public final class UnitsPreference {
    static public boolean isMetricUnits()
    {
        Context c = App.instance;
        Resources res = c.getResources();

        String preferenceKey = res.getString(R.string.pref_units_key);
        String defaultValue = res.getString(R.string.pref_units_default);
        String sharedPreference = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(preferenceKey, defaultValue);

        // Any stored value other than the metric string gives false, including a default that
        // differs from it.
        return sharedPreference != null && sharedPreference.equals(App.instance.getResources().getString(R.string.pref_units_value_metric));
    }
}
