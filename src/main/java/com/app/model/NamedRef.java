/*
 * Plain holder for an id, a url and a name.
 */
package com.app.model;

public class NamedRef {
    public String id;
    public String url;
    public String name;
}
