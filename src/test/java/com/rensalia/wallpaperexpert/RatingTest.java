/*
 * Drives the app's star-rating dialog from its two entry points and checks where each choice
 * leads. From MainActivity, an open count seeded in the default SharedPreferences makes the dialog
 * appear once the grid has loaded and the looper clock moves on. In SettingActivity, the rate
 * preference opens the dialog directly. The tests read the outcomes back from the same
 * preferences, from the latest shown dialog or toast, and from the activity's started-intent
 * queue.
 */
package com.rensalia.wallpaperexpert;

import static com.rensalia.wallpaperexpert.TestSupport.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.rensalia.wallpaperexpert.activities.MainActivity;
import com.rensalia.wallpaperexpert.activities.SettingActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /**
     * These are the default preferences the activities use, so the tests can seed OPEN_APP and
     * read back OPEN_APP and NEVER.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        TestSupport.startServer();
        // MainActivity keeps its grid position and category in static fields, so each test sets
        // them back before any activity starts.
        MainActivity.gotoPosition = 0;
        MainActivity.categoryId = -1;
    }

    /** MainActivity's rating dialog, shown 3 s after the seventh open once the server has answered. */
    private Dialog mainRatingDialog() {
        // apply writes the in-memory map at once, so the activity built on the next line already
        // reads 6.
        preferences.edit().putInt("OPEN_APP", 6).apply();
        // the window manager gives a shown window the focus, which Robolectric leaves to the test
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // A filled grid shows that the server has answered, which the dialog waits for.
        TestSupport.waitUntil("the grid", () -> TestSupport.grid(main).getAdapter().getItemCount() > 0);
        // Robolectric's paused looper only runs delayed posts when its clock is advanced, so this
        // fires the 3 s delay without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        return rating;
    }

    @Test
    public void fiveStarsInMainLeadToThePlayStoreDialog() {
        Dialog rating = mainRatingDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        assertEquals("Excellent", ((TextView) rating.findViewById(R.id.tvRating)).getText().toString());
        rating.findViewById(R.id.tvSubmit).performClick();

        Dialog playStore = ShadowDialog.getLatestDialog();
        // Submitting with 5 stars shows a second dialog instead of finishing on the rating one.
        assertNotSame(rating, playStore);
        playStore.findViewById(R.id.tvAlreadyDid).performClick();
        assertEquals(true, preferences.getBoolean("NEVER", false));
    }

    @Test
    public void laterInMainStartsTheCountAgain() {
        Dialog rating = mainRatingDialog();
        rating.findViewById(R.id.tvLater).performClick();
        // The -1 default tells a missing key apart from the 0 that "Later" writes.
        assertEquals(0, preferences.getInt("OPEN_APP", -1));
    }

    @Test
    public void ratingFromSettingsThanksOrOpensTheStore() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().windowFocusChanged(true).get();
        clickPreference(settings, "Pref.Key.Rate");
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.tvSubmit).performClick();
        // With no stars chosen, submit only shows a toast and the dialog stays open for the next
        // step.
        assertEquals("Please select Stars", ShadowToast.getTextOfLatestToast());

        RatingBar stars = rating.findViewById(R.id.ratingBar);
        stars.setRating(3);
        assertEquals("Just okay", ((TextView) rating.findViewById(R.id.tvRating)).getText().toString());
        rating.findViewById(R.id.tvSubmit).performClick();
        Dialog thanks = ShadowDialog.getLatestDialog();
        // Three stars end in a thanks dialog, found by its OK view, and not in the store.
        assertTrue(thanks.findViewById(R.id.tvOK) != null && thanks.isShowing());

        clickPreference(settings, "Pref.Key.Rate");
        Dialog again = ShadowDialog.getLatestDialog();
        ((RatingBar) again.findViewById(R.id.ratingBar)).setRating(5);
        again.findViewById(R.id.tvSubmit).performClick();
        // getNextStartedActivity takes the intent off the queue, so this is the intent that the
        // 5-star submit started.
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=com.rensalia.wallpaperexpert", store.getData().toString());
    }
}
