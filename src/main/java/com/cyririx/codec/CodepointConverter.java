/*
 * Turns a segment's bytes into the integer codepoints that the Grid Matrix and Han Xin encoders
 * consume. convertToCodepoints picks an ECI (falling back to a per-symbology default) and
 * re-encodes the text through the Charset mapped from that ECI. It then passes the bytes to
 * gridCodepoints or hanXinCodepoints, which pack multi-byte GB sequences into single values.
 * Results come back through caller-supplied one-element arrays, codepoints[0] and outLen[0],
 * alongside an int status. Charsets are resolved on first use and kept in a static cache shared by
 * all calls; totalLength and adjustLengthForEci give a length estimate per ECI.
 */
package com.cyririx.codec;

import com.cyririx.enums.ErrorCode;
import com.cyririx.enums.SymbologyType;
import com.cyririx.models.ZintSegment;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnmappableCharacterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for converting byte data to codepoints.
 *
 * <p>This converter transforms segment byte data (which may be in various
 * character encodings like GB2312, UTF-8, etc.) into codepoints for
 * Grid Matrix and Han Xin encoding.</p>
 */
public final class CodepointConverter {

    /** Charset names by ECI, and a cache of the resolved charsets */
    private static final Map<Integer, String> eciCharsetNames = new HashMap<Integer, String>();
    /**
     * Filled lazily by getCharset; only ECIs present in eciCharsetNames ever get an entry.
     */
    private static final Map<Integer, Charset> charsetCache = new HashMap<Integer, Charset>();

    static {
        // ECIs 0, 1 and 3 all map to the same Latin-1 name; ECIs left out of this table (2, 14,
        // 19, 25, 27 and anything above 32) resolve to no charset.
        eciCharsetNames.put(0, "iso-8859-1");
        eciCharsetNames.put(1, "iso-8859-1");
        eciCharsetNames.put(3, "iso-8859-1");
        eciCharsetNames.put(4, "iso-8859-2");
        eciCharsetNames.put(5, "iso-8859-3");
        eciCharsetNames.put(6, "iso-8859-4");
        eciCharsetNames.put(7, "iso-8859-5");
        eciCharsetNames.put(8, "iso-8859-6");
        eciCharsetNames.put(9, "iso-8859-7");
        eciCharsetNames.put(10, "iso-8859-8");
        eciCharsetNames.put(11, "iso-8859-9");
        eciCharsetNames.put(12, "iso-8859-10");
        eciCharsetNames.put(13, "iso-8859-11");

        eciCharsetNames.put(15, "iso-8859-13");
        eciCharsetNames.put(16, "iso-8859-14");
        eciCharsetNames.put(17, "iso-8859-15");

        eciCharsetNames.put(18, "iso-8859-16");

        eciCharsetNames.put(20, "shift_jis");

        eciCharsetNames.put(21, "windows-1250");
        eciCharsetNames.put(22, "windows-1251");
        eciCharsetNames.put(23, "windows-1252");
        eciCharsetNames.put(24, "windows-1256");

        eciCharsetNames.put(26, "utf-8");

        eciCharsetNames.put(28, "gb2312");
        eciCharsetNames.put(29, "gb2312");
        eciCharsetNames.put(30, "euc-kr");

        eciCharsetNames.put(31, "gbk");

        eciCharsetNames.put(32, "gb18030");
    }

    /**
     * Gets the Charset for an ECI value, with caching.
     */
    private static Charset getCharset(int eci) {
        // On a cache hit the name table is not consulted again.
        Charset cached = charsetCache.get(eci);
        if (cached != null) {
            return cached;
        }

        String name = eciCharsetNames.get(eci);
        if (name != null) {
            try {
                // Charset.forName throws for a name the running JVM does not support; that case is
                // caught below and returns null, and nothing is cached, so a later call tries
                // again.
                Charset cs = Charset.forName(name);
                charsetCache.put(eci, cs);
                return cs;
            } catch (Exception e) {
                // A null charset makes convertToCodepoints return 8 for this ECI.
                return null;
            }
        }
        return null;
    }

    /**
     * Determines the default ECI for a symbology.
     */
    public static int defaultEci(int symbology) {
        // The default ECI decides both which charset is used when the caller gives ECI 0 and
        // whether byte pairs are packed into single codepoints.
        if (symbology == SymbologyType.GRIDMATRIX) {
            // Grid Matrix: default ECI 29 (GB2312)
            return 29;
        }
        if (symbology == SymbologyType.HANXIN) {
            // Han Xin: default ECI 32 (GB18030)
            return 32;
        }
        // Any ID other than 142 or 116 falls back to 3, which is also the value totalLength
        // assumes for ECI 0.
        return 3; // Default: ISO8859-1
    }

    /**
     * Adjusts length for ECI encoding.
     */
    public static int adjustLengthForEci(int eci, int length) {
        if (eci == 32) { // gb18030
            // GB18030 input is budgeted at twice its byte count, for example 5 bytes give 10.
            return length * 2;
        }
        if (eci == 20) { // Shift JIS
            // Shift JIS adds one tenth, rounded down by integer division: 25 bytes give 25 + 2 =
            // 27, and fewer than 10 bytes add nothing.
            return length + (length / 10);
        }
        return length;
    }

    /**
     * Calculates the total adjusted length of all segments.
     */
    public static int totalLength(ZintSegment[] segments, int segCount) {
        int totalLen = 0;
        for (int i = 0; i < segCount; i++) {
            // A non-positive length falls back to the array length, the same rule encodeSegs
            // applies.
            int length = (segments[i].getLength() > 0) ? segments[i].getLength() : segments[i].getSource().length;
            // ECI 0 is counted as 3 here regardless of symbology, so it is never inflated, even
            // though Han Xin converts ECI 0 as 32.
            int eci = (segments[i].getEci() != 0) ? segments[i].getEci() : 3;
            totalLen += adjustLengthForEci(eci, length);
        }
        return totalLen;
    }

    /**
     * Converts byte data to codepoints.
     *
     * @param symbology The barcode symbology (142 = Grid Matrix, 116 = Han Xin)
     * @param eci       The ECI for the data (0 = use default)
     * @param data      The byte data to convert
     * @param length    The length of data to convert
     * @param codepoints Output holder; codepoints[0] receives the codepoint array
     * @param outLen    Output length of converted codepoints
     * @return 0 on success, non-zero on error
     */
    public static int convertToCodepoints(int symbology, int eci, byte[] data, int length,
                                          int[][] codepoints, int[] outLen) {
        // Any exception inside the try becomes a status code, so no exception reaches the caller.
        try {
            // Decode the bytes as UTF-8
            String str = new String(data, 0, length, StandardCharsets.UTF_8);

            // Determine source charset based on ECI
            int sourceEci = (eci != 0) ? eci : defaultEci(symbology);
            // Any positive ECI except 26 (UTF-8) causes the text to be re-encoded; zero never gets
            // here because it was replaced by the default, and negative ECIs skip conversion.
            boolean reencode = false;
            if (sourceEci != 26 && sourceEci > 0) {
                reencode = true;
            }

            byte[] bytes;
            // The packing flag passed on later is true only on this path, so Grid Matrix with ECI
            // 28 is converted to GB2312 but its bytes stay unpaired.
            if (reencode && sourceEci == defaultEci(symbology)) {
                // Default ECI
                Charset cs = getCharset(defaultEci(symbology));
                if (cs == null) {
                    return ErrorCode.ERROR_INVALID_OPTION;
                }
                // For Grid Matrix with ECI 0, the text becomes GB2312 bytes (ECI 29); for Han Xin
                // with ECI 0, GB18030 bytes (ECI 32). A character the charset lacks throws
                // UnmappableCharacterException.
                bytes = encodeStrict(cs, str);
            } else if (reencode) {
                Charset cs = getCharset(sourceEci);
                if (cs == null) {
                    return ErrorCode.ERROR_INVALID_OPTION;
                }
                bytes = encodeStrict(cs, str);
            } else {
                // Non-positive ECI or UTF-8 - copy bytes as-is
                bytes = new byte[length];
                // The copy holds exactly length bytes, so trailing bytes past length in data are
                // never converted.
                System.arraycopy(data, 0, bytes, 0, length);
            }

            // Convert based on symbology
            if (symbology == SymbologyType.GRIDMATRIX) {
                // Every symbology other than 142 goes to the Han Xin converter.
                return gridCodepoints(bytes, codepoints, outLen, reencode && sourceEci == defaultEci(symbology));
            } else {
                return hanXinCodepoints(bytes, codepoints, outLen, reencode && sourceEci == defaultEci(symbology));
            }
        } catch (Exception e) {
            // Handle unmappable characters
            if (e instanceof UnmappableCharacterException || e instanceof MalformedInputException) {
                // Encoding errors give 6, matching the input-error code used in ZintEncoder; every
                // other failure gives 9.
                return ErrorCode.ERROR_INVALID_DATA;
            }
            return ErrorCode.ERROR_ENCODING_PROBLEM;
        }
    }

    /** The text in the charset, throwing for a character the charset cannot represent. */
    private static byte[] encodeStrict(Charset cs, String str) throws CharacterCodingException {
        ByteBuffer buffer = cs.newEncoder().encode(CharBuffer.wrap(str));
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    /**
     * Dispatches to the appropriate symbology-specific codepoint converter.
     */
    public static int dispatchCodepoints(int symbology, byte[] data, int length,
                                          int[][] codepoints, int[] outLen, boolean packPairs) {
        // Unlike convertToCodepoints, no charset conversion is done here and the length argument
        // is not used: the whole data array is converted.
        if (symbology == SymbologyType.GRIDMATRIX) {
            return gridCodepoints(data, codepoints, outLen, packPairs);
        } else {
            return hanXinCodepoints(data, codepoints, outLen, packPairs);
        }
    }

    /**
     * Converts byte data to codepoints for Grid Matrix.
     *
     * <p>When packPairs is set, GB double-byte characters are combined into one
     * codepoint; all other bytes are kept as single codepoints.</p>
     */
    private static int gridCodepoints(byte[] data, int[][] codepoints, int[] outLen, boolean packPairs) {
        // Each codepoint uses at least one byte, so data.length slots always suffice; count says
        // how many are filled.
        int[] temp = new int[data.length];
        int count = 0;

        if (packPairs) {
            // Parse GB byte pairs
            for (int i = 0; i < data.length; i++) {
                // A pair is packed only when a lead byte in the GB2312 ranges is followed by a
                // byte from 0xA1 to 0xFE; for example B0 A1 41 gives 0xB0A1 and 0x41, so count is
                // 2.
                if (isGbLeadByte(data[i]) && i + 1 < data.length
                        && (data[i + 1] & 0xFF) >= 0xA1 && (data[i + 1] & 0xFF) <= 0xFE) {
                    // GB double-byte character
                    temp[count++] = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                    // The extra increment skips the trail byte already packed into the codepoint.
                    i++;
                } else {
                    // Single byte
                    temp[count++] = data[i] & 0xFF;
                }
            }
        } else {
            // Copy as-is
            for (int i = 0; i < data.length; i++) {
                // Without packing, every byte becomes its own codepoint in the range 0 to 255.
                temp[count++] = data[i] & 0xFF;
            }
        }

        // The array may be longer than count, so callers must read only outLen[0] entries.
        codepoints[0] = temp;
        outLen[0] = count;
        return ErrorCode.SUCCESS;
    }

    /**
     * Checks if a byte is a GB lead byte.
     */
    private static boolean isGbLeadByte(byte c) {
        int b = c & 0xFF;
        // Bytes 0xAA to 0xAF and 0xF8 to 0xFE fall outside both ranges and are kept as single
        // codepoints even in packing mode.
        return (b >= 0xA1 && b <= 0xA9) || (b >= 0xB0 && b <= 0xF7);
    }

    /**
     * Converts byte data to codepoints for Han Xin.
     *
     * <p>When packPairs is set, GB18030 2-byte characters become one codepoint and 4-byte
     * sequences two codepoints; all other bytes are kept as single codepoints.</p>
     */
    private static int hanXinCodepoints(byte[] data, int[][] codepoints, int[] outLen, boolean packPairs) {
        // Four bytes give two codepoints, so count never exceeds data.length; the doubled size is
        // a generous upper bound.
        int[] temp = new int[data.length * 2]; // GB18030 4-byte sequences
        int count = 0;

        for (int i = 0; i < data.length; i++) {
            // Two-byte packing happens only when the packing flag is set; a lead of 0x81 to 0xFE
            // and a trail from isGbkTrailByte, such as B0 A1, give 0xB0A1.
            if (packPairs && isGbkLeadByte(data[i]) && i + 1 < data.length
                    && isGbkTrailByte(data[i + 1])) {
                // GBK/GB18030 2-byte character
                if (isFourByteSequence(data[i], data[i + 1]) && i + 3 < data.length
                        && isGbkLeadByte(data[i + 2]) && (data[i + 3] & 0xFF) >= 0x30 && (data[i + 3] & 0xFF) <= 0x39) {
                    // GB18030 4-byte sequence
                    temp[count++] = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                    // The second codepoint packs the third and fourth bytes the same way as the
                    // first pair.
                    temp[count++] = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                    i += 3;
                } else {
                    // 2-byte character
                    temp[count++] = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                    // Skips the trail byte consumed by the pair.
                    i++;
                }
            } else if (packPairs && i + 3 < data.length && isFourByteSequence(data[i], data[i + 1])
                    && isGbkLeadByte(data[i + 2]) && (data[i + 3] & 0xFF) >= 0x30 && (data[i + 3] & 0xFF) <= 0x39) {
                // GB18030 4-byte sequence
                temp[count++] = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                // Only when packing was requested: 81 30 81 30 then gives 0x8130 and 0x8130.
                temp[count++] = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                // Advances past the remaining three bytes of the four-byte group.
                i += 3;
            } else {
                // Single byte
                temp[count++] = data[i] & 0xFF;
            }
        }

        // As in gridCodepoints, only the first outLen[0] entries are meaningful.
        codepoints[0] = temp;
        outLen[0] = count;
        return ErrorCode.SUCCESS;
    }

    /**
     * Checks if a byte is a GBK lead byte.
     */
    private static boolean isGbkLeadByte(byte c) {
        int b = c & 0xFF;
        // Covers every byte from 0x81 to 0xFE, a wider range than isGbLeadByte.
        return b >= 0x81 && b <= 0xFE;
    }

    /**
     * Checks if a byte is a GBK trail byte.
     */
    private static boolean isGbkTrailByte(byte c) {
        int b = c & 0xFF;
        // 0x7F and the digits 0x30 to 0x39 are excluded.
        return (b >= 0x40 && b <= 0x7E) || (b >= 0x80 && b <= 0xFE);
    }

    /**
     * Checks if this is the start of a GB18030 4-byte sequence.
     */
    private static boolean isFourByteSequence(byte lead, byte trail) {
        // Only the first two bytes are tested here; callers must also check that the third byte is
        // a lead byte and the fourth a digit 0x30 to 0x39.
        return (lead & 0xFF) >= 0x81 && (lead & 0xFF) <= 0xFE
                && (trail & 0xFF) >= 0x30 && (trail & 0xFF) <= 0x39;
    }
}
