/*
 * Encodes Han Xin Code symbols (ISO/IEC 20830) for ZintEncoder. Each segment's text becomes
 * codepoints, with GB 18030 characters packed into one value (two bytes) or two values (four
 * bytes), and a cost search gives every codepoint the mode that keeps the bit stream shortest:
 * numeric, text, binary, region one or two Chinese, double-byte or four-byte. A segment with an
 * ECI starts with an ECI header. The smallest version that holds the codewords is chosen unless
 * option2 forces one, and spare capacity raises the error-correction level unless option1 fixes
 * it. Reed-Solomon blocks from table D1 follow the data, the codewords are interleaved in batches
 * of 13 and laid row by row into the cells the finder, alignment and function-information
 * patterns leave free. Last come the mask, the best of four or the one option3 asks for, and the
 * function information that names version, level and mask.
 */
package com.cyririx.symbology.hanxin;

import com.cyririx.codec.CodepointConverter;
import com.cyririx.codec.ModePath;
import com.cyririx.codec.ReedSolomonEncoder;
import com.cyririx.enums.ErrorCode;
import com.cyririx.enums.InputMode;
import com.cyririx.models.ZintSegment;
import com.cyririx.models.ZintSymbol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class HanXinEncoder {

    /**
     * One line per version, 1 to 84: the alignment spacings k, r and m of Annex A (unused below
     * version 4), then for each of the four levels the Reed-Solomon block groups of table D1, as
     * triples of block count, data codewords per block and parity codewords per block.
     */
    private static final String VERSION_TABLE = """
            0 0 0:1 21 4|1 17 8|1 13 12|1 9 16
            0 0 0:1 31 6|1 25 12|1 19 18|1 15 22
            0 0 0:1 42 8|1 34 16|1 26 24|1 20 30
            14 15 1:1 46 8|1 38 16|1 30 24|1 22 32
            16 15 1:1 57 12|1 49 20|1 37 32|1 14 20 1 13 22
            16 17 1:1 70 14|1 58 26|1 24 20 1 22 18|1 16 24 1 18 26
            17 18 1:1 84 16|1 70 30|1 26 22 1 28 24|2 14 20 1 12 20
            18 19 1:1 99 18|1 40 18 1 41 18|1 31 26 1 32 28|2 16 24 1 15 22
            19 20 1:1 114 22|2 48 20|2 24 20 1 26 22|2 18 28 1 18 26
            20 21 1:1 131 24|1 52 22 1 57 24|2 27 24 1 29 24|2 21 32 1 19 30
            14 15 2:1 135 26|1 56 24 1 57 24|2 28 24 1 31 26|2 22 32 1 21 32
            15 15 2:1 153 28|1 62 26 1 65 28|2 32 28 1 33 28|3 17 26 1 22 30
            16 15 2:1 86 16 1 85 16|1 71 30 1 72 30|2 37 32 1 35 30|3 20 30 1 21 32
            16 17 2:1 94 18 1 95 18|2 51 22 1 55 24|3 30 26 1 31 26|4 18 28 1 17 24
            17 17 2:1 104 20 1 105 20|2 57 24 1 61 26|3 33 28 1 36 30|4 20 30 1 19 30
            17 19 2:1 115 22 1 114 22|2 65 28 1 61 26|3 38 32 1 33 30|5 19 28 1 14 24
            18 19 2:1 126 24 1 125 24|2 70 30 1 69 30|4 33 28 1 29 26|5 20 30 1 19 30
            19 19 2:1 136 26 1 137 26|3 56 24 1 59 26|5 35 30|6 18 28 1 21 28
            20 19 2:1 148 28 1 149 28|3 61 26 1 64 28|7 24 20 1 23 22|6 20 30 1 21 32
            20 21 2:3 107 20|3 65 28 1 72 30|7 26 22 1 23 22|7 19 28 1 20 32
            21 21 2:3 115 22|4 56 24 1 63 28|7 28 24 1 25 22|8 18 28 1 21 22
            16 17 3:2 116 22 1 122 24|4 56 24 1 72 30|7 28 24 1 32 26|8 18 28 1 24 30
            17 16 3:3 127 24|5 51 22 1 62 26|7 30 26 1 35 26|8 20 30 1 21 32
            17 18 3:2 135 26 1 137 26|5 56 24 1 59 26|7 33 28 1 30 28|11 16 24 1 19 26
            18 17 3:3 105 20 1 121 22|5 61 26 1 57 26|9 28 24 1 28 22|10 19 28 1 18 30
            18 19 3:2 157 30 1 150 28|5 65 28 1 61 26|8 33 28 1 34 30|10 19 28 2 15 26
            19 18 3:3 126 24 1 115 22|7 51 22 1 54 22|8 35 30 1 37 30|15 15 22 1 10 22
            19 20 3:4 105 20 1 103 20|7 56 24 1 45 18|10 31 26 1 27 26|10 17 26 3 20 28 1 21 28
            20 19 3:3 139 26 1 137 28|6 66 28 1 66 30|9 36 30 1 34 32|13 19 28 1 17 32
            20 21 3:6 84 16 1 82 16|6 70 30 1 68 30|7 35 30 3 33 28 1 32 28|13 20 30 1 20 28
            21 20 3:5 105 20 1 94 18|6 74 32 1 71 30|11 33 28 1 34 32|13 19 28 3 16 26
            17 17 4:4 127 24 1 126 24|7 66 28 1 66 30|12 30 24 1 24 28 1 24 30|15 19 28 1 17 32
            17 19 4:7 84 16 1 78 16|7 70 30 1 66 28|12 33 28 1 32 30|14 21 32 1 24 28
            18 17 4:5 117 22 1 117 24|8 66 28 1 58 26|11 38 32 1 34 32|15 20 30 2 17 26
            18 19 4:4 148 28 1 146 28|8 68 30 1 70 24|10 36 32 3 38 28|16 19 28 3 16 26
            19 17 4:4 126 24 2 135 26|8 70 28 2 43 26|13 32 28 2 41 30|17 19 28 3 15 26
            19 19 4:5 136 26 1 132 24|5 67 30 4 68 28 1 69 28|14 35 30 1 32 24|18 18 26 3 16 28 1 14 28
            19 21 4:3 142 26 3 141 28|8 70 30 1 73 32 1 74 32|12 34 30 3 34 26 1 35 28|18 21 32 1 27 30
            20 19 4:5 116 22 2 103 20 1 102 20|9 74 32 1 74 30|14 34 28 2 32 32 1 32 30|19 21 32 1 25 26
            20 21 4:7 116 22 1 117 22|11 65 28 1 58 24|15 38 32 1 27 28|20 20 30 1 20 32 1 21 32
            17 18 5:6 136 26 1 130 24|11 66 28 1 62 30|14 34 28 3 34 32 1 30 30|18 20 30 3 20 28 2 15 26
            17 20 5:5 105 20 2 115 22 2 116 22|10 75 32 1 73 32|16 38 32 1 27 28|22 19 28 2 16 30 1 19 30
            18 17 5:6 147 28 1 146 28|11 66 28 2 65 30|18 33 28 2 33 30|22 21 32 1 28 30
            18 19 5:6 116 22 3 125 24|11 75 32 1 68 30|13 35 28 6 34 32 1 30 30|23 21 32 1 26 30
            18 21 5:7 105 20 4 95 18|12 67 28 1 63 30 1 62 32|21 31 26 2 33 32|23 21 32 2 24 30
            19 18 5:10 116 22|12 74 32 1 78 30|18 37 32 1 39 30 1 41 28|25 21 32 1 27 28
            19 20 5:5 126 24 4 115 22 1 114 22|12 67 28 2 66 32 1 68 30|21 35 30 1 39 30|26 21 32 1 28 28
            19 22 5:9 126 24 1 117 22|13 75 32 1 68 30|20 35 30 3 35 28|27 21 32 1 28 30
            17 17 6:9 126 24 1 137 26|13 71 30 2 68 32|20 37 32 1 39 28 1 38 28|24 20 32 5 25 28
            17 19 6:8 147 28 1 141 28|10 73 32 4 74 30 1 73 30|16 36 32 6 39 30 1 37 30|27 21 32 3 20 26
            18 15 6:9 137 26 1 135 26|12 70 30 4 75 32|24 35 30 1 40 28|23 20 32 8 24 30
            18 17 6:14 95 18 1 86 18|13 73 32 3 77 30|24 35 30 2 35 28|26 21 32 5 21 30 1 23 30
            18 19 6:9 147 28 1 142 28|10 73 30 6 70 32 1 71 32|25 35 30 2 34 26|29 21 32 4 22 30
            18 21 6:11 126 24 1 131 24|16 74 32 1 79 30|25 38 32 1 25 30|33 21 32 1 28 28
            19 17 6:14 105 20 1 99 18|19 65 28 1 72 28|24 37 32 2 40 30 1 41 30|31 21 32 4 24 32
            19 19 6:10 147 28 1 151 28|15 71 30 3 71 32 1 73 32|24 37 32 3 38 30 1 39 30|36 19 30 3 29 26
            19 21 6:15 105 20 1 99 18|19 70 30 1 64 28|27 38 32 2 25 26|38 20 30 2 18 28
            17 18 7:14 105 20 1 113 22 1 114 22|17 67 30 3 92 32|30 35 30 1 41 30|36 21 32 1 26 30 1 27 30
            17 20 7:11 146 28 1 146 26|20 70 30 1 60 26|29 38 32 1 24 32|40 20 30 2 17 26
            18 15 7:3 137 26 1 136 26 10 126 24|22 65 28 1 75 30|30 37 32 1 51 30|42 20 30 1 21 30
            18 17 7:12 126 24 2 118 22 1 116 22|19 74 32 1 74 30 1 72 28|30 38 32 2 29 30|39 20 32 2 37 26 1 38 26
            18 19 7:12 126 24 3 136 26|21 70 30 2 65 28|34 35 30 1 44 32|42 20 30 2 19 28 2 18 28
            18 21 7:12 126 24 3 117 22 1 116 22|25 61 26 2 62 28|34 35 30 1 40 32 1 41 32|45 20 30 1 20 32 1 21 32
            19 16 7:15 105 20 2 115 22 2 116 22|25 65 28 1 72 28|18 35 30 17 37 32 1 50 32|42 20 30 6 19 28 1 15 28
            19 18 7:19 105 20 1 101 20|33 51 22 1 65 22|40 33 28 1 28 28|49 20 30 1 18 28
            17 17 8:18 105 20 2 117 22|26 65 28 1 80 30|35 35 30 3 35 28 1 36 28|52 18 28 2 38 30
            17 19 8:26 84 16|26 70 30|45 31 26 1 9 26|52 20 30
            17 21 8:16 126 24 1 114 22 1 115 22|23 70 30 3 65 28 1 66 28|40 35 30 1 43 30|46 20 30 7 19 28 1 16 28
            18 15 8:19 116 22 1 105 22|20 70 30 7 66 28 1 63 28|40 35 30 1 42 32 1 43 32|54 20 30 1 19 30
            18 17 8:17 126 24 2 115 22|24 70 30 4 74 32|48 31 26 2 18 26|54 19 28 6 15 26 1 14 26
            18 19 8:29 84 16|29 70 30|6 34 30 3 36 30 38 33 28|58 20 30
            18 21 8:16 147 28 1 149 28|31 66 28 1 37 26|48 33 28 1 23 26|53 20 30 6 19 28 1 17 28
            19 15 8:20 115 22 2 134 24|29 66 28 2 56 26 2 57 26|45 36 30 2 15 28|59 20 30 2 21 32
            19 17 8:17 147 28 1 134 26|26 70 30 5 75 32|47 35 30 1 48 32|64 18 28 2 33 30 1 35 30
            17 18 9:22 115 22 1 133 24|33 65 28 1 74 28|43 36 30 5 27 28 1 30 28|57 20 30 5 21 32 1 24 32
            17 20 9:18 136 26 2 142 26|33 66 28 2 49 26|48 35 30 2 38 28|64 20 30 1 20 32
            17 22 9:19 126 24 2 135 26 1 136 26|32 66 28 2 55 26 2 56 26|49 36 30 2 18 32|65 18 28 5 27 30 1 29 30
            18 15 9:20 137 26 1 130 26|30 75 32 2 71 32|46 35 30 6 39 32|3 12 30 70 19 28
            18 17 9:20 147 28|35 70 30|49 35 30 5 35 28|70 20 30
            18 19 9:21 136 26 1 155 28|34 70 30 1 64 28 1 65 28|54 35 30 1 45 30|68 20 30 3 18 28 1 19 28
            18 21 9:19 126 24 5 115 22 1 114 22|33 70 30 3 65 28 1 64 28|52 35 30 3 41 32 1 40 32|67 20 30 5 21 32 1 24 32
            18 23 9:2 150 28 21 136 26|32 70 30 6 65 28|52 38 32 2 27 32|73 20 30 2 22 32
            17 17 10:21 126 24 4 136 26|30 74 32 6 73 30|54 35 30 4 40 32|75 20 30 1 20 28
            17 19 10:30 105 20 1 114 22|3 45 22 55 47 20|2 26 26 62 33 28|79 18 28 4 33 30
            """;

    /** Per version (index 0 is version 1): k, r and m from Annex A. */
    private static final int[][] SPACING = new int[84][];
    /** Per version and level (index 0 is level 1): the triples of table D1. */
    private static final int[][][] BLOCKS = new int[84][4][];
    /** Per level and version: the data codewords, the sum of block count times data length. */
    private static final int[][] DATA_CODEWORDS = new int[4][84];
    /** Per version: data and parity codewords together, the same at every level. */
    private static final int[] TOTAL_CODEWORDS = new int[84];

    static {
        String[] lines = VERSION_TABLE.strip().split("\n");
        for (int v = 0; v < 84; v++) {
            String[] parts = lines[v].split("[:|]");
            SPACING[v] = numbers(parts[0]);
            for (int level = 0; level < 4; level++) {
                int[] groups = numbers(parts[level + 1]);
                int data = 0;
                int total = 0;
                for (int i = 0; i < groups.length; i += 3) {
                    data += groups[i] * groups[i + 1];
                    total += groups[i] * (groups[i + 1] + groups[i + 2]);
                }
                BLOCKS[v][level] = groups;
                DATA_CODEWORDS[level][v] = data;
                TOTAL_CODEWORDS[v] = total;
            }
        }
    }

    private static int[] numbers(String text) {
        return Arrays.stream(text.trim().split(" +")).mapToInt(Integer::parseInt).toArray();
    }

    /** Mode letters, in the order of the cost tables below. */
    private static final String MODES = "ntb12df";
    private static final int NUMERIC = 0, TEXT = 1, BINARY = 2, REGION1 = 3, REGION2 = 4,
            DOUBLE = 5, FOUR = 6;
    /**
     * Bits to open each mode: the 4-bit indicator, plus the 13-bit count for binary. Four-byte
     * mode repeats its indicator before every character, so that goes in its per-character cost.
     */
    private static final int[] OPEN_BITS = {4, 4, 17, 4, 4, 4, 0};
    /** Bits to close each mode, its terminator; binary and four-byte have none. */
    private static final int[] CLOSE_BITS = {10, 6, 0, 12, 12, 15, 0};
    /** Costs are counted in sixths of a bit, so that a digit's share of a 10-bit group is whole. */
    private static final int UNIT = 6;

    /**
     * Finder rows, leftmost module in bit 6: top left; top right and bottom left; bottom right.
     */
    private static final int[] FINDER_TOP_LEFT = {0x7F, 0x40, 0x5F, 0x50, 0x57, 0x57, 0x57};
    private static final int[] FINDER_CORNER = {0x7F, 0x01, 0x7D, 0x05, 0x75, 0x75, 0x75};
    private static final int[] FINDER_BOTTOM_RIGHT = {0x75, 0x75, 0x75, 0x05, 0x7D, 0x01, 0x7F};

    /** Grid cell flags: the module is dark; the cell belongs to a function pattern. */
    private static final byte DARK = 0x01, FUNCTION = 0x10;

    private HanXinEncoder() {
    }

    /**
     * Encodes the first segCount segments into symbol. option1 is the error-correction level
     * (1 to 4, otherwise level 1 raised while the data still fits), option2 the version (1 to
     * 84, otherwise the smallest that fits) and option3 may ask for a mask as (mask + 1) << 8.
     * Returns 0, or an ErrorCode value with the symbol's errtxt set.
     */
    public static int encode(ZintSymbol symbol, ZintSegment[] segments, int segCount) {
        boolean dataMode = (symbol.getInputMode() & 0x07) == InputMode.DATA_MODE;
        BitStream bits = new BitStream();
        for (int s = 0; s < segCount; s++) {
            int eci = segments[s].getEci();
            if (eci < 0 || eci > 999999) {
                symbol.setErrtxt("Invalid ECI " + eci);
                return ErrorCode.ERROR_INVALID_OPTION;
            }
            int[][] codepoints = new int[1][];
            int status = toCodepoints(symbol, segments[s], dataMode, codepoints);
            if (status != ErrorCode.SUCCESS) {
                return status;
            }
            int[] cp = codepoints[0];
            if (cp.length > 0) {
                appendSegment(bits, cp, chooseModes(cp), eci);
            }
        }
        int codewords = (bits.length + 7) >> 3;

        int level = symbol.getOption1();
        boolean levelFixed = level >= 1 && level <= 4;
        if (!levelFixed) {
            level = 1;
        }
        int version = 1;
        while (version <= 84 && DATA_CODEWORDS[level - 1][version - 1] < codewords) {
            version++;
        }
        if (version > 84) {
            symbol.setErrtxt("Input too long for selected error correction level");
            return ErrorCode.ERROR_TOO_LONG;
        }
        int forced = symbol.getOption2();
        if (forced >= 1 && forced <= 84) {
            if (forced < version) {
                symbol.setErrtxt("Input too long for selected symbol size");
                return ErrorCode.ERROR_TOO_LONG;
            }
            version = forced;
        }
        // The spare room of a larger version than needed buys a higher level, one step at a time.
        while (!levelFixed && level < 4 && codewords <= DATA_CODEWORDS[level][version - 1]) {
            level++;
        }

        byte[] data = Arrays.copyOf(bits.bytes, DATA_CODEWORDS[level - 1][version - 1]);
        byte[] stream = interleave(addParity(data, BLOCKS[version - 1][level - 1],
                TOTAL_CODEWORDS[version - 1]));

        int size = version * 2 + 21;
        byte[] grid = new byte[size * size];
        placeFunctionPatterns(grid, size, version);
        // Codeword bits go most significant first into the free cells, row by row; cells beyond
        // the last bit stay light.
        for (int i = 0, bit = 0; i < grid.length && bit < stream.length * 8; i++) {
            if (grid[i] == 0) {
                if ((stream[bit >> 3] & (0x80 >> (bit & 7))) != 0) {
                    grid[i] = DARK;
                }
                bit++;
            }
        }

        int mask = (symbol.getOption3() >> 8) & 0x0F;
        byte[] best;
        if (mask >= 1 && mask <= 4) {
            best = masked(grid, size, version, level, mask - 1);
        } else {
            // Mask 0 (none) first; a later mask wins only with a strictly lower penalty.
            best = masked(grid, size, version, level, 0);
            int bestPenalty = penalty(best, size);
            for (int m = 1; m < 4; m++) {
                byte[] candidate = masked(grid, size, version, level, m);
                int p = penalty(candidate, size);
                if (p < bestPenalty) {
                    best = candidate;
                    bestPenalty = p;
                }
            }
        }

        symbol.setRows(size);
        symbol.setWidth(size);
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (best[row * size + col] != 0) {
                    symbol.setModule(row, col);
                } else {
                    symbol.unsetModule(row, col);
                }
            }
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Turns one segment into codepoints, out[0]. Data mode takes each byte as it is. Otherwise
     * the UTF-8 text goes through CodepointConverter: without an ECI, text that Latin-1 can hold
     * becomes single bytes and anything else GB 18030; with one, the ECI's character set is
     * used. Only GB 18030 text keeps values above 0xFF, which the Chinese modes encode.
     */
    private static int toCodepoints(ZintSymbol symbol, ZintSegment segment, boolean dataMode,
                                    int[][] out) {
        byte[] source = segment.getSource();
        int length = segment.getLength();
        // ECI 899 declares 8-bit binary data, so its bytes are not text to convert either.
        if (dataMode || segment.getEci() == 899) {
            out[0] = new int[length];
            for (int i = 0; i < length; i++) {
                out[0][i] = source[i] & 0xFF;
            }
            return ErrorCode.SUCCESS;
        }
        String text = new String(source, 0, length, StandardCharsets.UTF_8);
        int eci = segment.getEci();
        int charsetEci = eci == 0 && text.chars().allMatch(c -> c <= 0xFF) ? 3 : eci;
        int[][] converted = new int[1][];
        int[] count = new int[1];
        int status = CodepointConverter.convertToCodepoints(116, charsetEci, source, length,
                converted, count);
        if (status != 0) {
            symbol.setErrtxt("Cannot convert input for ECI " + eci);
            return status == 8 ? ErrorCode.ERROR_INVALID_OPTION : ErrorCode.ERROR_INVALID_DATA;
        }
        int[] cp = Arrays.copyOf(converted[0], count[0]);
        if (charsetEci == 29 || charsetEci == 31) {
            // GB 2312 and GBK bytes are GB 18030 bytes too, so they are packed the same way.
            byte[] bytes = new byte[cp.length];
            for (int i = 0; i < cp.length; i++) {
                bytes[i] = (byte) cp[i];
            }
            CodepointConverter.dispatchCodepoints(116, bytes, bytes.length, converted, count, true);
            cp = Arrays.copyOf(converted[0], count[0]);
        }
        out[0] = cp;
        return ErrorCode.SUCCESS;
    }

    // ========== Mode choice ==========

    /**
     * Picks a mode letter for each codepoint by dynamic programming over the seven modes: for
     * every prefix, the cheapest cost of ending in each mode, and which mode the last codepoint
     * took on that path. Switching costs the closing bits of the old mode and the opening bits of
     * the new one, except that region one and region two pass directly into each other.
     */
    private static char[] chooseModes(int[] cp) {
        int n = cp.length;
        // from[i][j]: the mode (index + 1) of codepoint i on the cheapest path that is in mode j
        // after it, or 0 while no path is known.
        byte[][] from = new byte[n][7];
        int[] prev = new int[7];
        int[] cur = new int[7];
        for (int j = 0; j < 7; j++) {
            prev[j] = OPEN_BITS[j] * UNIT;
        }
        int numericEnd = 0, numericCost = 0, fourEnd = 0, textSubmode = 1;
        for (int i = 0; i < n; i++) {
            Arrays.fill(cur, 0);
            boolean text1;
            boolean text2;
            // Numeric: digits share 10-bit groups of three. The share is worked out once per run
            // of up to four digits ahead, as zint 2.11 does, so its mode choices are the same.
            if (i >= numericEnd) {
                int run = 0;
                while (i + run < n && run < 4 && isDigit(cp[i + run])) {
                    run++;
                }
                numericEnd = run == 0 ? 0 : i + run;
                numericCost = run == 1 ? 60 : run == 2 ? 30 : 20;
            }
            if (i < numericEnd) {
                cur[NUMERIC] = prev[NUMERIC] + numericCost;
                from[i][NUMERIC] = NUMERIC + 1;
                text1 = true;
                text2 = false;
            } else {
                text1 = text1Value(cp[i]) >= 0;
                text2 = text2Value(cp[i]) >= 0;
            }
            // Text: 6 bits, plus 6 more for a submode switch, tracked along the text path.
            if (text1 || text2) {
                if ((textSubmode == 1 && text2) || (textSubmode == 2 && text1)) {
                    cur[TEXT] = prev[TEXT] + 12 * UNIT;
                    textSubmode = text2 ? 2 : 1;
                } else {
                    cur[TEXT] = prev[TEXT] + 6 * UNIT;
                }
                from[i][TEXT] = TEXT + 1;
            } else {
                textSubmode = 1;
            }
            // Binary takes anything, a packed GB value as its two bytes.
            cur[BINARY] = prev[BINARY] + (cp[i] > 0xFF ? 16 : 8) * UNIT;
            from[i][BINARY] = BINARY + 1;
            // Four-byte: indicator and 21 bits per pair of codepoints, half on each.
            if (i >= fourEnd) {
                fourEnd = i + 1 < n && isFourByte(cp[i], cp[i + 1]) ? i + 2 : 0;
            }
            if (i < fourEnd) {
                cur[FOUR] = prev[FOUR] + (4 + 21) * UNIT / 2;
                from[i][FOUR] = FOUR + 1;
            } else if (isDoubleByte(cp[i])) {
                cur[DOUBLE] = prev[DOUBLE] + 15 * UNIT;
                from[i][DOUBLE] = DOUBLE + 1;
                if (isRegion1(cp[i])) {
                    cur[REGION1] = prev[REGION1] + 12 * UNIT;
                    from[i][REGION1] = REGION1 + 1;
                } else if (isRegion2(cp[i])) {
                    cur[REGION2] = prev[REGION2] + 12 * UNIT;
                    from[i][REGION2] = REGION2 + 1;
                }
            }
            if (i == n - 1) {
                for (int j = 0; j < 7; j++) {
                    if (from[i][j] != 0) {
                        cur[j] += CLOSE_BITS[j] * UNIT;
                    }
                }
            }
            // A new mode may start after this codepoint.
            ModePath.relaxSwitches(from[i], cur, (k, j) -> switchBits(k, j) * UNIT);
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        int[] path = ModePath.trace(from, prev);
        char[] modes = new char[n];
        for (int i = 0; i < n; i++) {
            modes[i] = MODES.charAt(path[i]);
        }
        return modes;
    }

    /** Bits spent leaving mode k for mode j. */
    private static int switchBits(int k, int j) {
        // Region one and two end with a terminator that itself selects the other region.
        if ((k == REGION1 && j == REGION2) || (k == REGION2 && j == REGION1)) {
            return CLOSE_BITS[k];
        }
        return CLOSE_BITS[k] + OPEN_BITS[j];
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    /** Text submode 1 value (table 3): digits, then capitals, then small letters; -1 if none. */
    private static int text1Value(int c) {
        if (isDigit(c)) {
            return c - '0';
        }
        if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 36;
        }
        return -1;
    }

    /** Text submode 2 value (table 4): controls 0-27, then the ASCII punctuation; -1 if none. */
    private static int text2Value(int c) {
        if (c <= 27) {
            return c;
        }
        if (c >= ' ' && c <= '/') {
            return c - ' ' + 28;
        }
        if (c >= ':' && c <= '@') {
            return c - ':' + 44;
        }
        if (c >= '[' && c <= '`') {
            return c - '[' + 51;
        }
        if (c >= '{' && c <= 127) {
            return c - '{' + 57;
        }
        return -1;
    }

    /** GB 18030 two-byte value: lead 0x81-0xFE, trail 0x40-0x7E or 0x80-0xFE. */
    private static boolean isDoubleByte(int c) {
        int lead = c >> 8;
        int trail = c & 0xFF;
        return lead >= 0x81 && lead <= 0xFE
                && ((trail >= 0x40 && trail <= 0x7E) || (trail >= 0x80 && trail <= 0xFE));
    }

    /** Region one: GB 2312 rows 0xB0-0xD7 and 0xA1-0xA3, and 0xA8A1-0xA8C0. */
    private static boolean isRegion1(int c) {
        int lead = c >> 8;
        int trail = c & 0xFF;
        if ((lead >= 0xB0 && lead <= 0xD7) || (lead >= 0xA1 && lead <= 0xA3)) {
            return trail >= 0xA1 && trail <= 0xFE;
        }
        return c >= 0xA8A1 && c <= 0xA8C0;
    }

    /** Region two: GB 2312 rows 0xD8-0xF7. */
    private static boolean isRegion2(int c) {
        int lead = c >> 8;
        int trail = c & 0xFF;
        return lead >= 0xD8 && lead <= 0xF7 && trail >= 0xA1 && trail <= 0xFE;
    }

    /** GB 18030 four-byte character: two values, each a lead 0x81-0xFE and a digit byte. */
    private static boolean isFourByte(int first, int second) {
        return isLeadAndDigit(first) && isLeadAndDigit(second);
    }

    private static boolean isLeadAndDigit(int c) {
        return (c >> 8) >= 0x81 && (c >> 8) <= 0xFE && isDigit(c & 0xFF);
    }

    // ========== Bit stream ==========

    /** Growable bit buffer, filled most significant bit first into whole bytes. */
    private static final class BitStream {
        byte[] bytes = new byte[64];
        int length;

        void append(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                if ((length >> 3) >= bytes.length) {
                    bytes = Arrays.copyOf(bytes, bytes.length * 2);
                }
                if (((value >> i) & 1) != 0) {
                    bytes[length >> 3] |= (byte) (0x80 >> (length & 7));
                }
                length++;
            }
        }
    }

    /** Appends one segment: its ECI header, then each run of codepoints that share a mode. */
    private static void appendSegment(BitStream bits, int[] cp, char[] modes, int eci) {
        if (eci != 0) {
            // Table 5: indicator 1000, then 8, 2 + 14 or 3 + 21 bits by size.
            bits.append(8, 4);
            if (eci <= 127) {
                bits.append(eci, 8);
            } else if (eci <= 16383) {
                bits.append(2, 2);
                bits.append(eci, 14);
            } else {
                bits.append(6, 3);
                bits.append(eci, 21);
            }
        }
        int n = cp.length;
        for (int start = 0, end; start < n; start = end) {
            char mode = modes[start];
            end = start;
            while (end < n && modes[end] == mode) {
                end++;
            }
            char before = start > 0 ? modes[start - 1] : 0;
            char after = end < n ? modes[end] : 0;
            switch (mode) {
                case 'n': {
                    // Groups of three digits in 10 bits; the terminator 1021-1023 gives the last
                    // group's digit count.
                    bits.append(1, 4);
                    int group = 0;
                    for (int i = start; i < end; i += group) {
                        group = Math.min(3, end - i);
                        int value = 0;
                        for (int g = 0; g < group; g++) {
                            value = value * 10 + cp[i + g] - '0';
                        }
                        bits.append(value, 10);
                    }
                    bits.append(1020 + group, 10);
                    break;
                }
                case 't': {
                    // Starts in submode 1; 62 switches submode, 63 ends the mode.
                    bits.append(2, 4);
                    int submode = 1;
                    for (int i = start; i < end; i++) {
                        int wanted = text1Value(cp[i]) >= 0 ? 1 : 2;
                        if (wanted != submode) {
                            bits.append(62, 6);
                            submode = wanted;
                        }
                        bits.append(submode == 1 ? text1Value(cp[i]) : text2Value(cp[i]), 6);
                    }
                    bits.append(63, 6);
                    break;
                }
                case 'b': {
                    // A 13-bit byte count, then the bytes; a packed GB value is two of them.
                    int count = end - start;
                    for (int i = start; i < end; i++) {
                        if (cp[i] > 0xFF) {
                            count++;
                        }
                    }
                    bits.append(3, 4);
                    bits.append(count, 13);
                    for (int i = start; i < end; i++) {
                        bits.append(cp[i], cp[i] > 0xFF ? 16 : 8);
                    }
                    break;
                }
                case '1':
                case '2': {
                    // 12 bits per character; the terminator 4094 (instead of 4095) passes into
                    // the other region, which then needs no indicator of its own.
                    boolean one = mode == '1';
                    if (before != (one ? '2' : '1')) {
                        bits.append(one ? 4 : 5, 4);
                    }
                    for (int i = start; i < end; i++) {
                        int lead = cp[i] >> 8;
                        int trail = cp[i] & 0xFF;
                        int value;
                        if (!one) {
                            value = 0x5E * (lead - 0xD8) + trail - 0xA1;
                        } else if (cp[i] >= 0xA8A1 && cp[i] <= 0xA8C0) {
                            value = 0xFCA + trail - 0xA1;
                        } else if (lead <= 0xA3) {
                            value = 0xEB0 + 0x5E * (lead - 0xA1) + trail - 0xA1;
                        } else {
                            value = 0x5E * (lead - 0xB0) + trail - 0xA1;
                        }
                        bits.append(value, 12);
                    }
                    bits.append(after == (one ? '2' : '1') ? 4094 : 4095, 12);
                    break;
                }
                case 'd': {
                    // 15 bits per character; trail bytes above 0x7F skip the missing 0x7F.
                    bits.append(6, 4);
                    for (int i = start; i < end; i++) {
                        int trail = cp[i] & 0xFF;
                        int skip = trail <= 0x7E ? 0x40 : 0x41;
                        bits.append(0xBE * ((cp[i] >> 8) - 0x81) + trail - skip, 15);
                    }
                    bits.append(32767, 15);
                    break;
                }
                default: {
                    // Four-byte: an indicator and 21 bits for each character, no terminator.
                    for (int i = start; i + 1 < end; i += 2) {
                        int high = 0x3138 * ((cp[i] >> 8) - 0x81) + 0x4EC * ((cp[i] & 0xFF) - 0x30);
                        int low = 0x0A * ((cp[i + 1] >> 8) - 0x81) + (cp[i + 1] & 0xFF) - 0x30;
                        bits.append(7, 4);
                        bits.append(high + low, 21);
                    }
                    break;
                }
            }
        }
    }

    // ========== Error correction and interleaving ==========

    /**
     * Splits the data codewords into the blocks of the version and level (groups of triples:
     * count, data length, parity length) and follows each block with its Reed-Solomon parity.
     */
    private static byte[] addParity(byte[] data, int[] groups, int total) {
        byte[] out = new byte[total];
        ReedSolomonEncoder rs = ReedSolomonEncoder.create(0x163, 256);
        int in = 0;
        int pos = 0;
        for (int g = 0; g < groups.length; g += 3) {
            int dataLength = groups[g + 1];
            int parityLength = groups[g + 2];
            rs.buildGenerator(parityLength, 1);
            for (int block = 0; block < groups[g]; block++) {
                System.arraycopy(data, in, out, pos, dataLength);
                rs.encode(dataLength, data, in, out, pos + dataLength);
                in += dataLength;
                pos += dataLength + parityLength;
            }
        }
        return out;
    }

    /** Section 5.8.2: codewords 0, 13, 26, ..., then 1, 14, 27, ..., and so on to 12. */
    private static byte[] interleave(byte[] stream) {
        byte[] out = new byte[stream.length];
        int pos = 0;
        for (int start = 0; start < 13; start++) {
            for (int i = start; i < stream.length; i += 13) {
                out[pos++] = stream[i];
            }
        }
        return out;
    }

    // ========== Function patterns ==========

    /**
     * Marks the function cells: the four finders with their separators, the function-information
     * strips beside them (light until written), and from version 4 the alignment grid and the
     * assistant patterns along the edges.
     */
    private static void placeFunctionPatterns(byte[] grid, int size, int version) {
        placeFinder(grid, size, 0, 0, FINDER_TOP_LEFT);
        placeFinder(grid, size, size - 7, 0, FINDER_CORNER);
        placeFinder(grid, size, 0, size - 7, FINDER_CORNER);
        placeFinder(grid, size, size - 7, size - 7, FINDER_BOTTOM_RIGHT);
        // Separator (offset 7) and function information (offset 8) beside each finder.
        for (int offset = 7; offset <= 8; offset++) {
            for (int i = 0; i <= offset; i++) {
                int far = size - 1 - i;
                int opposite = size - 1 - offset;
                int[][] cells = {{offset, i}, {i, offset}, {offset, far}, {far, offset},
                        {i, opposite}, {opposite, i}, {opposite, far}, {far, opposite}};
                for (int[] c : cells) {
                    grid[c[0] * size + c[1]] = FUNCTION;
                }
            }
        }
        if (version < 4) {
            return;
        }
        int[] sp = SPACING[version - 1];
        // Assistant patterns down both sides and along top and bottom, at alternate grid lines.
        for (int y = 0, i = 0; y < size; y += step(sp, i), i++) {
            if ((i & 1) == 0) {
                if ((sp[2] & 1) == 1) {
                    placeAssistant(grid, size, 0, y);
                }
            } else {
                if ((sp[2] & 1) == 0) {
                    placeAssistant(grid, size, 0, y);
                }
                placeAssistant(grid, size, size - 1, y);
            }
        }
        for (int x = size - 1, i = 0; x >= 0; x -= step(sp, i), i++) {
            if ((i & 1) == 0) {
                if ((sp[2] & 1) == 1) {
                    placeAssistant(grid, size, x, size - 1);
                }
            } else {
                if ((sp[2] & 1) == 0) {
                    placeAssistant(grid, size, x, size - 1);
                }
                placeAssistant(grid, size, x, 0);
            }
        }
        // Alignment corners in a checkerboard of grid squares, counted from the top right.
        for (int y = 0, i = 0; y < size; y += step(sp, i), i++) {
            for (int x = size - 1, j = 0; x >= 0; x -= step(sp, j), j++) {
                if (((i + j) & 1) == 0 && !(y == 0 && x == size - 1)) {
                    placeAlignment(grid, size, x, y, step(sp, j), step(sp, i));
                }
            }
        }
    }

    /** Grid line spacing: k for the first m squares, then r - 1. */
    private static int step(int[] sp, int index) {
        return index < sp[2] ? sp[0] : sp[1] - 1;
    }

    private static void placeFinder(byte[] grid, int size, int x, int y, int[] rows) {
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                grid[(y + r) * size + x + c] = (byte) (FUNCTION | ((rows[r] >> (6 - c)) & 1));
            }
        }
    }

    /** Sets a function cell unless it is outside the symbol or already taken. */
    private static void plot(byte[] grid, int size, int x, int y, boolean dark) {
        if (x >= 0 && x < size && y >= 0 && y < size && grid[y * size + x] == 0) {
            grid[y * size + x] = (byte) (dark ? FUNCTION | DARK : FUNCTION);
        }
    }

    /**
     * A dark line leftwards along the top and down the right side of a grid square, each with a
     * light line inside it.
     */
    private static void placeAlignment(byte[] grid, int size, int x, int y, int w, int h) {
        plot(grid, size, x, y, true);
        plot(grid, size, x - 1, y + 1, false);
        for (int i = 1; i <= w; i++) {
            plot(grid, size, x - i, y, true);
            plot(grid, size, x - i - 1, y + 1, false);
        }
        for (int i = 1; i < h; i++) {
            plot(grid, size, x, y + i, true);
            plot(grid, size, x - 1, y + i + 1, false);
        }
    }

    /** A dark module in a light 3 x 3 square. */
    private static void placeAssistant(byte[] grid, int size, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                plot(grid, size, x + dx, y + dy, dx == 0 && dy == 0);
            }
        }
    }

    // ========== Masking and function information ==========

    /**
     * Returns the symbol as 0/1 modules with data mask m (0 = none) applied to the non-function
     * cells and the function information for version, level and m written in.
     */
    private static byte[] masked(byte[] grid, int size, int version, int level, int m) {
        byte[] out = new byte[grid.length];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int k = y * size + x;
                out[k] = (byte) (grid[k] & DARK);
                if ((grid[k] & FUNCTION) == 0 && maskBit(m, y + 1, x + 1)) {
                    out[k] ^= 1;
                }
            }
        }
        writeFunctionInfo(out, size, version, level, m);
        return out;
    }

    /** Table 8 masks, with i and j the 1-based row and column. */
    private static boolean maskBit(int m, int i, int j) {
        switch (m) {
            case 1:
                return (i + j) % 2 == 0;
            case 2:
                return ((i + j) % 3 + j % 3) % 2 == 0;
            case 3:
                return (i % j + j % i + i % 3 + j % 3) % 2 == 0;
            default:
                return false;
        }
    }

    /**
     * Writes the 34 function-information bits twice. Version + 20 (8 bits), level - 1 and mask
     * (2 bits each) make three 4-bit codewords, followed by four GF(16) Reed-Solomon parity
     * codewords and six light filler bits.
     */
    private static void writeFunctionInfo(byte[] out, int size, int version, int level, int m) {
        int info = ((version + 20) << 4) | ((level - 1) << 2) | m;
        byte[] cw = {(byte) (info >> 8), (byte) ((info >> 4) & 0xF), (byte) (info & 0xF)};
        byte[] parity = new byte[4];
        ReedSolomonEncoder rs = ReedSolomonEncoder.create(0x13, 16);
        rs.buildGenerator(4, 1);
        rs.encode(3, cw, 0, parity, 0);
        long word = info;
        for (byte p : parity) {
            word = (word << 4) | p;
        }
        word <<= 6;
        int last = size - 9;
        for (int i = 0; i < 9; i++) {
            // Bit b of the 34, counted from the most significant.
            int[][] places = {
                {i, 8, i, last, size - 1 - i},
                {i + 8, 8 - i, 8, last + i, last},
                {i + 17, i, last, size - 1 - i, 8},
                {i + 25, 8, last + i, last, 8 - i}};
            for (int[] p : places) {
                if (((word >> (33 - p[0])) & 1) != 0) {
                    out[p[1] * size + p[2]] = 1;
                    out[p[3] * size + p[4]] = 1;
                }
            }
        }
    }

    /**
     * Section 5.8.3 penalty: 50 for each 1:1:1:1:3 or 3:1:1:1:1 finder-like run in a row or
     * column with three light modules (or the edge) before or after it, plus 4 per module of
     * every same-colour run of three or more.
     */
    private static int penalty(byte[] m, int size) {
        int result = 0;
        for (int line = 0; line < size; line++) {
            for (int vertical = 0; vertical < 2; vertical++) {
                // Cell p of this row (or column) is m[start + p * stride].
                int start = vertical == 0 ? line * size : line;
                int stride = vertical == 0 ? 1 : size;
                for (int p = 0; p + 7 <= size; p++) {
                    if (finderLike(m, start, stride, p)) {
                        if (lightRun(m, start, stride, p - 1, -1, size)
                                || lightRun(m, start, stride, p + 7, 1, size)) {
                            result += 50;
                        }
                        p++;
                    }
                }
                int run = 0;
                int colour = 0;
                for (int p = 0; p < size; p++) {
                    int c = m[start + p * stride];
                    if (c == colour) {
                        run++;
                    } else {
                        if (run >= 3) {
                            result += run * 4;
                        }
                        run = 1;
                        colour = c;
                    }
                }
                if (run >= 3) {
                    result += run * 4;
                }
            }
        }
        return result;
    }

    /** Whether cells p to p + 6 read 1010111 or 1110101. */
    private static boolean finderLike(byte[] m, int start, int stride, int p) {
        int[] c = new int[7];
        for (int i = 0; i < 7; i++) {
            c[i] = m[start + (p + i) * stride];
        }
        return c[0] == 1 && c[1] != c[5] && c[2] == 1 && c[3] == 0 && c[4] == 1 && c[6] == 1;
    }

    /** Whether three cells from p in direction dir are light; beyond the edge counts as light. */
    private static boolean lightRun(byte[] m, int start, int stride, int p, int dir, int size) {
        for (int i = 0; i < 3; i++, p += dir) {
            if (p < 0 || p >= size) {
                return true;
            }
            if (m[start + p * stride] != 0) {
                return false;
            }
        }
        return true;
    }
}
