/*
 * Reads and writes app settings in the default SharedPreferences: a notification toggle, a
 * download counter and an SD-card flag. Each write goes through apply(), which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.rensalia.wallpaperexpert.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefHelper {

    public static final String PREF_DOWNLOAD_COUNT = "PREF_DOWNLOAD_COUNT";
    public static final String PREF_SAVE_LOCATION = "PREF_SAVE_LOCATION";
    public static final String PREF_NOTIFICATION_STATE = "PREF_NOTIFICATION_STATE";
    private static final String PREF_SAVED_ON_SD_CARD = "PREF_SAVED_ON_SD_CARD";

    private static PrefHelper INSTANCE;
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;

    private PrefHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns INSTANCE when it is set, otherwise a new helper; either way the reads and writes go
     * to the same default preferences file, so values agree between instances.
     */
    public static PrefHelper getInstance(Context context) {
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            return new PrefHelper(context);
        }
    }

    public boolean isNotificationOn() {
        // Notifications count as on until a state has been stored.
        return preferences.getBoolean(PREF_NOTIFICATION_STATE, true);
    }

    public void setNotificationState(boolean state) {
        preferences.edit().putBoolean(PREF_NOTIFICATION_STATE, state).apply();
    }

    private void setDownloadCount(int value) {
        preferences.edit().putInt(PREF_DOWNLOAD_COUNT, value).apply();
    }

    public int getDownloadCount() {
        return preferences.getInt(PREF_DOWNLOAD_COUNT, 0);
    }

    /**
     * Read-modify-write on the stored value, e.g. a stored 4 becomes 5; with nothing stored yet
     * the default 0 gives 1.
     */
    public void incrementDownloadCount() {
        setDownloadCount(getDownloadCount() + 1);
    }

    public void resetDownloadCount() {
        setDownloadCount(0);
    }

    public boolean savedOnSdCard() {
        // Defaults to false; this class has no setter for this key.
        return preferences.getBoolean(PREF_SAVED_ON_SD_CARD, false);
    }


}
