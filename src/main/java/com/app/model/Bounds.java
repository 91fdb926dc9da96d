/*
 * Plain holder for four float edges: top, bottom, left and right.
 */
package com.app.model;

public class Bounds {

    public float top,bottom,left,right;
}
