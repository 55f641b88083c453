/*
 * One previews reply: a count and the array of previews. getPreviews returns that array itself,
 * not a copy.
 */
package com.rensalia.wallpaperexpert.model.responses;

import com.rensalia.wallpaperexpert.model.entities.Preview;

public class PreviewsResponse {

    private int count;
    private Preview[] previews;

    public int getCount() {
        return count;
    }

    public Preview[] getPreviews() {
        return previews;
    }
}
