/*
 * Application subclass that initializes Realm in onCreate, before any activity runs, and exposes
 * the shared PrefHelper through getPrefHelper.
 */
package com.rensalia.wallpaperexpert;

import android.app.Application;
import android.content.Context;

import com.rensalia.wallpaperexpert.util.PrefHelper;

import io.realm.Realm;

public class AppController extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }

    public static PrefHelper getPrefHelper(Context context) {
        return PrefHelper.getInstance(context);
    }
}
