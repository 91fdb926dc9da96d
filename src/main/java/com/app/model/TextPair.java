/*
 * Holds a title and a subtitle, both starting as empty strings.
 */
package com.app.model;

public class TextPair {

    public String title="";
    public String subtitle="";
}
