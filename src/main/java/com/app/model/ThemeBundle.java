/*
 * Serializable theme record with a label, preview URL, author and sorted unique selected ids. The
 * preview bitmap is transient and is not serialized.
 */
package com.app.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.TreeSet;

public class ThemeBundle implements Serializable {
    public String label;
    public String previewUrl;
    public String author;
    public TreeSet<String> selectedIds = new TreeSet<>();
    public transient Bitmap preview;
}
