/*
 * Defines single-bit integer flags that record which features a symbology supports. Every constant
 * is a distinct power of two, so flags combine with | and are tested with &. For example, HRT |
 * GS1 gives 0x0021, and (caps & GS1) != 0 tests for GS1.
 */
package com.cyririx.enums;

/**
 * Bitwise flags describing what features a symbology supports.
 */
public final class CapabilityFlags {
    private CapabilityFlags() {}

    public static final int HRT              = 0x0001;
    public static final int STACKABLE        = 0x0002;
    public static final int EAN_UPC          = 0x0004;
    public static final int COMPOSITE        = 0x0008;
    public static final int ECI              = 0x0010;
    public static final int GS1              = 0x0020;
    public static final int DOTTY            = 0x0040;
    public static final int QUIET_ZONES      = 0x0080;
    public static final int FIXED_RATIO      = 0x0100;
    public static final int READER_INIT      = 0x0200;
    public static final int FULL_MULTIBYTE   = 0x0400;
    public static final int MASK             = 0x0800;
    public static final int STRUCT_APP       = 0x1000;
    public static final int COMPLIANT_HEIGHT = 0x2000;
    public static final int BINDABLE         = 0x4000;
}
