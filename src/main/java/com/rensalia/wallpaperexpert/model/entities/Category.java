/*
 * Holds a category's id and name plus an array of subcategories, with positional accessors for a
 * subcategory's name and id.
 */
package com.rensalia.wallpaperexpert.model.entities;

public class Category {

    private int id;
    private String name;
    private SubCategory[] subcategories;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return subcategories == null ? 0 : subcategories.length;
    }

    /**
     * There is no bounds or null check: position must be below getCount(), which is 0 when
     * subcategories is null.
     */
    public SubCategory getChild(int position) {
        return subcategories[position];
    }

    public String getChildName(int position) {
        return getChild(position).getName();
    }

    public int getChildId(int position) {
        return getChild(position).getId();
    }
}
