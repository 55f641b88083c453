/*
 * Read-only holder of a subcategory's id and name; nothing in this class sets them.
 */
package com.rensalia.wallpaperexpert.model.entities;

public class SubCategory {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
