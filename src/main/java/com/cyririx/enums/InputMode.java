/*
 * Holds a base input mode (0 to 2) that can be ORed with the bit flags below. The flags start at
 * 0x0008, so UNICODE_MODE | ESCAPE_MODE is 9, and masking with 0x07 recovers the base of 1.
 */
package com.cyririx.enums;

/** Input mode values (DATA/UNICODE/GS1) and the flags that can be combined with them. */
public final class InputMode {
    private InputMode() {}

    public static final int DATA_MODE         = 0;
    public static final int UNICODE_MODE      = 1;
    public static final int GS1_MODE          = 2;

    // Flags
    public static final int ESCAPE_MODE        = 0x0008;
    public static final int GS1_PARENS_MODE    = 0x0010;
    public static final int GS1_NO_CHECK_MODE  = 0x0020;
    public static final int HEIGHT_PER_ROW_MODE= 0x0040;
    public static final int FAST_MODE          = 0x0080;
    public static final int EXTRA_ESCAPE_MODE  = 0x0100;
    public static final int GS1_SYNTAX_ENGINE  = 0x0200;
    public static final int GS1_RAW_MODE       = 0x0400;
}
