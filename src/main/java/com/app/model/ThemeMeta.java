/*
 * Holds one category, key and value string triple.
 */
package com.app.model;

public class ThemeMeta {
    public String category;
    public String key;
    public String value;
}
