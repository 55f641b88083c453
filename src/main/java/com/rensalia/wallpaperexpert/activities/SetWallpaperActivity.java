/*
 * Shows the image at the static imageUri in a crop view and applies the cropped result as the
 * device wallpaper. The floating button opens a bottom sheet with three targets. Each choice
 * starts a SetWall task, which takes the crop on the UI thread, passes it to WallpaperManager on a
 * background thread and reports back with a "1" or "0" string. The progress dialog is shared
 * between the activity and the task: the task shows it before it starts and hides it when done,
 * and onDestroy hides it if the activity goes away first.
 */
package com.rensalia.wallpaperexpert.activities;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rensalia.wallpaperexpert.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Objects;

public class SetWallpaperActivity extends AppCompatActivity {

    FloatingActionButton button;
    CropImageView imageView;
    ProgressDialog progressDialog;
    Bitmap croppedBitmap;
    BottomSheetDialog bottomSheetDialog;

    /**
     * Read only once, in onCreate, so it must hold the image before this activity starts; changing
     * it later does not reload the crop view.
     */
    public static Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setwallpaper);
        // setStatusBarColor and setNavigationBarColor exist only from API 21, so older devices
        // keep the default window bars.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.background_color));
        }
        // Created once and reused by every SetWall run, which shows and hides it.
        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setMessage(getString(R.string.wallpaper_set_progress));
        findViewById(R.id.iv_back_crop).setOnClickListener(v -> {
            finish();
        });
        imageView = findViewById(R.id.iv_crop);
        button = findViewById(R.id.button_setwallpaper);

        // The image loads off the UI thread; the cropped bitmap is taken only later, when a target
        // is picked.
        imageView.setImageUriAsync(imageUri);
        imageView.setAutoZoomEnabled(true);

        button.setOnClickListener(v -> {
            showBottomSheetDialog();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new sheet on every call and stores it in bottomSheetDialog, so onPostExecute
     * dismisses the most recent one after a successful set.
     */
    public void showBottomSheetDialog() {
        View view = getLayoutInflater().inflate(R.layout.layout_set_wall_op, null);
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(view);
        Window bottomSheetWindow = bottomSheetDialog.getWindow();
        Objects.requireNonNull(bottomSheetWindow);
        // The Material sheet container has its own background, and clearing it leaves only the
        // inflated layout's background visible.
        View bottomSheet = bottomSheetWindow.findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundResource(android.R.color.transparent);
        bottomSheetDialog.show();
        // The rows are looked up through the dialog because the inflated view is attached to it.
        LinearLayout setHome = bottomSheetDialog.findViewById(R.id.tv_set_home);
        LinearLayout setLock = bottomSheetDialog.findViewById(R.id.tv_set_lock);
        LinearLayout setAll = bottomSheetDialog.findViewById(R.id.tv_set_all);

        // Each tap starts a new task, and the string decides the target in doInBackground.
        setHome.setOnClickListener(v -> new SetWall().execute("home"));
        setLock.setOnClickListener(v -> new SetWall().execute("lock"));
        setAll.setOnClickListener(v -> new SetWall().execute("all"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Takes the target name as its first parameter and returns "1" on success or "0" on any
     * exception.
     */
    private class SetWall extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // Cropping reads the view, so it runs here on the UI thread before doInBackground uses
            // croppedBitmap.
            croppedBitmap = imageView.getCroppedImage();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            try {
                wallpaperManager.setWallpaperOffsetSteps(0, 0);
                // The setBitmap overload that takes a target flag exists only from API 24, so on
                // older devices every choice falls back to the plain call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    switch (strings[0]) {
                        case "home":
                            // A null crop hint uses the whole bitmap, true allows backup, and
                            // FLAG_SYSTEM changes only the home screen.
                            wallpaperManager.setBitmap(croppedBitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            break;
                        case "lock":
                            wallpaperManager.setBitmap(croppedBitmap, null, true, WallpaperManager.FLAG_LOCK);
                            break;
                        case "all":
                            // The plain overload sets the home and lock screens together. A string
                            // that matches no case sets nothing and still returns "1".
                            wallpaperManager.setBitmap(croppedBitmap);
                            break;
                    }
                } else {
                    wallpaperManager.setBitmap(croppedBitmap);
                }
                return "1";
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // On failure the sheet stays open, so another target can be tried.
            if (s.equals("1")) {
                Toast.makeText(SetWallpaperActivity.this, getString(R.string.wallpaper_set), Toast.LENGTH_SHORT).show();
                bottomSheetDialog.dismiss();
                finish();
            } else {
                Toast.makeText(SetWallpaperActivity.this, getString(R.string.err_set_wall), Toast.LENGTH_SHORT).show();
            }

            // The null and showing checks make this a no-op if onDestroy has already dismissed the
            // dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onPostExecute(s);
        }
    }
}
