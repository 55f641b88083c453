/*
 * Callback that reports a click to a listener as one action string.
 */
package com.rensalia.wallpaperexpert.util;

public interface OnItemClickListener {
    void onItemClick(String action);
}
