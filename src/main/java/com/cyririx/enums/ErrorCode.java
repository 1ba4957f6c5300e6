/*
 * Defines integer result codes on one scale: 0 is success, 1 to 4 are warnings and 5 to 15 are
 * errors, with ZINT_ERROR as the boundary. The two helpers classify a code purely by comparing it
 * with that boundary.
 */
package com.cyririx.enums;

/** Return codes: warnings lie below ZINT_ERROR, errors start at it. */
public final class ErrorCode {
    private ErrorCode() {}

    public static final int SUCCESS = 0;

    // Warning codes
    public static final int WARN_HRT_TRUNCATED  = 1;
    public static final int WARN_INVALID_OPTION = 2;
    public static final int WARN_USES_ECI       = 3;
    public static final int WARN_NONCOMPLIANT   = 4;

    // Error codes
    public static final int ERROR_TOO_LONG          = 5;
    public static final int ERROR_INVALID_DATA      = 6;
    public static final int ERROR_INVALID_CHECK     = 7;
    public static final int ERROR_INVALID_OPTION    = 8;
    public static final int ERROR_ENCODING_PROBLEM  = 9;
    public static final int ERROR_FILE_ACCESS       = 10;
    public static final int ERROR_MEMORY            = 11;
    public static final int ERROR_FILE_WRITE        = 12;
    public static final int ERROR_USES_ECI          = 13;
    public static final int ERROR_NONCOMPLIANT      = 14;
    public static final int ERROR_HRT_TRUNCATED     = 15;

    /** First value that indicates an error rather than a warning. */
    public static final int ZINT_ERROR = 5;

    /**
     * ERROR_TOO_LONG has the same value as ZINT_ERROR, so isError(5) is true and isWarning(5) is
     * false. Negative codes are neither an error nor a warning.
     */
    public static boolean isError(int code) { return code >= ZINT_ERROR; }
    public static boolean isWarning(int code) { return code > SUCCESS && code < ZINT_ERROR; }
}
