/*
 * Encodes Grid Matrix symbols (AIMD014 Rev. 1.63) for ZintEncoder, as zint 2.11.1 does. Each
 * segment's text becomes codepoints, GB 2312 characters packed into one value of two bytes (the
 * default character set, ECI 29) unless the segment's ECI names another set; text that GB 2312
 * cannot hold is given the first ECI that can, with a warning. A cost search picks one of six
 * modes for every codepoint: Chinese, numeral, lower case, upper case, mixed or byte, where the
 * three letter modes shift to control and punctuation characters. The bit stream is cut into
 * 7-bit codewords. The version (1 to 13 layers of macromodules around the centre) and the
 * error-correction level (1 to 5) follow from the codeword count unless option2 and option1 fix
 * them. Reed-Solomon blocks over GF(2^7) follow the data, interleaved one codeword of each block
 * at a time, and each 6 x 6 macromodule, taken in a spiral from the centre, holds two codewords,
 * two bits of layer information and, in a checkerboard, a dark frame.
 */
package com.cyririx.symbology.gridmatrix;

import com.cyririx.codec.CodepointConverter;
import com.cyririx.codec.ModePath;
import com.cyririx.codec.ReedSolomonEncoder;
import com.cyririx.enums.ErrorCode;
import com.cyririx.enums.InputMode;
import com.cyririx.models.ZintSegment;
import com.cyririx.models.ZintStructApp;
import com.cyririx.models.ZintSymbol;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class GridMatrixEncoder {

    /**
     * One line per version, 1 to 13 (table A.1): the length n1 of the longer blocks, how many
     * blocks have that length and how many are one codeword shorter, then for each of the five
     * levels the parity length e1 of the first b3 blocks and the parity length e2 of the rest.
     * Versions 1 and 2 never go below levels 4 and 2 (see encode); version 1's level 1 is
     * written as all parity, no data.
     */
    private static final String VERSION_TABLE = """
            18 1 0:18 1 0|3 1 0|5 1 0|7 1 0|9 1 0
            50 1 0:5 1 0|10 1 0|15 1 0|20 1 0|25 1 0
            98 1 0:9 1 0|19 1 0|29 1 0|39 1 0|49 1 0
            81 2 0:8 2 0|16 2 0|24 2 0|32 2 0|41 1 40
            121 2 0:12 2 0|24 2 0|36 2 0|48 2 0|61 1 60
            113 2 1:11 3 0|23 1 22|34 2 33|45 3 0|57 1 56
            113 2 2:12 1 11|23 2 22|34 3 33|45 4 0|57 1 56
            116 3 2:12 2 11|23 5 0|35 3 34|47 1 46|58 4 57
            121 2 4:12 6 0|24 6 0|36 6 0|48 6 0|61 1 60
            126 7 0:13 4 12|26 1 25|38 5 37|51 2 50|63 7 0
            118 5 4:12 6 11|24 4 23|36 2 35|47 9 0|59 7 58
            125 10 0:13 5 12|25 10 0|38 5 37|50 10 0|63 5 62
            122 6 6:13 1 12|25 3 24|37 5 36|49 7 48|61 9 60
            """;

    /** Per version: n1, the count of n1-long blocks and the count of (n1 - 1)-long blocks. */
    private static final int[][] BLOCKS = new int[13][];
    /** Per version and level (index 0 is level 1): e1, b3 and e2. */
    private static final int[][][] PARITY = new int[13][5][];
    /** Per level and version: the data codewords, all codewords less the parity. */
    private static final int[][] DATA_CODEWORDS = new int[5][13];

    /**
     * The most data codewords zint lets each version hold, which decides whether a forced version
     * is too small: level 1's room, but level 4's for version 1 and level 2's for versions 2 and
     * 3.
     */
    private static final int[] MAX_CODEWORDS = {11, 40, 79, 146, 218, 305, 405, 521, 650, 794,
        953, 1125, 1313};

    static {
        String[] lines = VERSION_TABLE.strip().split("\n");
        for (int v = 0; v < 13; v++) {
            String[] parts = lines[v].split("[:|]");
            BLOCKS[v] = numbers(parts[0]);
            int total = BLOCKS[v][0] * (BLOCKS[v][1] + BLOCKS[v][2]) - BLOCKS[v][2];
            for (int level = 0; level < 5; level++) {
                int[] p = numbers(parts[level + 1]);
                PARITY[v][level] = p;
                int blocks = BLOCKS[v][1] + BLOCKS[v][2];
                DATA_CODEWORDS[level][v] = total - p[0] * p[1] - p[2] * (blocks - p[1]);
            }
        }
    }

    private static int[] numbers(String text) {
        return Arrays.stream(text.trim().split(" +")).mapToInt(Integer::parseInt).toArray();
    }

    /** Mode indexes, in the order of the cost tables below. */
    private static final int CHINESE = 0, NUMERAL = 1, LOWER = 2, UPPER = 3, MIXED = 4, BYTE = 5;
    /** Not a mode: the end of a segment's data, as a target of the type conversion codes. */
    private static final int END = 6;
    /**
     * Bits to open each mode from the start: the 4-bit indicator, plus the 2-bit numeral padding
     * count or the 9-bit byte count.
     */
    private static final int[] OPEN_BITS = {4, 6, 4, 4, 4, 13};
    /**
     * Bits spent leaving mode k (row) for mode j (column), table 9, again with the padding count
     * or byte count that the new mode begins with.
     */
    private static final int[][] SWITCH_BITS = {
        {0, 15, 13, 13, 13, 22},
        {10, 0, 10, 10, 10, 19},
        {5, 7, 0, 5, 7, 16},
        {5, 7, 5, 0, 7, 16},
        {10, 12, 10, 10, 0, 19},
        {4, 6, 4, 4, 4, 0}};
    /** Bits of each mode's end-of-data code. */
    private static final int[] CLOSE_BITS = {13, 10, 5, 5, 10, 4};
    /** Costs are counted in sixths of a bit, so that a numeral's share of a group is whole. */
    private static final int UNIT = 6;

    /** Mixed mode values 0 to 62; upper and lower case take 0 to 25 and space as 26. */
    private static final String MIXED_SET =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz ";
    /** Table 7: shift values 32 to 63; 0 to 31 are the control characters of the same value. */
    private static final String SHIFT_SET = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
    /** The characters that may stand between the digits of a numeral group, CR for CR LF. */
    private static final String NUMERAL_PUNCTUATION = " +-.,\r";

    /** option3 value (low byte) that asks for GB 2312 pairs to be packed in any input. */
    private static final int FULL_MULTIBYTE = 200;
    /** output options bit that asks for the reader-initialisation character (FNC3). */
    private static final int READER_INIT = 0x0010;
    /** The longest bit stream: 1313 codewords of 7 bits. */
    private static final int MAX_BITS = 9191;

    /**
     * Character sets of the ECIs that CodepointConverter has no entry for, or maps otherwise than
     * zint does (ECI 28 is Big5 in zint, GB 2312 in the converter); 170 is ISO 646 invariant,
     * ASCII less INVARIANT_MISSING.
     */
    private static final int[] OTHER_ECIS = {25, 27, 28, 33, 34, 35, 170};
    private static final String[] OTHER_CHARSETS = {"UTF-16BE", "US-ASCII", "Big5", "UTF-16LE",
        "UTF-32BE", "UTF-32LE", "US-ASCII"};
    /** The ASCII characters that ISO 646 leaves to national variants. */
    private static final String INVARIANT_MISSING = "#$@[\\]^`{|}~";

    private GridMatrixEncoder() {
    }

    /**
     * Encodes the first segCount segments into symbol. option1 is the error-correction level
     * (1 to 5, raised to the version's least; otherwise the version's default), option2 the
     * version (1 to 13, otherwise the smallest that zint recommends for the data), option3 200
     * packs GB 2312 pairs in bytes taken as they are. Returns 0, WARN_USES_ECI when text needed
     * an ECI of its own, or an ErrorCode value, with the symbol's errtxt set.
     */
    public static int encode(ZintSymbol symbol, ZintSegment[] segments, int segCount) {
        int[] ecis = new int[segCount];
        for (int s = 0; s < segCount; s++) {
            int eci = segments[s].getEci();
            if (eci < 0 || eci == 1 || eci == 2 || eci == 14 || eci == 19 || eci > 999999) {
                symbol.setErrtxt("Invalid ECI code " + eci);
                return ErrorCode.ERROR_INVALID_OPTION;
            }
            ecis[s] = eci;
        }
        boolean dataMode = (symbol.getInputMode() & 0x07) == InputMode.DATA_MODE;
        boolean multibyte = (symbol.getOption3() & 0xFF) == FULL_MULTIBYTE;
        int[][] codepoints = new int[segCount][];
        int[] used = withDefaults(ecis);
        int status = toCodepoints(symbol, segments, used, dataMode, multibyte, codepoints);
        int first = 0;
        if (status == ErrorCode.ERROR_INVALID_DATA) {
            // Unicode text outside GB 2312 in a segment without an ECI: every segment without
            // one takes the first single-byte set that holds it (ECI 3 to 24), or else UTF-8.
            for (int s = 0; s < segCount; s++) {
                if (ecis[s] == 0 && !dataMode) {
                    ecis[s] = bestEci(segments[s]);
                    first = first == 0 ? ecis[s] : first;
                }
            }
            if (first != 0) {
                used = withDefaults(ecis);
                status = toCodepoints(symbol, segments, used, dataMode, multibyte, codepoints);
            }
        }
        if (status != ErrorCode.SUCCESS) {
            return status;
        }

        BitStream bits = new BitStream();
        status = appendHeader(symbol, bits);
        if (status != ErrorCode.SUCCESS) {
            return status;
        }
        for (int s = 0; s < segCount; s++) {
            if (used[s] > 811799) {
                symbol.setErrtxt("Invalid ECI");
                return ErrorCode.ERROR_INVALID_OPTION;
            }
        }
        for (int s = 0; s < segCount && bits.length <= MAX_BITS; s++) {
            appendSegment(bits, codepoints[s], chooseModes(codepoints[s]), used[s]);
        }
        if (bits.length > MAX_BITS) {
            symbol.setErrtxt("Input data too long");
            return ErrorCode.ERROR_TOO_LONG;
        }
        // Zero bits fill the last codeword.
        bits.append(0, (7 - bits.length % 7) % 7);
        int dataCount = bits.length / 7;

        int layers = 1;
        while (layers < 13 && DATA_CODEWORDS[autoLevel(layers) - 1][layers - 1] < dataCount) {
            layers++;
        }
        int forced = symbol.getOption2();
        boolean versionFixed = forced >= 1 && forced <= 13;
        if (versionFixed) {
            if (MAX_CODEWORDS[forced - 1] < dataCount) {
                symbol.setErrtxt("Input data too long for selected symbol size");
                return ErrorCode.ERROR_TOO_LONG;
            }
            layers = forced;
        }
        // Versions 1 and 2 have a least level: 4 and 2.
        int minLevel = layers == 1 ? 4 : layers == 2 ? 2 : 1;
        int level = symbol.getOption1();
        level = level >= 1 && level <= 5 ? Math.max(level, minLevel) : autoLevel(layers);
        if (dataCount > DATA_CODEWORDS[level - 1][layers - 1]) {
            // A forced version gives up level first, down to its least; then the version grows,
            // and at version 13 the level falls as far as it must.
            while (versionFixed && level > minLevel
                    && dataCount > DATA_CODEWORDS[level - 1][layers - 1]) {
                level--;
            }
            while (layers < 13 && dataCount > DATA_CODEWORDS[level - 1][layers - 1]) {
                layers++;
            }
            while (level > 1 && dataCount > DATA_CODEWORDS[level - 1][layers - 1]) {
                level--;
            }
        }
        if (dataCount > DATA_CODEWORDS[level - 1][12]) {
            symbol.setErrtxt("Input data too long for selected error correction level");
            return ErrorCode.ERROR_TOO_LONG;
        }

        byte[] words = interleave(bits, dataCount, layers, level);
        int size = 6 + layers * 12;
        byte[] grid = placeMacromodules(words, layers, level, size);
        symbol.setRows(size);
        symbol.setWidth(size);
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (grid[row * size + col] != 0) {
                    symbol.setModule(row, col);
                } else {
                    symbol.unsetModule(row, col);
                }
            }
        }
        if (first != 0) {
            symbol.setErrtxt("Encoded data includes ECI " + first);
            return ErrorCode.WARN_USES_ECI;
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * The ECIs the segments are encoded with: a segment without one that follows a segment with
     * an ECI other than GB 2312's is marked GB 2312 (29) again.
     */
    private static int[] withDefaults(int[] ecis) {
        int[] used = ecis.clone();
        for (int s = 1; s < used.length; s++) {
            if (used[s] == 0 && used[s - 1] != 0 && used[s - 1] != 29) {
                used[s] = 29;
            }
        }
        return used;
    }

    /** The level a version takes when option1 does not fix one: 5, 4, 4, then 3. */
    private static int autoLevel(int layers) {
        return layers == 1 ? 5 : layers <= 3 ? 4 : 3;
    }

    // ========== Codepoints ==========

    private static int length(ZintSegment segment) {
        return Math.min(segment.getLength(), segment.getSource().length);
    }

    /**
     * Turns each segment into codepoints, out[s]. Unicode text without an ECI, or with ECI 29,
     * becomes GB 2312 through CodepointConverter, two-byte characters packed into one value; text
     * with another ECI that has a character set becomes that set's bytes. UTF-8 (26) and ECIs
     * without a character set, such as 899 for binary data, keep their bytes, and so does data
     * mode, as in zint. With option3 200, GB 2312 pairs among kept bytes are packed too. Returns ERROR_INVALID_DATA for a character the set lacks.
     */
    private static int toCodepoints(ZintSymbol symbol, ZintSegment[] segments, int[] ecis,
                                    boolean dataMode, boolean multibyte, int[][] out) {
        for (int s = 0; s < ecis.length; s++) {
            ZintSegment segment = segments[s];
            int eci = ecis[s];
            int[][] converted = new int[1][];
            int[] count = new int[1];
            if (!dataMode && (eci == 0 || eci == 29)) {
                if (CodepointConverter.convertToCodepoints(142, eci, segment.getSource(),
                        length(segment), converted, count) == 0) {
                    out[s] = Arrays.copyOf(converted[0], count[0]);
                    continue;
                }
                symbol.setErrtxt("Invalid character in input data");
                return ErrorCode.ERROR_INVALID_DATA;
            }
            byte[] bytes;
            if (!dataMode && hasCharset(eci)) {
                bytes = charsetBytes(segment, eci);
                if (bytes == null) {
                    symbol.setErrtxt("Invalid character in input data for ECI " + eci);
                    return ErrorCode.ERROR_INVALID_DATA;
                }
            } else {
                bytes = Arrays.copyOf(segment.getSource(), length(segment));
            }
            CodepointConverter.dispatchCodepoints(142, bytes, bytes.length, converted, count,
                    multibyte);
            out[s] = Arrays.copyOf(converted[0], count[0]);
        }
        return ErrorCode.SUCCESS;
    }

    /** Whether zint converts text to a character set for this ECI: 3 to 35 but 26, and 170. */
    private static boolean hasCharset(int eci) {
        return (eci >= 3 && eci <= 35 && eci != 26) || eci == 170;
    }

    /** The segment's text in the character set of eci, or null if a character is missing. */
    private static byte[] charsetBytes(ZintSegment segment, int eci) {
        String text = new String(segment.getSource(), 0, length(segment), StandardCharsets.UTF_8);
        int other = Arrays.binarySearch(OTHER_ECIS, eci);
        if (other >= 0) {
            Charset charset = Charset.forName(OTHER_CHARSETS[other]);
            boolean invariant = eci != 170
                    || text.chars().noneMatch(c -> INVARIANT_MISSING.indexOf(c) >= 0);
            boolean held = invariant && charset.newEncoder().canEncode(text);
            return held ? text.getBytes(charset) : null;
        }
        int[][] converted = new int[1][];
        int[] count = new int[1];
        if (CodepointConverter.convertToCodepoints(142, eci, segment.getSource(), length(segment),
                converted, count) != 0) {
            return null;
        }
        int[] values = Arrays.copyOf(converted[0], count[0]);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** The first ECI of 3 to 24 (not 14, 19 or 20) whose set holds the text, else 26. */
    private static int bestEci(ZintSegment segment) {
        for (int eci = 3; eci <= 24; eci++) {
            if (eci != 14 && eci != 19 && eci != 20 && charsetBytes(segment, eci) != null) {
                return eci;
            }
        }
        return 26;
    }

    // ========== Mode choice ==========

    /**
     * Picks a mode index for each codepoint by dynamic programming over the six modes, as zint
     * does: for every prefix, the cheapest cost of ending in each mode, and which mode the last
     * codepoint took on that path. The letter modes reach control characters through a shift.
     */
    private static int[] chooseModes(int[] cp) {
        int n = cp.length;
        // from[i][j]: the mode (index + 1) of codepoint i on the cheapest path that is in mode j
        // after it, or 0 while no path is known.
        byte[][] from = new byte[n][6];
        int[] prev = new int[6];
        int[] cur = new int[6];
        for (int j = 0; j < 6; j++) {
            prev[j] = OPEN_BITS[j] * UNIT;
        }
        int numeralEnd = 0, numeralCost = 0, byteCount = 0;
        for (int i = 0; i < n; i++) {
            Arrays.fill(cur, 0);
            int c = cp[i];
            boolean wide = c > 0xFF;
            boolean digit = isDigit(c);
            boolean lower = c >= 'a' && c <= 'z';
            boolean upper = c >= 'A' && c <= 'Z';
            boolean space = c == ' ';
            boolean control = !wide && !digit && !lower && !upper && !space && c < 0x7F;
            boolean next = i + 1 < n;
            // Chinese mode takes two digits, or CR LF, in one 13-bit value.
            boolean half = (digit && next && isDigit(cp[i + 1]))
                    || (c == '\r' && next && cp[i + 1] == '\n');
            cur[CHINESE] = prev[CHINESE] + (half ? 13 * UNIT / 2 : 13 * UNIT);
            from[i][CHINESE] = CHINESE + 1;
            // Byte mode takes anything, a packed GB value as two bytes; a block holds at most 512
            // bytes. The count runs over all codepoints, whichever mode they take.
            if (byteCount == 512 || (wide && byteCount == 511)) {
                cur[BYTE] = OPEN_BITS[BYTE] * UNIT;
                if (wide && byteCount == 511) {
                    cur[BYTE] += 8 * UNIT;
                    wide = false;
                }
                byteCount = 0;
            }
            cur[BYTE] += prev[BYTE] + (wide ? 16 : 8) * UNIT;
            from[i][BYTE] = BYTE + 1;
            byteCount += wide ? 2 : 1;
            if (i >= numeralEnd) {
                int group = numeralGroup(cp, i);
                numeralEnd = group >> 6;
                numeralCost = group & 0x3F;
            }
            if (i < numeralEnd) {
                cur[NUMERAL] = prev[NUMERAL] + numeralCost;
                from[i][NUMERAL] = NUMERAL + 1;
            }
            if (control) {
                // A shift code and the 6-bit shift value.
                cur[LOWER] = prev[LOWER] + (7 + 6) * UNIT;
                cur[UPPER] = prev[UPPER] + (7 + 6) * UNIT;
                cur[MIXED] = prev[MIXED] + (10 + 6) * UNIT;
                from[i][LOWER] = LOWER + 1;
                from[i][UPPER] = UPPER + 1;
                from[i][MIXED] = MIXED + 1;
            } else {
                if (lower || space) {
                    cur[LOWER] = prev[LOWER] + 5 * UNIT;
                    from[i][LOWER] = LOWER + 1;
                }
                if (upper || space) {
                    cur[UPPER] = prev[UPPER] + 5 * UNIT;
                    from[i][UPPER] = UPPER + 1;
                }
                if (digit || lower || upper || space) {
                    cur[MIXED] = prev[MIXED] + 6 * UNIT;
                    from[i][MIXED] = MIXED + 1;
                }
            }
            if (i == n - 1) {
                for (int j = 0; j < 6; j++) {
                    if (from[i][j] != 0) {
                        cur[j] += CLOSE_BITS[j] * UNIT;
                    }
                }
            }
            // A new mode may start after this codepoint.
            ModePath.relaxSwitches(from[i], cur, (k, j) -> SWITCH_BITS[k][j] * UNIT);
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return ModePath.trace(from, prev);
    }

    /**
     * The numeral group starting at i, as zint estimates it: up to three digits within four
     * codepoints, with at most one punctuation character (or CR LF) between them. Returns
     * (end << 6) | cost per codepoint in sixths of a bit, the group's 10 bits (20 with the
     * punctuation value) shared over its codepoints; 0 if i starts no group.
     */
    private static int numeralGroup(int[] cp, int i) {
        int n = cp.length;
        int digits = 0;
        int punctuation = 0;
        int punctuationAt = 0;
        int k = i;
        for (; k < n && k < i + 4 && digits < 3; k++) {
            if (isDigit(cp[k])) {
                digits++;
            } else if (punctuation == 0 && cp[k] != '\r' && isNumeralPunctuation(cp[k])) {
                punctuation = 1;
                punctuationAt = k;
            } else if (punctuation == 0 && k < n - 1 && cp[k] == '\r' && cp[k + 1] == '\n') {
                k++;
                punctuation = 2;
                punctuationAt = k;
            } else {
                break;
            }
        }
        if (digits == 0) {
            return 0;
        }
        // Punctuation cannot end a group.
        if (punctuation != 0 && punctuationAt == k - 1) {
            punctuation = 0;
        }
        int cost = punctuation == 0 ? 10 * UNIT / digits : 20 * UNIT / (digits + punctuation);
        return ((i + digits + punctuation) << 6) | cost;
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNumeralPunctuation(int c) {
        return c < 0x80 && NUMERAL_PUNCTUATION.indexOf(c) >= 0;
    }

    // ========== Bit stream ==========

    /** Growable bit buffer, most significant bit first, whose fields can be rewritten later. */
    private static final class BitStream {
        byte[] bits = new byte[256];
        int length;

        void append(int value, int count) {
            if (length + count > bits.length) {
                bits = Arrays.copyOf(bits, Math.max(bits.length * 2, length + count));
            }
            put(length, value, count);
            length += count;
        }

        /** Writes the count low bits of value at position, most significant first. */
        void put(int position, int value, int count) {
            for (int i = 0; i < count; i++) {
                bits[position + i] = (byte) ((value >> (count - 1 - i)) & 1);
            }
        }

        /** The 7-bit codeword at index. */
        int codeword(int index) {
            int value = 0;
            for (int i = 0; i < 7; i++) {
                value = (value << 1) | bits[index * 7 + i];
            }
            return value;
        }
    }

    /**
     * Writes FNC3 for reader initialisation (only in the first symbol of a structured append)
     * and the structured append header, FNC2 with the file ID (0 to 255), count - 1 and
     * index - 1, after checking them as zint does.
     */
    private static int appendHeader(ZintSymbol symbol, BitStream bits) {
        ZintStructApp app = symbol.getStructApp();
        boolean structured = app != null && app.getCount() != 0;
        if (structured) {
            if (app.getCount() < 2 || app.getCount() > 16) {
                symbol.setErrtxt("Structured Append count out of range (2-16)");
                return ErrorCode.ERROR_INVALID_OPTION;
            }
            if (app.getIndex() < 1 || app.getIndex() > app.getCount()) {
                symbol.setErrtxt("Structured Append index out of range (1-" + app.getCount() + ")");
                return ErrorCode.ERROR_INVALID_OPTION;
            }
            if (app.getId().length() > 3) {
                symbol.setErrtxt("Structured Append ID too long (3 digit maximum)");
                return ErrorCode.ERROR_INVALID_OPTION;
            }
            if (!app.getId().chars().allMatch(GridMatrixEncoder::isDigit)) {
                symbol.setErrtxt("Invalid Structured Append ID (digits only)");
                return ErrorCode.ERROR_INVALID_OPTION;
            }
        }
        int id = structured && !app.getId().isEmpty() ? Integer.parseInt(app.getId()) : 0;
        if (id > 255) {
            symbol.setErrtxt("Structured Append ID '" + app.getId() + "' out of range (0-255)");
            return ErrorCode.ERROR_INVALID_OPTION;
        }
        boolean reader = (symbol.getOutputOptions() & READER_INIT) != 0;
        if (reader && (!structured || app.getIndex() == 1)) {
            bits.append(10, 4);
        }
        if (structured) {
            bits.append(9, 4);
            bits.append(id, 8);
            bits.append(app.getCount() - 1, 4);
            bits.append(app.getIndex() - 1, 4);
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Appends one segment: its ECI header, then the codepoints in their modes, each change of
     * mode written as a type conversion code, and the end-of-data code of the last mode.
     */
    private static void appendSegment(BitStream bits, int[] cp, int[] modes, int eci) {
        if (eci != 0) {
            // Table 8: indicator 1100, then 11, 2 + 15 or 2 + 20 bits by size.
            bits.append(12, 4);
            if (eci <= 1023) {
                bits.append(eci, 11);
            } else if (eci <= 32767) {
                bits.append(2, 2);
                bits.append(eci, 15);
            } else {
                bits.append(3, 2);
                bits.append(eci, 20);
            }
        }
        int n = cp.length;
        int mode = END;
        // Where the current numeral run's padding count or byte block's count goes, the digits
        // of the last numeral group and the bytes of the current block.
        int field = 0, digits = 0, count = 0;
        for (int sp = 0; sp < n && bits.length <= MAX_BITS; ) {
            int next = modes[sp];
            if (next != mode) {
                closeRun(bits, mode, field, digits, count);
                appendConversion(bits, mode, next);
                mode = next;
                field = bits.length;
                if (mode == NUMERAL) {
                    bits.append(0, 2);
                } else if (mode == BYTE) {
                    bits.append(0, 9);
                    count = 0;
                }
            }
            int c = cp[sp];
            boolean more = sp + 1 < n;
            switch (mode) {
                case CHINESE: {
                    // 13 bits: GB 2312 rows 0xA1-0xA9 and 0xB0-0xF7 as 0x60 per row, then CR LF,
                    // single bytes from 7777, and digit pairs from 8033.
                    int value;
                    if (c > 0xFF) {
                        int row = c >> 8;
                        int rowValue = row <= 0xA9 ? row - 0xA1 : row - 0xB0 + 9;
                        value = 0x60 * rowValue + (c & 0xFF) - 0xA0;
                    } else if (more && c == '\r' && cp[sp + 1] == '\n') {
                        value = 7776;
                        sp++;
                    } else if (more && isDigit(c) && isDigit(cp[sp + 1])) {
                        value = 8033 + 10 * (c - '0') + cp[sp + 1] - '0';
                        sp++;
                    } else {
                        value = 7777 + c;
                    }
                    bits.append(value, 13);
                    sp++;
                    break;
                }
                case NUMERAL: {
                    // Up to three digits in 10 bits, zeros filling the end of the last group;
                    // one punctuation value 1000-1017 before the digits gives the character and
                    // how many digits precede it.
                    int[] group = new int[3];
                    int taken = 0;
                    int punctuation = -1;
                    int place = -1;
                    int start = sp;
                    do {
                        if (isDigit(cp[sp])) {
                            group[taken++] = cp[sp] - '0';
                        } else if (place == -1 && cp[sp] != '\r' && isNumeralPunctuation(cp[sp])) {
                            punctuation = cp[sp];
                            place = taken;
                        } else if (place == -1 && sp < n - 1 && cp[sp] == '\r'
                                && cp[sp + 1] == '\n') {
                            punctuation = '\r';
                            place = taken;
                            sp++;
                        } else {
                            break;
                        }
                        sp++;
                    } while (taken < 3 && sp < n && modes[sp] == NUMERAL);
                    if (sp == start) {
                        // The mode choice never gives a numeral run a character it cannot take;
                        // were it to, Chinese mode takes it rather than looping here.
                        modes[sp] = CHINESE;
                        continue;
                    }
                    digits = taken;
                    if (place != -1) {
                        int kind = NUMERAL_PUNCTUATION.indexOf(punctuation);
                        bits.append(1000 + 3 * kind + place, 10);
                    }
                    bits.append(group[0] * 100 + group[1] * 10 + group[2], 10);
                    break;
                }
                case BYTE: {
                    if (count == 512 || (c > 0xFF && count == 511)) {
                        // A full block: its count, then a new block (a GB value split over both).
                        if (c > 0xFF && count == 511) {
                            bits.append(c >> 8, 8);
                            c &= 0xFF;
                            count++;
                        }
                        bits.put(field, count - 1, 9);
                        bits.append(7, 4);
                        field = bits.length;
                        bits.append(0, 9);
                        count = 0;
                    }
                    bits.append(c, c > 0xFF ? 16 : 8);
                    count += c > 0xFF ? 2 : 1;
                    sp++;
                    break;
                }
                default: {
                    // Letter modes: 6 bits in mixed mode, 5 in upper or lower case; anything else
                    // is shifted, 1014 (10 bits) or 125 (7 bits) before its 6-bit shift value.
                    int value = MIXED_SET.indexOf(c);
                    if (mode == UPPER) {
                        value = c >= 'A' && c <= 'Z' ? c - 'A' : c == ' ' ? 26 : -1;
                    } else if (mode == LOWER) {
                        value = c >= 'a' && c <= 'z' ? c - 'a' : c == ' ' ? 26 : -1;
                    }
                    if (value >= 0) {
                        bits.append(value, mode == MIXED ? 6 : 5);
                    } else {
                        bits.append(mode == MIXED ? 1014 : 125, mode == MIXED ? 10 : 7);
                        bits.append(c < 32 ? c : 32 + SHIFT_SET.indexOf(c), 6);
                    }
                    sp++;
                    break;
                }
            }
        }
        closeRun(bits, mode, field, digits, count);
        appendConversion(bits, mode, END);
    }

    /**
     * Fills in the field a run reserved when it began: a numeral run's padding count (2, 1 or 0
     * digits in its last group), a byte block's length less one.
     */
    private static void closeRun(BitStream bits, int mode, int field, int digits, int count) {
        if (mode == NUMERAL && digits > 0) {
            bits.put(field, 3 - digits, 2);
        } else if (mode == BYTE) {
            bits.put(field, count - 1, 9);
        }
    }

    /** Table 9 type conversion code from mode (END at the start) to next (END for the end). */
    private static void appendConversion(BitStream bits, int mode, int next) {
        switch (mode) {
            case CHINESE:
                bits.append(next == END ? 8160 : 8160 + next, 13);
                break;
            case NUMERAL:
                bits.append(next == END ? 1018 : next == CHINESE ? 1019 : 1018 + next, 10);
                break;
            case LOWER:
            case UPPER:
                if (next == MIXED || next == BYTE) {
                    bits.append(next == MIXED ? 124 : 126, 7);
                } else {
                    int code = next == END ? 27 : next == CHINESE ? 28 : next == NUMERAL ? 29 : 30;
                    bits.append(code, 5);
                }
                break;
            case MIXED:
                bits.append(next == END ? 1008 : next == BYTE ? 1015 : 1009 + next, 10);
                break;
            default:
                // From the start or after a byte block: a 4-bit mode indicator, 0 for the end.
                bits.append(next == END ? 0 : next + 1, 4);
                break;
        }
    }

    // ========== Error correction and interleaving ==========

    /**
     * Cuts the bit stream into codewords, pads them to the level's capacity (a zero, then 0x7E
     * and 0 by turns), adds each block's Reed-Solomon parity and interleaves the blocks: the
     * first codeword of every block, then the second, and so on; only the longer blocks have a
     * last one.
     */
    private static byte[] interleave(BitStream bits, int dataCount, int layers, int level) {
        byte[] data = new byte[DATA_CODEWORDS[level - 1][layers - 1]];
        for (int i = 0; i < data.length; i++) {
            boolean filler = i > dataCount && (i & 1) == 1;
            data[i] = (byte) (i < dataCount ? bits.codeword(i) : filler ? 0x7E : 0);
        }
        int[] blocks = BLOCKS[layers - 1];
        int[] parity = PARITY[layers - 1][level - 1];
        int count = blocks[1] + blocks[2];
        byte[] words = new byte[blocks[0] * count - blocks[2]];
        byte[] block = new byte[blocks[0]];
        ReedSolomonEncoder rs = ReedSolomonEncoder.create(0x89, 128);
        for (int b = 0, in = 0; b < count; b++) {
            int length = b < blocks[1] ? blocks[0] : blocks[0] - 1;
            int parityLength = b < parity[1] ? parity[0] : parity[2];
            int dataLength = length - parityLength;
            System.arraycopy(data, in, block, 0, dataLength);
            rs.buildGenerator(parityLength, 1);
            rs.encode(dataLength, data, in, block, dataLength);
            in += dataLength;
            for (int j = 0; j < length; j++) {
                words[count * j + b] = block[j];
            }
        }
        return words;
    }

    // ========== Module placement ==========

    /**
     * Lays out the symbol as 0/1 modules. Macromodule (x, y) holds codewords 2k and 2k + 1,
     * where k counts in a spiral from the centre, ring by ring, each ring starting right of its
     * top left corner and running clockwise. Its inner 4 x 4 modules read, row by row, the two
     * layer-ID bits of its ring, then the 7 bits of codeword 2k + 1 and those of codeword 2k.
     * Macromodules whose x + y is even get a dark frame.
     */
    private static byte[] placeMacromodules(byte[] words, int layers, int level, int size) {
        byte[] grid = new byte[size * size];
        int modules = 1 + layers * 2;
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                int dx = x - layers;
                int dy = y - layers;
                int ring = Math.max(Math.abs(dx), Math.abs(dy));
                int k = spiralIndex(dx, dy, ring);
                // Layer ID: at level 1 the rings count down 3, 2, 1, 0, 3, ...; at the other
                // levels they count up from (5 - level) mod 4.
                int id = level == 1 ? 3 - ring % 4 : (ring + 5 - level) % 4;
                int value = (id << 14) | ((words[2 * k + 1] & 0x7F) << 7) | (words[2 * k] & 0x7F);
                for (int m = 0; m < 16; m++) {
                    int cell = (y * 6 + 1 + m / 4) * size + x * 6 + 1 + m % 4;
                    grid[cell] = (byte) ((value >> (15 - m)) & 1);
                }
                if (((x + y) & 1) == 0) {
                    for (int i = 0; i < 6; i++) {
                        grid[(y * 6) * size + x * 6 + i] = 1;
                        grid[(y * 6 + 5) * size + x * 6 + i] = 1;
                        grid[(y * 6 + i) * size + x * 6] = 1;
                        grid[(y * 6 + i) * size + x * 6 + 5] = 1;
                    }
                }
            }
        }
        return grid;
    }

    /**
     * Position in the spiral of the macromodule at (dx, dy) from the centre, in ring ring: the
     * (2 ring - 1)^2 of the inner rings, then along the top, down the right side, back along the
     * bottom and up the left side.
     */
    private static int spiralIndex(int dx, int dy, int ring) {
        if (ring == 0) {
            return 0;
        }
        int base = (2 * ring - 1) * (2 * ring - 1);
        if (dy == -ring && dx > -ring) {
            return base + dx + ring - 1;
        }
        if (dx == ring) {
            return base + 2 * ring + dy + ring - 1;
        }
        if (dy == ring) {
            return base + 4 * ring + ring - 1 - dx;
        }
        return base + 6 * ring + ring - 1 - dy;
    }
}
