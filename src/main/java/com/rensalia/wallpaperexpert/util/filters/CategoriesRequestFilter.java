/*
 * Request filter for category listings from the wallpaper API.
 */
package com.rensalia.wallpaperexpert.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.rensalia.wallpaperexpert.model.VolleySingleton;

/** Matches the API's action=categories requests. */
public class CategoriesRequestFilter implements RequestQueue.RequestFilter {

    @Override
    public boolean apply(Request<?> request) {
        String url = request.getUrl();
        // Both tests must hold: an api.php URL with action=categories matches, while one with
        // another action, or a /pages URL, does not.
        return url.startsWith(VolleySingleton.WALLPAPERS_API_URL) && url.contains("action=categories");
    }
}
