/*
 * Checks the splash routing. With no FIRST_TIME flag the splash opens the first-run choice; once
 * the flag is true it opens MainActivity and finishes.
 */
package com.rensalia.wallpaperexpert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.rensalia.wallpaperexpert.activities.MainActivity;
import com.rensalia.wallpaperexpert.activities.SplashActivity;
import com.rensalia.wallpaperexpert.activities.WallpaperTypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensTheFirstRunChoiceThenTheGrid() {
        // A fresh install has no FIRST_TIME, so the choice comes first.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(WallpaperTypeActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Written before the second splash is built; the preferences persist within the test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("FIRST_TIME", true).apply();
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        // Finishing keeps the splash off the back stack.
        assertEquals(true, next.isFinishing());
    }
}
