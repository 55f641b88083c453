/*
 * Builds its preference screen in code with one list preference. It stores the chosen interval in
 * seconds as a string under KEY_INTERVAL, so readers must parse it to a number.
 */
package com.rensalia.wallpaperexpert.activities;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/** The auto changer's settings: how often AnotherLWPService moves to the next wallpaper. */
public class MyLWPSettingsActivity extends PreferenceActivity {

    public static final String KEY_INTERVAL = "Pref.Key.AutoChangerInterval";
    public static final String DEFAULT_INTERVAL = "60";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListPreference interval = new ListPreference(this);
        interval.setKey(KEY_INTERVAL);
        interval.setTitle("Change the wallpaper every");
        // ListPreference fills %s with the current entry's label, such as "5 minutes".
        interval.setSummary("%s");
        interval.setEntries(new String[]{"10 seconds", "1 minute", "5 minutes", "30 minutes", "1 hour"});
        // Values pair with entries by index: "300" is 5 minutes and "3600" is 1 hour.
        interval.setEntryValues(new String[]{"10", DEFAULT_INTERVAL, "300", "1800", "3600"});
        interval.setDefaultValue(DEFAULT_INTERVAL);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.addPreference(interval);
        setPreferenceScreen(screen);
    }
}
