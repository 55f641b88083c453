/*
 * Robolectric tests of the auto changer. They cover the settings entries that open the live
 * wallpaper picker and its settings, the storage request that comes first, the absence of both
 * entries without live wallpaper support, and the engine cycling through album files on its timer.
 */
package com.rensalia.wallpaperexpert;

import static com.rensalia.wallpaperexpert.TestSupport.clickPreference;
import static com.rensalia.wallpaperexpert.TestSupport.settingsFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.rensalia.wallpaperexpert.activities.MyLWPSettingsActivity;
import com.rensalia.wallpaperexpert.activities.SettingActivity;
import com.rensalia.wallpaperexpert.service.AnotherLWPService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoChangerTest {

    @Before
    public void setUp() {
        // Every test starts with external storage mounted; the engine test writes into its
        // Pictures directory.
        TestSupport.mountExternalStorage();
    }

    private static SettingActivity settings(boolean liveWallpaper) {
        // The feature must be set before setup() builds the activity, since the settings screen
        // decides from it whether the entries exist.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, liveWallpaper);
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void autoChangerOpensTheLiveWallpaperPickerAndItsSettings() {
        // Granted up front so the click goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity settings = settings(true);
        clickPreference(settings, "Pref.Key.AutoChanger");
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The picker is preselected on this app's wallpaper service.
        assertEquals(new ComponentName(settings, AnotherLWPService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        clickPreference(settings, "Pref.Key.AutoChangerSetting");
        assertEquals(MyLWPSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Only checks that the settings activity can be created.
        Robolectric.buildActivity(MyLWPSettingsActivity.class).setup();
    }

    @Test
    public void autoChangerFirstAsksForStorage() {
        SettingActivity settings = settings(true);
        clickPreference(settings, "Pref.Key.AutoChanger");
        // Without the permission, the click only requests it, with request code 1000.
        assertEquals(1000, shadowOf(settings).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; the null that follows
        // shows no picker was opened.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(settings).getNextStartedActivity().getAction());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void withoutLiveWallpapersTheAutoChangerIsNotOffered() {
        SettingActivity settings = settings(false);
        // Runs pending main-thread work so that any removal of the entries has already happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settingsFragment(settings).findPreference("Pref.Key.AutoChanger"));
        assertNull(settingsFragment(settings).findPreference("Pref.Key.AutoChangerSetting"));
    }

    @Test
    public void engineDrawsTheDownloadedWallpapersInTurn() throws Exception {
        // The engine must read this same album directory for the draws to be recorded.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WallpaperExpert");
        album.mkdirs();
        // The files hold PNG data under .jpg names, which BitmapFactory decodes by content. Their
        // widths, 30 and 40, tell which file was drawn, and the name sort puts w01 first.
        ImageIO.write(new BufferedImage(30, 60, BufferedImage.TYPE_INT_RGB), "png", new File(album, "orsrcw01.jpg"));
        ImageIO.write(new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB), "png", new File(album, "orsrcw02.jpg"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(MyLWPSettingsActivity.KEY_INTERVAL, "10").apply();

        List<Integer> drawnWidths = new ArrayList<>();
        // Records the width of each bitmap instead of drawing it; the widths are taken before the
        // matrix scales them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawnWidths.add(bitmap.getWidth());
            }
        };
        // lockCanvas returns the recording canvas; every other method returns null, which also
        // serves void methods such as unlockCanvasAndPost.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);

        // The engine is created outside the framework, so no visibility callback arrives; visible
        // is already true.
        WallpaperService.Engine engine = Robolectric.setupService(AnotherLWPService.class).onCreateEngine();
        // First draw: index 0, the 30 px file.
        engine.onSurfaceChanged(holder, 0, 100, 200);
        assertEquals(List.of(30), drawnWidths);
        // Ten seconds is the interval set above, so showNext runs once: index 1, the 40 px file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(30, 40), drawnWidths);
    }
}
