package com.rensalia.wallpaperexpert.model.enums;

/** The server's image folders: thumbnails and originals. */
public enum PREVIEW_TYPE {
    ICO_V,
    orsrc
}
