/*
 * Routes each launch and has no layout of its own. Once "FIRST_TIME" is true in default shared
 * preferences it opens MainActivity, otherwise WallpaperTypeActivity's setup screen, then it
 * finishes so Back does not return here.
 */
package com.rensalia.wallpaperexpert.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The flag defaults to false, so a fresh install goes to setup; WallpaperTypeActivity sets
        // it to true.
        if (preferences.getBoolean("FIRST_TIME", false)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, WallpaperTypeActivity.class));
        }

        finish();
    }
}
