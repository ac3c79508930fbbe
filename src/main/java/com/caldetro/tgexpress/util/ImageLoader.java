/*
 * Stores a Context passed at construction and offers nothing else; no method reads the field.
 */
package com.caldetro.tgexpress.util;

import android.content.Context;

/**
 * Holds the application context for image loading. The menu list loads its thumbnails with
 * Glide, so nothing else is asked of it.
 */
public class ImageLoader {

    private Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }
}
