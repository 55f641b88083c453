/*
 * Holds one Volley request queue per application context, plus the server URLs the filters match
 * on. getInstance replaces the instance when a different application context arrives, stopping the
 * old queue first. Requests are tagged when added, so they can be cancelled by tag or by filter.
 */
package com.rensalia.wallpaperexpert.model;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

    // the wallpaper server; here its stand-in (stubs/server) on this machine
    private static final String SERVER_URL = "http://127.0.0.1:8765";
    public static final String WALLPAPERS_API_URL = SERVER_URL + "/api.php";
    public static final String PAGES_URL = SERVER_URL + "/pages";
    private static final String TAG = "VolleySingleton";

    private static VolleySingleton instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The contexts are compared by identity, so a new Application object gets a new queue.
        if (instance == null || instance.context != application) {
            if (instance != null) {
                // Stopping the old queue halts its dispatcher threads; requests still queued there
                // are not carried over.
                instance.requestQueue.stop();
            }
            instance = new VolleySingleton(application);
        }
        return instance;
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Uses a default tag, so TagRequestFilter("VolleySingleton") matches every request added
        // without an explicit tag.
        addToRequestQueue(request, TAG);
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }

    public void cancelAll(RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }
}
