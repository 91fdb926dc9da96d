/*
 * Holds an option's name, description and an enabled flag that is off by default.
 */
package com.app.model;

public class ItemOption {
    public String name;
    public String description;
    public boolean enabled=false;
}
