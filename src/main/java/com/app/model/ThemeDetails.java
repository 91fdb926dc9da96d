/*
 * Plain holder for a theme's id, name, image URL and type.
 */
package com.app.model;

public class ThemeDetails {

    public String id;
    public String name;
    public String imageUrl;
    public String type;
}
