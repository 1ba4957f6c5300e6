/*
 * Integer symbology identifiers; ZintSymbol's default symbology equals HANXIN.
 */
package com.cyririx.enums;

public final class SymbologyType {
    private SymbologyType() {}

    public static final int HANXIN    = 116;
    public static final int GRIDMATRIX = 142;
}
