package com.rensalia.wallpaperexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.rensalia.wallpaperexpert.activities.MainActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import wallpaperserver.WallpaperServer;

/** What the job tests share: the server stand-in, waiting for the app's threads, following started activities. */
final class TestSupport {

    private TestSupport() {
    }

    static void startServer() {
        try {
            WallpaperServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The activity that {@code from} started last, which must be {@code expected}, created and resumed. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** MainActivity, resumed, once its grid holds previews. */
    static MainActivity mainWithGrid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the grid", () -> grid(main).getAdapter().getItemCount() > 0);
        return main;
    }

    static RecyclerView grid(Activity main) {
        return main.findViewById(R.id.recycler_grid);
    }
}
