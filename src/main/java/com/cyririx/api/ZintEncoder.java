/*
 * Validates a symbol and its data segments, optionally unescapes backslash sequences, and passes
 * the segments to the Grid Matrix or Han Xin encoder. Both single-buffer encode overloads wrap
 * their bytes in one ZintSegment that carries the symbol's ECI, then hand off to encodeSegs.
 * encodeSegs checks in a fixed order: nulls and segment count, per-segment lengths, symbology ID,
 * input mode, then unescaping and Unicode validation, and finally dispatchEncode. Failures come
 * back as integer codes (6 for bad input, 8 for an unsupported symbology) rather than exceptions.
 * validID, barcodeName and cap answer queries about the same two symbology IDs.
 */
package com.cyririx.api;

import com.cyririx.codec.InputValidator;
import com.cyririx.enums.CapabilityFlags;
import com.cyririx.enums.ErrorCode;
import com.cyririx.enums.InputMode;
import com.cyririx.enums.SymbologyType;
import com.cyririx.models.ZintSegment;
import com.cyririx.models.ZintSymbol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Public API for the Zint encoder.
 *
 * <p>Provides static methods to create symbols, encode data into them, and
 * query encoder capabilities.</p>
 */
public final class ZintEncoder {

    /** Maximum length of input data */
    public static final int MAX_DATA_LEN = 17400;

    /** Maximum number of segments */
    public static final int MAX_SEG_COUNT = 256;

    /** Private constructor to prevent instantiation */
    private ZintEncoder() {
    }

    // ========== Lifecycle Methods ==========

    /**
     * Creates a new {@link ZintSymbol} with default values.
     *
     * @return A new ZintSymbol ready to be configured and used for encoding
     */
    public static ZintSymbol create() {
        return new ZintSymbol();
    }

    /**
     * Clears all encoding results from a symbol.
     *
     * @param symbol The symbol to clear (ignored if null)
     */
    public static void clear(ZintSymbol symbol) {
        // A null symbol is a no-op, so callers can clear without checking first.
        if (symbol == null) {
            return;
        }
        // Only the output side is reset; the settings the caller configured are left to
        // clearOutput to decide.
        symbol.clearOutput();
    }

    /**
     * Deletes a symbol.
     *
     * <p>This is an alias for {@link #clear(ZintSymbol)}.</p>
     *
     * @param symbol The symbol to delete
     */
    public static void delete(ZintSymbol symbol) {
        // Nothing is freed here, so a deleted symbol can still be passed back to encode.
        clear(symbol);
    }

    // ========== Encoding Methods ==========

    /**
     * Encodes the given data into a barcode symbol.
     *
     * @param symbol  The symbol to encode into
     * @param source  The data to encode
     * @param length  The length of the data (0 or less means use source.length)
     * @return 0 on success, non-zero on error
     */
    public static int encode(ZintSymbol symbol, byte[] source, int length) {
        // Null arguments return code 6, the same code encodeSegs uses for bad input, before any
        // segment is built.
        if (symbol == null) {
            return ErrorCode.ERROR_INVALID_DATA;
        }
        if (source == null) {
            return ErrorCode.ERROR_INVALID_DATA;
        }

        // A non-positive length means the whole array, so encode(symbol, bytes, 0) encodes every
        // byte; a length larger than the array is rejected by encodeSegs.
        if (length <= 0) {
            length = source.length;
        }

        ZintSegment seg = new ZintSegment();
        seg.setSource(source);
        seg.setLength(length);
        // The segment takes the symbol's ECI, so a single-buffer encode uses whatever ECI was set
        // on the symbol beforehand.
        seg.setEci(symbol.getEci());

        // All validation happens in encodeSegs, so this overload and the segment API reject the
        // same inputs.
        return encodeSegs(symbol, new ZintSegment[] { seg });
    }

    /**
     * Encodes the given String data into a barcode symbol.
     *
     * <p>Convenience method that converts the string to bytes using UTF-8
     * encoding and delegates to {@link #encode(ZintSymbol, byte[], int)}.</p>
     *
     * @param symbol  The symbol to encode into
     * @param source  The data to encode (will be converted to UTF-8 bytes)
     * @return 0 on success, non-zero on error
     */
    public static int encode(ZintSymbol symbol, String source) {
        if (symbol == null) {
            return ErrorCode.ERROR_INVALID_DATA;
        }
        if (source == null) {
            return ErrorCode.ERROR_INVALID_DATA;
        }

        // Java strings are always turned into UTF-8 bytes here, whatever ECI the symbol holds.
        byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
        // An empty string yields a zero-length array, which encode treats as "use source.length"
        // (still 0); encodeSegs then rejects the segment with 6.
        return encode(symbol, bytes, bytes.length);
    }

    /**
     * Encodes the given segments into a barcode symbol.
     *
     * <p>Multiple segments allow for mixed character encodings via ECI
     * (Extended Channel Interpretation).</p>
     *
     * @param symbol   The symbol to encode into
     * @param segments The array of data segments to encode
     * @return 0 on success, non-zero on error
     */
    public static int encodeSegs(ZintSymbol symbol, ZintSegment[] segments) {
        // Validate symbol
        if (symbol == null) {
            // Every check up to the symbology test returns 6; code 8 is kept for an unknown
            // symbology.
            return ErrorCode.ERROR_INVALID_DATA;
        }

        // Validate segments
        if (segments == null || segments.length == 0) {
            return ErrorCode.ERROR_INVALID_DATA;
        }

        // More than MAX_SEG_COUNT (256) segments is rejected before any segment is inspected.
        if (segments.length > MAX_SEG_COUNT) {
            return ErrorCode.ERROR_INVALID_DATA;
        }

        // Validate each segment and compute lengths if needed
        for (int i = 0; i < segments.length; i++) {
            // A null entry in the array itself is not tested, so the array must hold no null
            // segments.
            if (segments[i].getSource() == null) {
                return ErrorCode.ERROR_INVALID_DATA;
            }
            // This writes back into the caller's segment object, so after the call a segment
            // passed with length 0 holds its array length.
            if (segments[i].getLength() <= 0) {
                segments[i].setLength(segments[i].getSource().length);
            }
            // An empty source array, for example new byte[0] with length 0, or a length past the
            // end of the array fails here.
            if (segments[i].getLength() <= 0
                    || segments[i].getLength() > segments[i].getSource().length) {
                return ErrorCode.ERROR_INVALID_DATA;
            }
        }

        // Validate symbology
        if (!validID(symbol.getSymbology())) {
            // The symbology is checked after the segments, so a call with both bad segments and a
            // bad ID returns 6, not 8.
            return ErrorCode.ERROR_INVALID_OPTION;
        }

        // Validate input mode
        if ((symbol.getInputMode() & 0x07) > InputMode.GS1_MODE) {
            // Resetting the whole mode also clears the escape bit (8): a mode of 0x0B has low bits
            // 3, which is more than 2, so it becomes 0 and no unescaping is done.
            symbol.setInputMode(InputMode.DATA_MODE);
        }

        // Handle escape sequences if the escape flag of the input mode is set
        if ((symbol.getInputMode() & InputMode.ESCAPE_MODE) != 0) {
            // Process each segment for escape sequences
            for (int i = 0; i < segments.length; i++) {
                // Unescaping replaces the caller's source array and length in place, so encoding
                // the same segments twice with the escape flag set would unescape them twice.
                byte[] unescaped = unescapeData(segments[i].getSource(), segments[i].getLength());
                segments[i].setSource(unescaped);
                segments[i].setLength(unescaped.length);
            }
        }

        // Unicode input mode validation
        if ((symbol.getInputMode() & 0x07) == InputMode.UNICODE_MODE) {
            // Validate the encoding of each segment
            for (int i = 0; i < segments.length; i++) {
                // Validation runs after unescaping, so bytes produced by \d or \x sequences must
                // also pass InputValidator.isValid, or the call returns 6.
                if (!InputValidator.isValid(segments[i].getSource(), segments[i].getLength())) {
                    return ErrorCode.ERROR_INVALID_DATA;
                }
            }
        }

        // Dispatch to the appropriate symbology encoder
        return dispatchEncode(symbol, segments);
    }

    /**
     * Dispatches encoding to the appropriate symbology-specific encoder.
     *
     * @param symbol   The symbol to encode into
     * @param segments The data segments to encode
     * @return 0 on success, non-zero on error
     */
    private static int dispatchEncode(ZintSymbol symbol, ZintSegment[] segments) {
        // The segment count passed on is always the full array length, already checked to be
        // between 1 and 256.
        switch (symbol.getSymbology()) {
            case SymbologyType.GRIDMATRIX: // Grid Matrix
                return com.cyririx.symbology.gridmatrix.GridMatrixEncoder.encode(
                        symbol, segments, segments.length);
            case SymbologyType.HANXIN: // Han Xin
                return com.cyririx.symbology.hanxin.HanXinEncoder.encode(
                        symbol, segments, segments.length);
            default:
                // With the current lists, encodeSegs never reaches this branch, because validID
                // rejects any other ID first with code 8.
                symbol.setErrtxt("Symbology not supported");
                return ErrorCode.ERROR_INVALID_OPTION;
        }
    }

    // ========== Query Methods ==========

    /**
     * Tests whether the given symbology ID is supported by zint-sharp.
     *
     * <p>Only the symbologies implemented in this library (Grid Matrix and
     * Han Xin) return true. All other IDs return false.</p>
     *
     * @param symbology The symbology ID to check
     * @return true if the symbology is supported, false otherwise
     */
    public static boolean validID(int symbology) {
        // This list must match the cases in dispatchEncode and barcodeName for the query methods
        // to agree with encoding.
        switch (symbology) {
            case SymbologyType.GRIDMATRIX:
            case SymbologyType.HANXIN:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the name of the given barcode type.
     *
     * @param symbology The symbology ID
     * @return The barcode type name as a string constant, or empty string if not supported
     */
    public static String barcodeName(int symbology) {
        // Unsupported IDs give an empty string rather than null, so callers can compare without a
        // null check.
        switch (symbology) {
            case SymbologyType.GRIDMATRIX:
                return "BARCODE_GRIDMATRIX";
            case SymbologyType.HANXIN:
                return "BARCODE_HANXIN";
            default:
                return "";
        }
    }

    /**
     * Returns a bitmask of the requested capability flags that are supported
     * for the given symbology.
     *
     * @param symbology The symbology ID
     * @param capFlags  The capability flags to check
     * @return Bitmask indicating which of the requested flags are supported
     */
    public static int cap(int symbology, int capFlags) {
        // The result is always a subset of the requested bits; any requested bit not tested below
        // is dropped.
        int result = 0;

        // An unsupported symbology answers 0 for every request.
        if (!validID(symbology)) {
            return result;
        }

        // Bits 0x0001, 0x0010, 0x0400, 0x2000, 0x0100 and 0x0040 are reported for both supported
        // symbologies.
        if ((capFlags & CapabilityFlags.HRT) != 0) {
            result |= CapabilityFlags.HRT;
        }
        if ((capFlags & CapabilityFlags.ECI) != 0) {
            result |= CapabilityFlags.ECI;
        }
        if ((capFlags & CapabilityFlags.FULL_MULTIBYTE) != 0) {
            result |= CapabilityFlags.FULL_MULTIBYTE;
        }

        // Grid Matrix only
        if ((capFlags & CapabilityFlags.READER_INIT) != 0
                && (symbology == SymbologyType.GRIDMATRIX)) {
            // For example, cap(116, 0x0A01) keeps 0x0001 and 0x0800 but drops 0x0200, giving
            // 0x0801.
            result |= CapabilityFlags.READER_INIT;
        }

        // Han Xin only
        if ((capFlags & CapabilityFlags.MASK) != 0
                && (symbology == SymbologyType.HANXIN)) {
            // The only bit reported for ID 116 alone; cap(142, 0x0800) returns 0.
            result |= CapabilityFlags.MASK;
        }

        // Grid Matrix only
        if ((capFlags & CapabilityFlags.STRUCT_APP) != 0
                && (symbology == SymbologyType.GRIDMATRIX)) {
            // Like 0x0200, this bit is reported only for ID 142.
            result |= CapabilityFlags.STRUCT_APP;
        }

        // Additional masks
        if ((capFlags & CapabilityFlags.COMPLIANT_HEIGHT) != 0) {
            // Requested alone, each of these last three bits comes back unchanged for either
            // supported ID.
            result |= CapabilityFlags.COMPLIANT_HEIGHT;
        }
        if ((capFlags & CapabilityFlags.FIXED_RATIO) != 0) {
            result |= CapabilityFlags.FIXED_RATIO;
        }
        if ((capFlags & CapabilityFlags.DOTTY) != 0) {
            result |= CapabilityFlags.DOTTY;
        }

        return result;
    }

    /**
     * Gets the version of the zint-sharp encoder.
     *
     * @return The version as an integer
     */
    public static int version() {
        // A fixed constant; it does not depend on any symbol or input.
        return 21609;
    }

    /**
     * Unescapes character sequences in data.
     *
     * This method converts escape sequences like \d013, \x0D, \\, \a, \b, etc.
     * to actual control characters or escaped characters.
     *
     * Escape sequences supported:
     * - Control characters: \a (BEL), \b (BS), \t (TAB), \n (LF), \f (FF), \v (VT), \r (CR), \e (ESC), \0 (NUL)
     * - Special characters: \d<DDD> (decimal, 3 digits), \x<HH> (hex, 2 digits), \R (RS), \G (GS), \E (EOT), \\ (backslash)
     *
     * @param data The input data to process for escape sequences
     * @param length The length of the input data
     * @return A new byte array with escape sequences unescaped
     */
    private static byte[] unescapeData(byte[] data, int length) {
        // The list grows one byte at a time; its size never exceeds length, because each step
        // consumes at least as many input bytes as it emits.
        List<Byte> result = new ArrayList<Byte>(length);
        int i = 0;

        while (i < length) {
            // Check for escape character
            if (data[i] == '\\' && i + 1 < length) {
                // A backslash at the last position fails the bounds check above and is copied as
                // an ordinary byte.
                char next = (char)(data[i + 1] & 0xFF);

                switch (next) {
                    // Control characters (C-style: \a, \b, \t, \n, \f, \v, \r, \e, \0)
                    case 'a':  // BEL (0x07)
                        result.add((byte)0x07);
                        i += 2;
                        break;
                    case 'b':  // BS (0x08)
                        result.add((byte)0x08);
                        i += 2;
                        break;
                    case 't':  // TAB (0x09)
                        result.add((byte)0x09);
                        i += 2;
                        break;
                    case 'n':  // LF (0x0A)
                        result.add((byte)0x0A);
                        i += 2;
                        break;
                    case 'f':  // FF (0x0C)
                        result.add((byte)0x0C);
                        i += 2;
                        break;
                    case 'v':  // VT (0x0B)
                        result.add((byte)0x0B);
                        i += 2;
                        break;
                    case 'r':  // CR (0x0D)
                        result.add((byte)0x0D);
                        i += 2;
                        break;
                    case 'e':  // ESC (0x1B)
                        result.add((byte)0x1B);
                        i += 2;
                        break;
                    case '0':  // NUL (0x00)
                        result.add((byte)0x00);
                        i += 2;
                        break;

                    // Decimal value (\d013 -> 0x0D, \d010 -> 0x0A, etc.)
                    case 'd':  // \d<DDD> - decimal value, 3 digits
                        // Three digits must follow at i+2 to i+4, so index i+4 must be inside the
                        // data; "\d06" at the end of the input copies only the backslash, and
                        // "d06" then passes through as plain bytes.
                        if (i + 4 < length) {
                            // Each digit is weighted by position, so "\d065" gives 0*100 + 6*10 +
                            // 5 = 65; the & 0xFF below keeps only the low byte, so "\d999" becomes
                            // 999 & 0xFF = 231.
                            int value = InputValidator.digitValue((char)(data[i + 2] & 0xFF)) * 100 +
                                       InputValidator.digitValue((char)(data[i + 3] & 0xFF)) * 10 +
                                       InputValidator.digitValue((char)(data[i + 4] & 0xFF));
                            result.add((byte)(value & 0xFF));
                            i += 5;
                        } else {
                            // Not enough characters, just copy the escape character
                            result.add(data[i]);
                            // Only the backslash is consumed, so the following letter is copied on
                            // the next pass as a regular byte.
                            i++;
                        }
                        break;

                    // Hex value (\x<HH> -> 0xHH)
                    case 'x':  // \x<HH> - hex value, 2 digits
                        // Two digits must follow at i+2 and i+3.
                        if (i + 3 < length) {
                            // The first digit is shifted into the high nibble, so "\x41" gives (4
                            // << 4) | 1 = 65.
                            int value = (InputValidator.digitValue((char)(data[i + 2] & 0xFF)) << 4) |
                                       InputValidator.digitValue((char)(data[i + 3] & 0xFF));
                            result.add((byte)(value & 0xFF));
                            i += 4;
                        } else {
                            // Not enough characters, just copy the escape character
                            result.add(data[i]);
                            i++;
                        }
                        break;

                    // Special control characters: \R (RS), \G (GS), \E (EOT)
                    case 'R':  // RS (0x1E)
                        result.add((byte)0x1E);
                        i += 2;
                        break;
                    case 'G':  // GS (0x1D)
                        result.add((byte)0x1D);
                        i += 2;
                        break;
                    case 'E':  // EOT (0x04)
                        result.add((byte)0x04);
                        i += 2;
                        break;

                    // Backslash escapes
                    case '\\':  // \\ -> \ (backslash)
                        // Both bytes are consumed, so "\\d065" gives a single backslash followed
                        // by the literal text d065, not the value 65.
                        result.add((byte)'\\');
                        i += 2;
                        break;

                    // An unrecognised letter keeps its backslash: "\q" stays as the two bytes
                    // backslash and q.
                    default:
                        // Unknown escape sequence, just copy the escape character
                        result.add(data[i]);
                        i++;
                        break;
                }
            } else {
                // Regular character, just copy it
                result.add(data[i]);
                i++;
            }
        }

        // Convert List<Byte> back to byte[]
        byte[] output = new byte[result.size()];
        // Auto-unboxing copies each Byte back into a primitive array of exactly the emitted size.
        for (int j = 0; j < output.length; j++) {
            output[j] = result.get(j);
        }

        return output;
    }
}
