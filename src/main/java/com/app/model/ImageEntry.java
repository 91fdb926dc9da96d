/*
 * Holds an image's title, path, thumbnail bitmap and a selection flag.
 */
package com.app.model;

import android.graphics.Bitmap;

public class ImageEntry {

    public String title;
    public String path;
    public Bitmap thumbnail;
    public boolean selected=false;

}
