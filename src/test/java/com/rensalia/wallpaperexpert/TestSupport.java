package com.rensalia.wallpaperexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rensalia.wallpaperexpert.activities.MainActivity;
import com.rensalia.wallpaperexpert.activities.SettingActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import wallpaperserver.WallpaperServer;

/** What the tests share: the server stand-in, waiting for the app's threads, following started activities. */
final class TestSupport {

    private TestSupport() {
    }

    static void startServer() {
        try {
            // Wrapped unchecked so that every setUp can call this without declaring IOException.
            WallpaperServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Mounts external storage as a device has it: Robolectric's root otherwise lies beside the public folders,
     * not above them. FileProvider keeps its roots in a static cache, which would still hold another test's.
     */
    static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock because the app's background threads run in real time,
        // not on the looper's clock.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            // Advances the paused looper's clock by 10 ms and runs what has fallen due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Gives background threads real time to post their results to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The activity that {@code from} started last, which must be {@code expected}, created and resumed. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Taking the intent removes it, so each started activity can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Robolectric records the start without running it, so the activity is built here from
        // that intent.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** MainActivity, resumed, once its grid holds previews. */
    static MainActivity mainWithGrid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the grid", () -> grid(main).getAdapter().getItemCount() > 0);
        return main;
    }

    /** Picks an item of the activity's toolbar menu, as a tap on it does. */
    static void clickMenu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // clickMenuItem by itself would not check that the toolbar shows the item.
        assertNotNull(toolbar.getMenu().findItem(itemId));
        shadowOf(activity).clickMenuItem(itemId);
    }

    /** Taps a preference of SettingActivity's list, as the list itself hands the tap on. */
    static void clickPreference(SettingActivity settings, String key) {
        // The fragment's view and adapter appear only after the looper has run, so wait for both.
        waitUntil("the preference list", () -> settingsList(settings) != null && settingsList(settings).getAdapter() != null);
        ListView list = settingsList(settings);
        // Positions count category rows too, so the click goes by adapter position, not by
        // preference index.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The list hands the tap to the preference just as a real tap would; the view may
                // be null.
                list.performItemClick(null, position, position);
                return;
            }
        }
        fail("no preference " + key);
    }

    static SettingActivity.SettingFragment settingsFragment(SettingActivity settings) {
        // Null until the fragment has been added under its tag.
        return (SettingActivity.SettingFragment) settings.getFragmentManager().findFragmentByTag(SettingActivity.FRAGMENT_TAG_SETTING);
    }

    private static ListView settingsList(SettingActivity settings) {
        SettingActivity.SettingFragment fragment = settingsFragment(settings);
        // Null until the fragment exists and has built its view.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(android.R.id.list);
    }

    static RecyclerView grid(Activity main) {
        return main.findViewById(R.id.recycler_grid);
    }
}
