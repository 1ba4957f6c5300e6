/*
 * Plain holder for one input segment: a source byte array, a length and an ECI number. Nothing
 * checks that the length fits the array or that the ECI value lies in any range.
 */
package com.cyririx.models;

/**
 * A segment of input data with an ECI (Extended Channel Interpretation) designation.
 */
public class ZintSegment {
    private byte[] source;
    private int length;
    private int eci;

    public ZintSegment() {}

    public byte[] getSource() { return source; }
    public void setSource(byte[] source) { this.source = source; }

    public int getLength() { return length; }
    public void setLength(int length) { this.length = length; }

    public int getEci() { return eci; }
    public void setEci(int eci) { this.eci = eci; }
}
