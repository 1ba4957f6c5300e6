/*
 * Runs ZintEncoder on Grid Matrix symbols and compares the encoded module grids with stored dumps.
 * Helpers build a symbol from ZintEncoder.create(), flatten its modules into rows of '0' and '1',
 * and read a dump from the /gridmatrix/ resources. Other tests cover forced sizes, numeric return
 * codes for bad input, escape handling in segments, and the ID, name and capability queries.
 */
package com.cyririx.api;

import static org.junit.jupiter.api.Assertions.*;

import com.cyririx.enums.InputMode;
import com.cyririx.enums.SymbologyType;
import com.cyririx.models.ZintSegment;
import com.cyririx.models.ZintSymbol;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ZintEncoderTest {

    static ZintSymbol gridMatrix(int option1, int option2) {
        ZintSymbol symbol = ZintEncoder.create();
        symbol.setSymbology(SymbologyType.GRIDMATRIX);
        symbol.setOption1(option1);
        symbol.setOption2(option2);
        return symbol;
    }

    /**
     * One character per module and a newline after each row, so a 2 by 3 symbol gives six digits
     * and two newlines; the text must equal the dump byte for byte, including the trailing
     * newline.
     */
    static String modules(ZintSymbol symbol) {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < symbol.getRows(); row++) {
            for (int col = 0; col < symbol.getWidth(); col++) {
                text.append(symbol.isModuleSet(row, col) ? '1' : '0');
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** The expected matrices come from zint 2.11 (zint -b 142 --dump). */
    static String expected(String name) throws Exception {
        try (InputStream in = ZintEncoderTest.class.getResourceAsStream("/gridmatrix/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    @Timeout(10)
    void gridMatrixModulesMatchZint() throws Exception {
        String[][] cases = {{"12345", "-1", "12345.txt"}, {"汉字", "-1", "chinese.txt"},
                {"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "2", "uppercase-ecc2.txt"},
                // Three modes with short punctuation between them.
                {"SN:123", "-1", "sn-123.txt"}, {"A-B", "-1", "a-b.txt"}, {"Tel:123", "-1", "tel-123.txt"}};
        for (String[] c : cases) {
            ZintSymbol symbol = gridMatrix(Integer.parseInt(c[1]), 0);
            symbol.setInputMode(InputMode.UNICODE_MODE);
            // A return of 0 means success, and the data doubles as the assertion message so a
            // failure names its case.
            assertEquals(0, ZintEncoder.encode(symbol, c[0]), c[0]);
            assertEquals(expected(c[2]), modules(symbol), c[0]);
        }
    }

    @Test
    void gridMatrixKeepsAForcedVersionOrRefusesData() {
        // With option2 set to 3 the symbol is 42 by 42 modules even though it holds only five
        // digits.
        ZintSymbol symbol = gridMatrix(-1, 3);
        assertEquals(0, ZintEncoder.encode(symbol, "12345"));
        assertEquals(42, symbol.getRows());
        assertEquals(42, symbol.getWidth());

        ZintSymbol small = gridMatrix(-1, 1);
        // Two hundred letters exceed the size that option2 set to 1 forces, so encode returns 5
        // and fills errtxt.
        assertEquals(5, ZintEncoder.encode(small, "A".repeat(200)));
        assertFalse(small.getErrtxt().isEmpty());
    }

    @Test
    void inputChecksReturnTheirCodes() {
        assertEquals(6, ZintEncoder.encode(null, "1"));
        assertEquals(6, ZintEncoder.encode(gridMatrix(-1, 0), ""));
        assertEquals(6, ZintEncoder.encodeSegs(gridMatrix(-1, 0), new ZintSegment[257]));
        ZintSymbol unknown = gridMatrix(-1, 0);
        unknown.setSymbology(20);
        assertEquals(8, ZintEncoder.encode(unknown, "1"));

        ZintSymbol unicode = gridMatrix(-1, 0);
        unicode.setInputMode(InputMode.UNICODE_MODE);
        // 0xC3 starts a two-byte UTF-8 sequence, so input that ends on it is invalid in Unicode
        // mode; the complete sequences on the next line pass.
        assertEquals(6, ZintEncoder.encode(unicode, new byte[] {'A', (byte) 0xC3}, 2));
        assertEquals(0, ZintEncoder.encode(unicode, "é汉"));
    }

    @Test
    void escapesAreUnescapedOnlyInEscapeMode() {
        ZintSymbol symbol = gridMatrix(-1, 0);
        symbol.setInputMode(InputMode.DATA_MODE | InputMode.ESCAPE_MODE);
        ZintSegment segment = new ZintSegment();
        // \d065 becomes A, \x4a becomes J, a doubled backslash becomes one and \r becomes a
        // carriage return, while the unknown \q and the short \x4 stay as written; the segment's
        // own source is rewritten in place.
        segment.setSource("\\d065\\x4a\\\\\\r\\q\\x4".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, ZintEncoder.encodeSegs(symbol, new ZintSegment[] {segment}));
        assertEquals("AJ\\\r\\q\\x4", new String(segment.getSource(), StandardCharsets.US_ASCII));

        ZintSymbol invalidMode = gridMatrix(-1, 0);
        // Mode 0x0B still encodes and returns 0, but the mode is replaced with 0 and the \x41
        // source comes back unescaped.
        invalidMode.setInputMode(0x0B);
        segment.setSource("\\x41".getBytes(StandardCharsets.US_ASCII));
        segment.setLength(0);
        assertEquals(0, ZintEncoder.encodeSegs(invalidMode, new ZintSegment[] {segment}));
        assertEquals(0, invalidMode.getInputMode());
        assertEquals("\\x41", new String(segment.getSource(), StandardCharsets.US_ASCII));
    }

    @Test
    void queriesAnswerForGridMatrixAndHanXinOnly() {
        // cap keeps only the requested flags the symbology supports: 116 drops the 0x0200 bit of
        // 0x0A01, 142 drops the 0x0800 bit of 0x1A00, and an unknown ID answers 0.
        assertTrue(ZintEncoder.validID(142) && ZintEncoder.validID(116) && !ZintEncoder.validID(20));
        assertEquals("BARCODE_GRIDMATRIX", ZintEncoder.barcodeName(142));
        assertEquals("", ZintEncoder.barcodeName(20));
        assertEquals(0x0801, ZintEncoder.cap(116, 0x0A01));
        assertEquals(0x1200, ZintEncoder.cap(142, 0x1A00));
        assertEquals(0, ZintEncoder.cap(20, 0xFFFF));
    }
}
