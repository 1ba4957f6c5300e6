/*
 * Mutable record of encoding inputs, which have defaults, and output results. The outputs are the
 * module grid, the per-row heights, the text buffer, the bitmaps and the content segments. The
 * constructor allocates fixed buffers of 200 rows of 144 bytes and 200 row heights, and the module
 * helpers read and write that grid directly. clearOutput resets only the output fields and keeps
 * the inputs. Getters return the internal arrays, so callers write into the same buffers.
 */
package com.cyririx.models;

import com.cyririx.enums.SymbologyType;

import java.util.Arrays;

/**
 * Main symbol structure holding all encoding parameters and output data.
 */
public class ZintSymbol {

    // --- Input parameters ---

    private int symbology = SymbologyType.HANXIN;
    private float height;
    private float scale = 1.0f;
    private int whitespaceWidth;
    private int whitespaceHeight;
    private int borderWidth;
    private int outputOptions;
    private String fgColour = "000000";
    private String bgColour = "ffffff";
    /**
     * option1 starts at -1, unlike option2 and option3, which start at 0.
     */
    private int option1 = -1;
    private int option2;
    private int option3;
    private int showHrt = 1;
    private int inputMode; // InputMode.DATA_MODE
    private int eci;
    private float dpmm;
    private float dotSize = 0.8f;
    private float textGap = 1.0f;
    private float guardDescent = 5.0f;
    private ZintStructApp structApp = new ZintStructApp();
    private int warnLevel;
    private int debug;

    /**
     * clearOutput zeroes indices 0 to 255, so any array passed to setText must hold at least 256
     * bytes or clearOutput throws ArrayIndexOutOfBoundsException.
     */
    private byte[] text = new byte[256];
    private int textLength;

    // --- Output parameters ---

    private int rows;
    private int width;
    private String errtxt = "";

    private byte[] bitmap;
    private int bitmapWidth;
    private int bitmapHeight;

    private byte[] alphamap;

    // Encoded data: 200 rows × 144 bytes
    private byte[][] encodedData;

    /**
     * clearOutput fills indices 0 to 199, so a replacement array from setRowHeight needs at least
     * 200 entries.
     */
    private float[] rowHeight; // per-row heights

    private ZintSegment[] contentSegs; // content segments, null when cleared
    private int contentSegCount;

    public ZintSymbol() {
        // Every row is pre-allocated, so the module helpers work on a new symbol without any
        // setup. A row index above 199 throws.
        encodedData = allocateEncodedData();
        rowHeight = new float[200];
    }

    private static byte[][] allocateEncodedData() {
        byte[][] data = new byte[200][];
        for (int i = 0; i < 200; i++) {
            data[i] = new byte[144];
        }
        return data;
    }

    // --- Getters and setters ---

    public int getSymbology() { return symbology; }
    public void setSymbology(int symbology) { this.symbology = symbology; }

    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }

    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }

    public int getWhitespaceWidth() { return whitespaceWidth; }
    public void setWhitespaceWidth(int whitespaceWidth) { this.whitespaceWidth = whitespaceWidth; }

    public int getWhitespaceHeight() { return whitespaceHeight; }
    public void setWhitespaceHeight(int whitespaceHeight) { this.whitespaceHeight = whitespaceHeight; }

    public int getBorderWidth() { return borderWidth; }
    public void setBorderWidth(int borderWidth) { this.borderWidth = borderWidth; }

    public int getOutputOptions() { return outputOptions; }
    public void setOutputOptions(int outputOptions) { this.outputOptions = outputOptions; }

    public String getFgColour() { return fgColour; }
    public void setFgColour(String fgColour) { this.fgColour = fgColour; }

    public String getBgColour() { return bgColour; }
    public void setBgColour(String bgColour) { this.bgColour = bgColour; }

    public int getOption1() { return option1; }
    public void setOption1(int option1) { this.option1 = option1; }

    public int getOption2() { return option2; }
    public void setOption2(int option2) { this.option2 = option2; }

    public int getOption3() { return option3; }
    public void setOption3(int option3) { this.option3 = option3; }

    public int getShowHrt() { return showHrt; }
    public void setShowHrt(int showHrt) { this.showHrt = showHrt; }

    public int getInputMode() { return inputMode; }
    public void setInputMode(int inputMode) { this.inputMode = inputMode; }

    public int getEci() { return eci; }
    public void setEci(int eci) { this.eci = eci; }

    public float getDpmm() { return dpmm; }
    public void setDpmm(float dpmm) { this.dpmm = dpmm; }

    public float getDotSize() { return dotSize; }
    public void setDotSize(float dotSize) { this.dotSize = dotSize; }

    public float getTextGap() { return textGap; }
    public void setTextGap(float textGap) { this.textGap = textGap; }

    public float getGuardDescent() { return guardDescent; }
    public void setGuardDescent(float guardDescent) { this.guardDescent = guardDescent; }

    public ZintStructApp getStructApp() { return structApp; }
    public void setStructApp(ZintStructApp structApp) { this.structApp = structApp; }

    public int getWarnLevel() { return warnLevel; }
    public void setWarnLevel(int warnLevel) { this.warnLevel = warnLevel; }

    public int getDebug() { return debug; }
    public void setDebug(int debug) { this.debug = debug; }

    public byte[] getText() { return text; }
    public void setText(byte[] text) { this.text = text; }

    public int getTextLength() { return textLength; }
    public void setTextLength(int textLength) { this.textLength = textLength; }

    public int getRows() { return rows; }
    public void setRows(int rows) { this.rows = rows; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public String getErrtxt() { return errtxt; }
    public void setErrtxt(String errtxt) { this.errtxt = errtxt; }

    public byte[] getBitmap() { return bitmap; }
    public void setBitmap(byte[] bitmap) { this.bitmap = bitmap; }

    public int getBitmapWidth() { return bitmapWidth; }
    public void setBitmapWidth(int bitmapWidth) { this.bitmapWidth = bitmapWidth; }

    public int getBitmapHeight() { return bitmapHeight; }
    public void setBitmapHeight(int bitmapHeight) { this.bitmapHeight = bitmapHeight; }

    public byte[] getAlphamap() { return alphamap; }
    public void setAlphamap(byte[] alphamap) { this.alphamap = alphamap; }

    public byte[][] getEncodedData() { return encodedData; }
    public void setEncodedData(byte[][] encodedData) { this.encodedData = encodedData; }

    public float[] getRowHeight() { return rowHeight; }
    public void setRowHeight(float[] rowHeight) { this.rowHeight = rowHeight; }

    public ZintSegment[] getContentSegs() { return contentSegs; }
    public void setContentSegs(ZintSegment[] contentSegs) { this.contentSegs = contentSegs; }

    public int getContentSegCount() { return contentSegCount; }
    public void setContentSegCount(int contentSegCount) { this.contentSegCount = contentSegCount; }

    // --- Module access ---
    // Modules are stored one bit per column: byte col >> 3, bit col & 7.

    public boolean isModuleSet(int row, int col) {
        // Column 10 maps to byte 10 >> 3 = 1 and bit 10 & 7 = 2 (mask 4), so it reads bit 2 of the
        // second byte in the row.
        return (getEncodedData()[row][col >> 3] & (1 << (col & 7))) != 0;
    }

    public void setModule(int row, int col) {
        // For bit 7, (byte) 128 is -128, which still ORs into the top bit only, leaving the other
        // seven modules in that byte unchanged.
        getEncodedData()[row][col >> 3] |= (byte) (1 << (col & 7));
    }

    public void unsetModule(int row, int col) {
        // For bit 2, ~4 cast to byte is 0xFB, so the AND clears only that bit.
        getEncodedData()[row][col >> 3] &= (byte) ~(1 << (col & 7));
    }

    public int moduleColourIsSet(int row, int col) {
        // Here col indexes a whole byte, not a bit, and & 0xFF returns 0 to 255 instead of a
        // negative value. These bytes are the same storage the bit helpers use, so a colour
        // written here reads back through isModuleSet as its individual bits.
        return getEncodedData()[row][col] & 0xFF;
    }

    public void setModuleColour(int row, int col, int colour) {
        // Only the low 8 bits are kept, so a colour of 300 is stored and read back as 44.
        getEncodedData()[row][col] = (byte) colour;
    }

    /** Zero all output fields. */
    public void clearOutput() {
        // Only rows below the current rows count are zeroed, so this must run before rows is reset
        // to 0. Bytes in higher rows are left as they were.
        for (int i = 0; i < rows; i++) {
            Arrays.fill(getEncodedData()[i], 0, 144, (byte) 0);
        }
        rows = 0;
        width = 0;
        Arrays.fill(rowHeight, 0, 200, 0.0f);
        Arrays.fill(text, 0, 256, (byte) 0);
        textLength = 0;
        errtxt = "";
        // The bitmap references are dropped, not zeroed, so any array a caller still holds keeps
        // its contents.
        bitmap = null;
        alphamap = null;
        bitmapWidth = 0;
        bitmapHeight = 0;
        // A null contentSegs with a count of 0 marks that no segments are present.
        contentSegs = null;
        contentSegCount = 0;
    }
}
