/*
 * Holds an app's label, package name, icon and a selection flag. The strings start empty.
 */
package com.app.model;

import android.graphics.drawable.Drawable;

public class AppEntry {


    public String label="";
    public String packageName="";
    public Drawable icon;
    public boolean selected=false;
}
