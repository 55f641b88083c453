/*
 * Robolectric tests of PictureActivity against the local server. They cover the detail pager
 * opened from the grid, button toggling and closing, and downloading the original to the public
 * Pictures album, including its permission flow and a refused download. They also cover setting
 * the wallpaper through the crop screen or another app, sharing the cached copy, and the info
 * dialog with its category link and failure warnings. open builds the activity directly on a
 * one-wallpaper list when the grid is not needed.
 */
package com.rensalia.wallpaperexpert;

import static com.rensalia.wallpaperexpert.TestSupport.follow;
import static com.rensalia.wallpaperexpert.TestSupport.grid;
import static com.rensalia.wallpaperexpert.TestSupport.mainWithGrid;
import static com.rensalia.wallpaperexpert.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rensalia.wallpaperexpert.activities.MainActivity;
import com.rensalia.wallpaperexpert.activities.PictureActivity;
import com.rensalia.wallpaperexpert.activities.SetWallpaperActivity;
import com.rensalia.wallpaperexpert.adapter.DetailPagerAdapter;
import com.rensalia.wallpaperexpert.model.VolleySingleton;
import com.rensalia.wallpaperexpert.model.entities.Preview;
import com.rensalia.wallpaperexpert.util.StorageHelper;
import com.rensalia.wallpaperexpert.util.Utils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wallpaperserver.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    // the third of Recent, newest first: wallpaper 28, in Mountains, 1440 x 2560
    private static final int POSITION = 2;
    /**
     * The server keeps this file under both its pic_v and orsrc folders; the album copy gets the
     * orsrc prefix.
     */
    private static final String FILE = "w28.jpg";

    @Before
    public void setUp() {
        TestSupport.startServer();
        // MainActivity's static fields survive between tests, so each one is reset before the grid
        // is built.
        MainActivity.gotoPosition = 0;
        MainActivity.categoryId = -1;
        MainActivity.fromInfo = false;
        // Downloads go to external storage, which must be mounted.
        TestSupport.mountExternalStorage();
    }

    private static PictureActivity openFromGrid() {
        MainActivity main = mainWithGrid();
        // The cell exists only after layout, hence the wait.
        waitUntil("the grid's items", () -> grid(main).findViewHolderForAdapterPosition(POSITION) != null);
        grid(main).findViewHolderForAdapterPosition(POSITION).itemView.performClick();
        // The tap hands the page's previews and the tapped position to PictureActivity.
        return follow(main, PictureActivity.class);
    }

    /** PictureActivity on a list of one wallpaper, as the grid hands it on. */
    private static PictureActivity open(int id, String file) {
        // Any id and file can be given, including ones the server lacks, which the failure tests
        // rely on.
        String json = "[{\"id\":" + id + ",\"url\":\"" + VolleySingleton.PAGES_URL + "/pic_v/" + file + "\",\"tags\":\"x\"}]";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class)
                .putExtra(PictureActivity.PREVIEWS, json).putExtra(PictureActivity.CURRENT_POSITION, 0);
        return Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
    }

    private static void grantStorage() {
        // With the permission granted, a download starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File original() {
        // Where a downloaded original lands: Pictures/WallpaperExpert/orsrcw28.jpg.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WallpaperExpert/orsrc" + FILE);
    }

    @Test
    public void detailShowsTheTappedPictureAndTogglesItsButtons() {
        PictureActivity picture = openFromGrid();
        ViewPager pager = picture.findViewById(R.id.view_pager);
        assertEquals(POSITION, pager.getCurrentItem());
        // The whole page of 24 is handed on, not just the tapped preview.
        assertEquals(24, pager.getAdapter().getCount());
        Preview current = (Preview) ((DetailPagerAdapter) pager.getAdapter()).getItem(POSITION);
        assertEquals(VolleySingleton.PAGES_URL + "/pic_v/" + FILE, current.getUrl());
        // The tags shown belong to the pager's current page.
        assertEquals("mountains,snow,peak", ((TextView) picture.findViewById(R.id.tvTags)).getText().toString());

        View image = pager.getChildAt(0).findViewById(R.id.image_view);
        // A long press hides the buttons, and a tap shows them again.
        image.performLongClick();
        assertEquals(View.INVISIBLE, picture.findViewById(R.id.download_button).getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, picture.findViewById(R.id.download_button).getVisibility());

        picture.findViewById(R.id.close_button).performClick();
        // Closing records the position so the grid can scroll back to it.
        assertEquals(POSITION, MainActivity.gotoPosition);
        assertTrue(picture.isFinishing());
    }

    @Test
    public void downloadSavesTheOriginalOnceAndOffersToOpenIt() {
        grantStorage();
        PictureActivity picture = openFromGrid();
        // Permission was granted up front, so the click downloads at once.
        picture.findViewById(R.id.download_button).performClick();
        View snackbar = waitForSnackbar(picture);
        assertEquals(picture.getString(R.string.downloaded), ((TextView) snackbar.findViewById(R.id.snackbar_text)).getText().toString());
        // The original is saved under its orsrc name in the album.
        assertTrue(original().length() > 0);

        snackbar.findViewById(R.id.snackbar_action).performClick();
        // The snackbar's action opens the file in a viewer.
        Intent open = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The data is a content URI through the app's FileProvider downloads path, not a file URI.
        assertEquals("content://com.rensalia.wallpaperexpert.fileprovider/downloads/orsrc" + FILE, open.getData().toString());

        // a second download is not fetched again: the server is gone and yet it succeeds
        WallpaperServer.stop();
        ShadowToast.reset();
        picture.findViewById(R.id.download_button).performClick();
        waitForSnackbar(picture);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksForTheStoragePermissionWithItsExplanation() {
        PictureActivity picture = openFromGrid();
        picture.findViewById(R.id.download_button).performClick();
        // Without the permission and with no rationale due, the request goes out directly with
        // code 1001.
        assertEquals(1001, shadowOf(picture).getLastRequestedPermission().requestCode);

        // From here on the system asks for an explanation first.
        shadowOf(picture.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        PictureActivity again = open(28, FILE);
        again.findViewById(R.id.download_button).performClick();
        android.app.AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explanation.isShowing());
        // The dialog shows before any request is made.
        assertNull(shadowOf(again).getLastRequestedPermission());
        explanation.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The request is made through the looper after the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1001, shadowOf(again).getLastRequestedPermission().requestCode);

        grantStorage();
        // Robolectric does not deliver a permission result by itself, so the test grants the
        // permission and calls the callback, which carries on with the download.
        again.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitForSnackbar(again);
        assertTrue(original().exists());
    }

    @Test
    public void downloadThatTheServerRefusesIsCanceled() {
        grantStorage();
        // The server has no such file, so the download fails.
        PictureActivity picture = open(28, "missing.jpg");
        picture.findViewById(R.id.download_button).performClick();
        waitUntil("the canceled toast", () -> picture.getString(R.string.download_canceled).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is dismissed on cancel.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setForHomeCropsTheOriginalAndSetsItThroughWallpaperManager() {
        grantStorage();
        PictureActivity picture = openFromGrid();
        picture.findViewById(R.id.set_button).performClick();
        // Home target: the original is downloaded, then the crop screen starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_home).performClick();
        // The start is asynchronous, so the test peeks without consuming until an activity has
        // been started.
        waitUntil("the crop screen", () -> shadowOf(picture).peekNextStartedActivity() != null);

        SetWallpaperActivity set = follow(picture, SetWallpaperActivity.class);
        // SetWallpaperActivity.imageUri is a static field naming the downloaded original.
        assertEquals(Uri.fromFile(original()), SetWallpaperActivity.imageUri);
        CropImageView crop = set.findViewById(R.id.iv_crop);
        // The cropper loads the image asynchronously.
        waitUntil("the picture to crop", () -> crop.getCroppedImage() != null);
        set.findViewById(R.id.button_setwallpaper).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.tv_set_home).performClick();
        waitUntil("the wallpaper", () -> set.getString(R.string.wallpaper_set).equals(ShadowToast.getTextOfLatestToast()));

        Bitmap home = shadowOf(WallpaperManager.getInstance(set)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The stored wallpaper keeps the original's full size, 1440 x 2560.
        assertEquals(1440, home.getWidth());
        assertEquals(2560, home.getHeight());
        // Setting the wallpaper finishes the crop screen.
        assertTrue(set.isFinishing());
    }

    @Test
    public void setForOtherAppsHandsTheOriginalToAChooser() {
        grantStorage();
        PictureActivity picture = openFromGrid();
        picture.findViewById(R.id.set_button).performClick();
        // Other-apps target: the original is downloaded, then handed to a chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_other).performClick();
        waitUntil("the chooser", () -> shadowOf(picture).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an ATTACH_DATA intent for the downloaded file.
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content://com.rensalia.wallpaperexpert.fileprovider/downloads/orsrc" + FILE, attach.getData().toString());
    }

    @Test
    public void shareSendsTheCachedPicture() {
        PictureActivity picture = openFromGrid();
        // The pager's image load writes this cache copy; no storage permission is granted in this
        // test.
        File cached = StorageHelper.getCacheImage(picture, FILE);
        waitUntil("the cached picture", () -> cached.length() > 0);
        picture.findViewById(R.id.share_button).performClick();

        Intent share = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared through the FileProvider's sharing path, from the cache rather than the album.
        assertEquals("content://com.rensalia.wallpaperexpert.fileprovider/sharing/" + FILE, stream.toString());
    }

    @Test
    public void infoShowsSizeAndCategoriesAndOpensTheCategory() throws Exception {
        PictureActivity picture = openFromGrid();
        picture.findViewById(R.id.info_button).performClick();
        // The dialog fills in only after the wallpaper's details are fetched, hence the wait for
        // the ratio view.
        waitUntil("the info dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvRatio) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // The expected size is the server's Content-Length for the original, formatted by the same
        // call.
        long size = new URL(VolleySingleton.PAGES_URL + "/orsrc/" + FILE).openConnection().getContentLengthLong();
        assertEquals(Utils.humanReadableByteCount(size, true), text(info, R.id.tvSize));
        // Height comes first: a 1440 x 2560 wallpaper shows as 2560 x 1440.
        assertEquals("2560 x 1440", text(info, R.id.tvRatio));
        assertEquals("Mountains", text(info, R.id.tvCategory1));
        // There is one category, so the second label is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.tvCategory2).getVisibility());

        info.findViewById(R.id.tvCategory1).performClick();
        MainActivity main = follow(picture, MainActivity.class);
        // Mountains holds 4 previews, as the drawer test also shows.
        waitUntil("Mountains' previews", () -> grid(main).getAdapter().getItemCount() == 4);
        assertEquals("Mountains", ((TextView) main.findViewById(R.id.category_text_view)).getText().toString());
    }

    @Test
    public void infoOfAWallpaperTheServerDoesNotKnowWarns() {
        // Id 999 is not in the server's catalogue, so the detail request fails.
        PictureActivity picture = open(999, FILE);
        picture.findViewById(R.id.info_button).performClick();
        waitUntil("the warning", () -> picture.getString(R.string.bad_connection).equals(ShadowToast.getTextOfLatestToast()));
        // The progress bar is hidden again after the failure.
        assertEquals(View.GONE, picture.findViewById(R.id.llProgressBar).getVisibility());

        // with the server down, the size can't be read: the same warning (a file of its own, as Picasso
        // keeps retrying a failed load across tests)
        WallpaperServer.stop();
        ShadowToast.reset();
        PictureActivity offline = open(28, "offline.jpg");
        offline.findViewById(R.id.info_button).performClick();
        // The failure arrives asynchronously, so the test waits for the bar to go.
        waitUntil("the progress bar to go", () -> offline.findViewById(R.id.llProgressBar).getVisibility() == View.GONE);
        assertEquals(offline.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
    }

    private static View waitForSnackbar(PictureActivity picture) {
        View[] snackbar = new View[1];
        // Polls the decor view. The array holds the found view because a lambda can capture only
        // effectively final locals.
        waitUntil("the snackbar", () -> {
            View text = picture.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            // The text's grandparent is the snackbar view, which also holds the action button used
            // above.
            snackbar[0] = text == null ? null : (View) text.getParent().getParent();
            return text != null;
        });
        assertNotNull(snackbar[0]);
        return snackbar[0];
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
