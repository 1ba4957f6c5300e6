/*
 * Checks HanXinEncoder through ZintEncoder against matrices printed by zint 2.11.1's --dump (one
 * row per line, four modules per hex digit, leftmost module in the high bit). Each test covers
 * one path: numeric, binary and region-one modes, a forced version and level, a forced mask, an
 * ECI header, Latin-1 bytes left unpaired, and the too-long, invalid-option and invalid-data
 * errors.
 */
package com.cyririx.symbology.hanxin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyririx.api.ZintEncoder;
import com.cyririx.enums.ErrorCode;
import com.cyririx.enums.InputMode;
import com.cyririx.models.ZintSymbol;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HanXinEncoderTest {

    /**
     * The symbology is set by its raw ID, 116; every other option keeps its create() default
     * unless a test sets it.
     */
    private static ZintSymbol symbol(int inputMode) {
        ZintSymbol symbol = ZintEncoder.create();
        symbol.setSymbology(116);
        symbol.setInputMode(inputMode);
        return symbol;
    }

    /** Encodes data and compares the modules with the named zint dump. */
    private static void assertMatches(String dump, ZintSymbol symbol, String data) throws IOException {
        // errtxt is the failure message, so a refused encode shows the encoder's reason.
        assertEquals(ErrorCode.SUCCESS, ZintEncoder.encode(symbol, data), symbol.getErrtxt());
        StringBuilder actual = new StringBuilder();
        for (int row = 0; row < symbol.getRows(); row++) {
            // Rows are padded to whole hex digits: width 23 gives (23 + 3) / 4 = 6 digits, and the
            // last digit's fourth column, which lies beyond the width, stays 0.
            int digits = (symbol.getWidth() + 3) / 4;
            for (int d = 0; d < digits; d++) {
                int nibble = 0;
                for (int bit = 0; bit < 4; bit++) {
                    int col = d * 4 + bit;
                    if (col < symbol.getWidth() && symbol.isModuleSet(row, col)) {
                        // 8 >> bit puts the first of the four columns in the high bit: columns
                        // set, clear, set, set give 8 + 2 + 1 = 11, written B.
                        nibble |= 8 >> bit;
                    }
                }
                // Upper case is needed because Integer.toHexString writes lower-case letters.
                actual.append(Integer.toHexString(nibble).toUpperCase());
                // A space goes after every second digit, so groups are eight modules wide, but
                // none goes after the last digit: six digits print as three pairs separated by two
                // spaces.
                if (d % 2 == 1 && d < digits - 1) {
                    actual.append(' ');
                }
            }
            actual.append('\n');
        }
        // The dumps hold only hex digits, spaces and newlines, so US-ASCII decoding reads them
        // exactly; the trailing newline must match too.
        try (InputStream in = HanXinEncoderTest.class.getResourceAsStream("/hanxin/" + dump)) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.US_ASCII), actual.toString());
        }
    }

    @Test
    void digitsTakeNumericModeAndTheAutomaticMask() throws IOException {
        assertMatches("digits.txt", symbol(InputMode.DATA_MODE), "0123456789");
    }

    @Test
    void dataModeBytesTakeBinaryMode() throws IOException {
        assertMatches("binary.txt", symbol(InputMode.DATA_MODE), "Grüße");
    }

    @Test
    void chineseTakesRegionOneMode() throws IOException {
        assertMatches("region1.txt", symbol(InputMode.UNICODE_MODE), "汉信码");
    }

    @Test
    void forcedVersionAndLevel() throws IOException {
        ZintSymbol symbol = symbol(InputMode.DATA_MODE);
        // option1 2 and option2 3 are the settings the vers3-level2 dump was made with.
        symbol.setOption1(2);
        symbol.setOption2(3);
        assertMatches("vers3-level2.txt", symbol, "0123456789");
    }

    @Test
    void forcedMask() throws IOException {
        ZintSymbol symbol = symbol(InputMode.DATA_MODE);
        // (3 + 1) << 8 is 0x400: the mask number plus one, shifted above the low byte of option3.
        symbol.setOption3((3 + 1) << 8);
        assertMatches("mask3.txt", symbol, "0123456789");
    }

    @Test
    void eciHeaderPrecedesTheData() throws IOException {
        ZintSymbol symbol = symbol(InputMode.UNICODE_MODE);
        symbol.setEci(26);
        assertMatches("eci26.txt", symbol, "Grüße");
    }

    @Test
    void latin1EciBytesStayUnpaired() throws IOException {
        ZintSymbol symbol = symbol(InputMode.UNICODE_MODE);
        symbol.setEci(3);
        assertMatches("eci3-latin1.txt", symbol, "é1é1");
    }

    @Test
    void dataTooLongForForcedVersion() {
        ZintSymbol symbol = symbol(InputMode.DATA_MODE);
        symbol.setOption2(1);
        // Sixty digits exceed the version that option2 set to 1 forces, so the encode fails
        // instead of growing the symbol.
        assertEquals(ErrorCode.ERROR_TOO_LONG, ZintEncoder.encode(symbol, "1".repeat(60)));
        assertFalse(symbol.getErrtxt().isEmpty());
    }

    @Test
    void unsupportedEciIsInvalidOption() {
        ZintSymbol symbol = symbol(InputMode.UNICODE_MODE);
        // ECI 14 gives an invalid-option error rather than invalid data, and it still leaves a
        // message.
        symbol.setEci(14);
        assertEquals(ErrorCode.ERROR_INVALID_OPTION, ZintEncoder.encode(symbol, "123"));
        assertFalse(symbol.getErrtxt().isEmpty());
    }

    @Test
    void characterOutsideTheEciCharsetIsInvalidData() {
        ZintSymbol symbol = symbol(InputMode.UNICODE_MODE);
        symbol.setEci(3);
        // 汉 has no ISO-8859-1 code, so converting it for ECI 3 fails as invalid data.
        assertEquals(ErrorCode.ERROR_INVALID_DATA, ZintEncoder.encode(symbol, "汉"));
        assertFalse(symbol.getErrtxt().isEmpty());
    }
}
