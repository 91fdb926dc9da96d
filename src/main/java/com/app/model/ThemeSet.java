/*
 * Serializable record of a label, preview URL, author and a sorted set of selected ids.
 */
package com.app.model;

import java.io.Serializable;
import java.util.TreeSet;

public class ThemeSet implements Serializable {

    public String label;
    public String previewUrl;
    public String author;
    public TreeSet<String> selectedIds  =new TreeSet<>();
}
