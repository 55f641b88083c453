/*
 * Immutable description of one wallpaper preview: id, image URL, tags and size; only id, URL and
 * tags have getters.
 */
package com.rensalia.wallpaperexpert.model.entities;

public class Preview {

    private int id;
    private String url;
    private String tags;
    private int width;
    private int height;

    /**
     * Stores the values as given, with no checks.
     */
    public Preview(int id, String url, String tags, int width, int height) {
        this.id = id;
        this.url = url;
        this.tags = tags;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }
}
