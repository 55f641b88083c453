/*
 * Realm-stored favourite wallpaper: an image url, a tags text and a time value, keyed by an int
 * id.
 */
package com.rensalia.wallpaperexpert.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmFavourite extends RealmObject {

    /**
     * Primary key, so ids are unique among stored favourites; it has no setter here.
     */
    @PrimaryKey
    private int id;
    private String url;
    private String tags;
    private long time;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
