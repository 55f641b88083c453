/*
 * Runs a live wallpaper that draws the image files of the app's album one at a time, in name
 * order, scaled to cover the surface. The engine's surface callbacks record the holder and the
 * size and then call draw. While the wallpaper is visible, draw paints the current file and posts
 * showNext after the interval stored in preferences; showNext advances index and draws again. Each
 * draw first removes any pending showNext, so at most one is queued.
 */
package com.rensalia.wallpaperexpert.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.activities.MyLWPSettingsActivity;
import com.rensalia.wallpaperexpert.util.StorageHelper;

import java.io.File;
import java.util.Arrays;

/** The auto changer: a live wallpaper that shows the downloaded wallpapers one after another. */
public class AnotherLWPService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Each engine keeps its own index, size and timer.
        return new SlideshowEngine();
    }

    class SlideshowEngine extends Engine {
        /**
         * Bound to the main looper, so showNext runs on the main thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private SurfaceHolder holder;
        private int width;
        private int height;
        private int index = 0;
        /**
         * Starts true so the first draw schedules the next change even before any visibility
         * callback arrives.
         */
        private boolean visible = true;
        private final Runnable showNext = () -> {
            index++;
            draw();
        };

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.holder = holder;
            this.width = width;
            this.height = height;
            // Size is stored before drawing because fill scales to it.
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                draw();
            } else {
                // While hidden the slideshow pauses; becoming visible again draws at once and
                // restarts the timer.
                handler.removeCallbacks(showNext);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // With no holder, draw returns before locking or rescheduling, so no timer survives
            // the surface.
            this.holder = null;
            handler.removeCallbacks(showNext);
        }

        private void draw() {
            handler.removeCallbacks(showNext);
            if (holder == null) {
                return;
            }
            // lockCanvas can return null; then nothing is drawn, but the timer below is still set.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(getResources().getColor(R.color.background_color));
                    // The list is read on each draw, so newly downloaded files join in. listFiles
                    // gives null for a missing directory, and the isFile filter leaves out
                    // subdirectories.
                    File[] pictures = StorageHelper.getAlbum(AnotherLWPService.this,
                            getString(R.string.directory_name)).listFiles(File::isFile);
                    if (pictures != null && pictures.length > 0) {
                        // Sorting by path gives a stable order for index: with two files, index 3
                        // shows the second one (3 % 2 = 1).
                        Arrays.sort(pictures);
                        Bitmap bitmap = BitmapFactory.decodeFile(pictures[index % pictures.length].getAbsolutePath());
                        // A file that can't be decoded leaves only the background colour.
                        if (bitmap != null) {
                            canvas.drawBitmap(bitmap, fill(bitmap), null);
                        }
                    }
                } finally {
                    // Posting in finally releases the canvas even if decoding throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            if (visible) {
                String seconds = PreferenceManager.getDefaultSharedPreferences(AnotherLWPService.this)
                        .getString(MyLWPSettingsActivity.KEY_INTERVAL, MyLWPSettingsActivity.DEFAULT_INTERVAL);
                // The interval is stored in seconds as a string: "10" gives 10000 ms. A value that
                // isn't a whole number makes parseLong throw.
                handler.postDelayed(showNext, Long.parseLong(seconds) * 1000);
            }
        }

        /** Scales the bitmap to cover the whole surface, centred. */
        private Matrix fill(Bitmap bitmap) {
            // The larger ratio wins so both sides are covered. A 40 x 40 bitmap on a 100 x 200
            // surface gets max(2.5, 5) = 5 and becomes 200 x 200. It is then shifted by -50 px
            // horizontally, which crops 50 px on each side.
            float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
            return matrix;
        }
    }
}
