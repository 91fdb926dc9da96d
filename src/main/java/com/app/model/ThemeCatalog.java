/*
 * Serializable list of ThemeEntry records.
 */
package com.app.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;

public class ThemeCatalog implements Serializable {

    public ArrayList<ThemeEntry> themes = new ArrayList<>();

    /**
     * Non-static inner class, so entries are created through a ThemeCatalog instance. The icon is
     * transient and is not serialized.
     */
    public class ThemeEntry implements Serializable {
        public String id,name,imageUrl;
        public boolean installed=false;
        public transient Drawable icon;
        public String type;
    }

}
