/*
 * Runs the app's screen flow headlessly under Robolectric and prints it. main hands the launch
 * test to JUnit, which applies the Robolectric runner and the device config. launch starts the
 * local wallpaper server and SplashActivity. It then keeps taking the activity the current one
 * started, builds it with that intent, lets queued work settle, prints its texts and clicks
 * Continue if the screen has one, until a screen starts nothing.
 */
package com.rensalia.wallpaperexpert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensalia.wallpaperexpert.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wallpaperserver.WallpaperServer;

/**
 * The start: not a test (surefire's name patterns don't match it), run by `mvn -q test-compile exec:exec@launch`.
 * Starts the wallpaper server stand-in, launches SplashActivity as the launcher would, follows the activities
 * the app starts and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit status is 0 only when launch passed, so a script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        WallpaperServer.start();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Launched " + activity.getClass().getSimpleName());
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each start is followed once and
        // the loop stops when none is pending.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The activity is built with the started intent so its extras reach getIntent(); the
            // intent must name a component class.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            settle(activity);
            describe(activity);
            View continueButton = activity.findViewById(R.id.btnContinue);
            if (continueButton != null) {
                System.out.println("  -> Continue");
                // A click that starts an activity is picked up by the next loop check.
                continueButton.performClick();
            }
        }
    }

    /** Runs the main looper until the grid, if the screen has one, is filled, for at most 10 s. */
    private static void settle(Activity activity) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.recycler_grid);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Advances the main looper clock by 100 ms, running posted and delayed work that falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // With no grid, this stops after about 2.5 s of real time, since end - 7500 is 2500 ms
            // past the start. With a grid, it stops at the first item, or after 10 s if none
            // arrives.
            if (grid == null ? System.currentTimeMillis() > end - 7500 : grid.getAdapter().getItemCount() > 0) {
                break;
            }
            // The real sleep lets background threads, such as network responses, post their
            // results.
            Thread.sleep(20);
        }
    }

    private static void describe(Activity activity) {
        System.out.println("Screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        RecyclerView grid = activity.findViewById(R.id.recycler_grid);
        if (grid != null) {
            TextView category = activity.findViewById(R.id.category_text_view);
            System.out.println("  category: " + category.getText());
            System.out.println("  wallpapers in the grid: " + grid.getAdapter().getItemCount());
        }
        printTexts(activity.getWindow().getDecorView());
        // getLatestDialog is process-wide, so a dialog is printed only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The latest toast is not cleared here, so one toast can print again on later screens.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
