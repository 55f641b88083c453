/*
 * First-run screen that stores a resolution value as "RESOLUTION", marks setup done with
 * "FIRST_TIME" and then opens MainActivity. onCreate reads the real display size through
 * getScreenResolution. Screens narrower than 720 pixels skip the choice, save 0 and leave at once.
 * Wider screens see the logo animation and, after two seconds, the options. The Continue handler
 * turns the checked radio button and the stored height into 0, 2400 or 3200.
 */
package com.rensalia.wallpaperexpert.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rensalia.wallpaperexpert.R;

import java.util.Objects;

public class WallpaperTypeActivity extends AppCompatActivity {

    Button btnContinue;
    LinearLayout linearLayout, textLater;
    RadioGroup radioGroup;
    RadioButton radioOptimize, radioAll;
    TextView tvDevice, tvResolution;
    SharedPreferences preferences;
    /**
     * Screen height in pixels, set by getScreenResolution during onCreate, before Continue can be
     * pressed.
     */
    int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_wallpaper_type);

        tvDevice = findViewById(R.id.tvDevice);
        tvResolution = findViewById(R.id.tvResolution);
        btnContinue = findViewById(R.id.btnContinue);
        textLater = findViewById(R.id.text_later);
        radioGroup = findViewById(R.id.radioGroup);
        radioOptimize = findViewById(R.id.radioOptimize);
        radioAll = findViewById(R.id.radioAll);
        linearLayout = findViewById(R.id.linearLayout);

        tvDevice.setText(String.format("%s %s", Build.MANUFACTURER, Build.MODEL));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Must come after preferences is assigned, because the narrow-screen path writes to it.
        getScreenResolution();

        // The options stay hidden until the delay ends, so Continue cannot be pressed before then.
        linearLayout.setVisibility(View.INVISIBLE);
        textLater.setVisibility(View.INVISIBLE);
        radioGroup.setVisibility(View.INVISIBLE);
        btnContinue.setVisibility(View.INVISIBLE);
        // Handler() binds to the main looper here, so the views change on the UI thread. The
        // runnable still runs if the activity has already finished, as on the narrow-screen path.
        new Handler().postDelayed(() -> {
            linearLayout.setVisibility(View.VISIBLE);
            textLater.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
        }, 2000);

        btnContinue.setOnClickListener(v -> {
            SharedPreferences.Editor editor = preferences.edit();
            int resolution = 0;
            // Optimized: largest resolution tier the screen height supports
            if (radioOptimize.isChecked()) {
                // Examples: a height of 2560 gives 2400, 3840 gives 3200, and 1920 stays 0.
                if (height >= 2400) {
                    if (height < 3200) {
                        resolution = 2400;
                    } else {
                        resolution = 3200;
                    }
                }
            } else if (radioAll.isChecked()) {
                resolution = 0;
            }

            // Both keys are saved in one editor. SplashActivity reads FIRST_TIME on the next
            // launch to skip this screen.
            editor.putBoolean("FIRST_TIME", true);
            editor.putInt("RESOLUTION", resolution);
            editor.apply();

            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    private void getScreenResolution() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Objects.requireNonNull(windowManager);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bar areas, so these are the full display size in the
        // current orientation.
        display.getRealMetrics(metrics);
        int width = metrics.widthPixels;

        // finish() does not stop onCreate, so on this path the rest of this method and of onCreate
        // still runs on the finishing activity.
        if (width < 720) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("FIRST_TIME", true);
            editor.putInt("RESOLUTION", 0);
            editor.apply();

            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            startAnimations();
        }

        // Set on both paths; the Continue handler relies on it.
        height = metrics.heightPixels;
        String resolution = width + "x" + height;
        tvResolution.setText(resolution);
    }

    private void startAnimations() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.translate);
        anim.reset();
        ImageView logo = findViewById(R.id.logo);
        logo.startAnimation(anim);
    }
}
