/*
 * Checks SettingActivity's preferences end to end: resolution, version, sharing, storage location,
 * feedback, notifications and cache clearing. Taps go through TestSupport.clickPreference, and
 * results are read from SharedPreferences, the latest dialog or toast, the started-intent queue
 * and the cache folder. The resolution test keeps MainActivity's controller, so it can pause and
 * resume the activity around its visit to settings. There the grid reloads from the server with
 * the newly saved height.
 */
package com.rensalia.wallpaperexpert;

import static com.rensalia.wallpaperexpert.TestSupport.clickMenu;
import static com.rensalia.wallpaperexpert.TestSupport.clickPreference;
import static com.rensalia.wallpaperexpert.TestSupport.follow;
import static com.rensalia.wallpaperexpert.TestSupport.grid;
import static com.rensalia.wallpaperexpert.TestSupport.settingsFragment;
import static com.rensalia.wallpaperexpert.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.rensalia.wallpaperexpert.activities.MainActivity;
import com.rensalia.wallpaperexpert.activities.SettingActivity;
import com.rensalia.wallpaperexpert.util.StorageHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        // The storage toast and the download folder depend on external storage being mounted.
        TestSupport.mountExternalStorage();
        MainActivity.gotoPosition = 0;
        MainActivity.categoryId = -1;
        // The static flag is cleared so that a resume reloads only after a resolution is saved in
        // this test.
        MainActivity.refreshResolution = false;
    }

    @Test
    public void resolutionChosenInSettingsReloadsTheGrid() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Before any resolution is chosen, the grid holds 24 wallpapers.
        waitUntil("the grid", () -> grid(main).getAdapter().getItemCount() == 24);
        clickMenu(main, R.id.settings);
        SettingActivity settings = follow(main, SettingActivity.class);
        // Main is paused as it would be under the settings screen, so the resume below runs its
        // refresh path.
        controller.pause();

        // Running the looper lets the fragment finish filling in the preference summaries.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5.0.17", settingsFragment(settings).findPreference("Pref.Key.Version").getSummary());
        clickPreference(settings, "Pref.Key.Resolution");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioQHD).performClick();
        dialog.findViewById(R.id.tvSave).performClick();
        // QHD followed by Save stores a height of 2400 px under RESOLUTION.
        assertEquals(2400, PreferenceManager.getDefaultSharedPreferences(settings).getInt("RESOLUTION", 0));

        controller.resume();
        // the catalogue holds 20 wallpapers at least 2400 px high
        waitUntil("the grid at 2400 px", () -> grid(main).getAdapter().getItemCount() == 20);
    }

    @Test
    public void settingsShareStorageFeedbackAndNotifications() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        clickPreference(settings, "Pref.Key.Recommend");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // "Recommend" wraps an ACTION_SEND share in a chooser instead of starting it directly.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        clickPreference(settings, "Pref.Key.Storage");
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WallpaperExpert");
        assertEquals("Downloaded wallpapers are saved to " + album.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        clickPreference(settings, "Pref.Key.Feedback");
        assertTrue(shadowOf(settings).getNextStartedActivity().getData().toString().startsWith("mailto:"));

        clickPreference(settings, "Pref.Key.Notification");
        // Notifications start on, so the first tap turns them off and the second turns them back
        // on.
        assertEquals(false, AppController.getPrefHelper(settings).isNotificationOn());
        assertEquals(settings.getString(R.string.message_notification_off), ShadowToast.getTextOfLatestToast());
        clickPreference(settings, "Pref.Key.Notification");
        assertEquals(true, AppController.getPrefHelper(settings).isNotificationOn());
        assertEquals(settings.getString(R.string.message_notification_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheFreesTheCachesOrSaysThereIsNothing() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Files.write(new File(settings.getCacheDir(), "thumbnail").toPath(), new byte[1500]);
        // 1500 + 1000 = 2500 bytes across the two files, which the toast reports as "2.5 kB",
        // counting 1000 bytes to the kB.
        Files.write(StorageHelper.getCacheImage(settings, "w01.jpg").toPath(), new byte[1000]);
        clickPreference(settings, "Pref.Key.Cache");
        assertEquals(settings.getString(R.string.message_cache_clear, "2.5 kB"), ShadowToast.getTextOfLatestToast());
        // Clearing leaves no entries at all in the cache directory.
        assertEquals(0, settings.getCacheDir().list().length);

        // A second clear finds nothing to free and reports that instead of a size.
        clickPreference(settings, "Pref.Key.Cache");
        assertEquals(settings.getString(R.string.message_cache_not_available), ShadowToast.getTextOfLatestToast());
    }
}
