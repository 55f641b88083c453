/*
 * Combines request filters with a logical OR.
 */
package com.rensalia.wallpaperexpert.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/** Matches a request that any of its filters matches. */
public class OrRequestFilter implements RequestQueue.RequestFilter {

    private final RequestQueue.RequestFilter[] filters;

    /**
     * With no filters given, apply always returns false.
     */
    public OrRequestFilter(RequestQueue.RequestFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean apply(Request<?> request) {
        // Filters are tried in order and the loop stops at the first match, so later filters may
        // not run.
        for (RequestQueue.RequestFilter filter : filters) {
            if (filter.apply(request)) {
                return true;
            }
        }
        return false;
    }
}
