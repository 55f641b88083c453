/*
 * Request filter that matches requests by tag.
 */
package com.rensalia.wallpaperexpert.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/** Matches the requests queued under one tag. */
public class TagRequestFilter implements RequestQueue.RequestFilter {

    private final String tag;

    public TagRequestFilter(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Request<?> request) {
        // equals is called on the filter's tag, so that tag must be non-null; an untagged request
        // never matches.
        return tag.equals(request.getTag());
    }
}
