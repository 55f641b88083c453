/*
 * Robolectric tests of the first-run choice. They check the screen details and a delayed Continue
 * button, the resolution tier stored for the optimized choice and 0 for all, and a narrow screen
 * skipping the choice. Each path sets FIRST_TIME and opens MainActivity.
 */
package com.rensalia.wallpaperexpert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.rensalia.wallpaperexpert.activities.MainActivity;
import com.rensalia.wallpaperexpert.activities.WallpaperTypeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void optimizedStoresTheTierOfTheScreenHeight() {
        // xxhdpi is 3x, so 411 x 891 dp is 1233 x 2673 px.
        WallpaperTypeActivity activity = Robolectric.buildActivity(WallpaperTypeActivity.class).setup().get();
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(activity, R.id.tvDevice));
        assertEquals("1233x2673", text(activity, R.id.tvResolution));
        View continueButton = activity.findViewById(R.id.btnContinue);
        assertEquals(View.INVISIBLE, continueButton.getVisibility());

        // Continue appears only after 2 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();

        // A screen 2673 px high stores 2400: a tier at or below the height, not the height itself.
        assertEquals(2400, preferences.getInt("RESOLUTION", -1));
        assertEquals(true, preferences.getBoolean("FIRST_TIME", false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w480dp-h1100dp-xxhdpi")
    public void optimizedOnATallScreenStores3200AndAllStoresZero() {
        // 480 x 1100 dp at 3x is 1440 x 3300 px, which stores tier 3200.
        WallpaperTypeActivity activity = Robolectric.buildActivity(WallpaperTypeActivity.class).setup().get();
        activity.findViewById(R.id.btnContinue).performClick();
        assertEquals(3200, preferences.getInt("RESOLUTION", -1));

        // A second run of the choice overwrites the stored value.
        WallpaperTypeActivity again = Robolectric.buildActivity(WallpaperTypeActivity.class).setup().get();
        // Choosing all resolutions stores 0.
        again.findViewById(R.id.radioAll).performClick();
        again.findViewById(R.id.btnContinue).performClick();
        assertEquals(0, preferences.getInt("RESOLUTION", -1));
    }

    @Test
    public void aNarrowScreenGoesStraightToTheGrid() {
        // Robolectric's default screen, with no qualifiers, counts as narrow, and the activity
        // finishes during setup.
        WallpaperTypeActivity activity = Robolectric.buildActivity(WallpaperTypeActivity.class).setup().get();
        // No choice is made, yet the same first-run flag is written, together with resolution 0.
        assertEquals(true, activity.isFinishing());
        assertEquals(true, preferences.getBoolean("FIRST_TIME", false));
        assertEquals(0, preferences.getInt("RESOLUTION", -1));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(WallpaperTypeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
