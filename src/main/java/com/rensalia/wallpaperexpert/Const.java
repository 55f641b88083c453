/*
 * Tells whether there is an active network that is connected; when Android reports no active
 * network, the answer is false.
 */
package com.rensalia.wallpaperexpert;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Const {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
