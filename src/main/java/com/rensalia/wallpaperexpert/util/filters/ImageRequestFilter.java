/*
 * Request filter for image downloads from the server's pages path.
 */
package com.rensalia.wallpaperexpert.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.rensalia.wallpaperexpert.model.VolleySingleton;

/** Matches the requests for image files. */
public class ImageRequestFilter implements RequestQueue.RequestFilter {

    @Override
    public boolean apply(Request<?> request) {
        // This is a prefix test only, so every URL under PAGES_URL matches, whatever the file.
        return request.getUrl().startsWith(VolleySingleton.PAGES_URL);
    }
}
