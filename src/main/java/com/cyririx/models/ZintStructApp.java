/*
 * Mutable holder for index, count and id. setId turns null into an empty string, and the field
 * starts as an empty string, so getId never returns null.
 */
package com.cyririx.models;

/**
 * Structured Append information.
 * Used to chain multiple barcodes together.
 */
public class ZintStructApp {
    private int index;
    private int count;
    private String id = "";

    public ZintStructApp() {}

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public String getId() { return id; }
    public void setId(String id) { this.id = (id != null) ? id : ""; }
}
