/*
 * Serializable container of ImageItem records, each with an id, a name and two URLs.
 */
package com.app.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageList implements Serializable {

    public ArrayList<ImageItem> images = new ArrayList<ImageItem>();


    /**
     * Non-static, so items are created through an ImageList instance. The thumbnail is transient
     * and is not serialized.
     */
    public class ImageItem implements Serializable
    {
        public String id;
        public String name;
        public String url;//for full image size
        public String thumbnailUrl;//for thumbnail
        public transient Bitmap thumbnail;

    }
}
