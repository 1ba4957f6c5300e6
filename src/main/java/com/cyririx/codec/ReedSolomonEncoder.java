/*
 * Computes Reed-Solomon parity symbols over a small Galois field, using precomputed log and
 * antilog tables so that every field multiplication becomes an addition of logs followed by one
 * lookup. A caller gets an instance from create, which picks a table pair by field size and
 * polynomial. The caller then calls buildGenerator once to fix the parity count and first root,
 * and then calls encode for each message. buildGenerator leaves the generator coefficients, their
 * logs and a zero-coefficient flag in instance fields that encode reads, so encode depends on that
 * earlier call.
 */
package com.cyririx.codec;

import java.util.Arrays;

/**
 * Reed-Solomon systematic encoder.
 *
 * Computes parity codewords for a message by dividing the data polynomial
 * by the generator polynomial using an LFSR (Linear Feedback Shift Register).
 * The parity array is reversed from the internal shift-register state
 * before it is returned.
 */
public class ReedSolomonEncoder {
    /**
     * Maps a nonzero field element to its exponent; encode indexes it with each unsigned data
     * byte, so data values must be smaller than this table's length.
     */
    private final int[] logTable;
    /**
     * Maps an exponent back to its element; it is indexed with sums of two logs, so it holds the
     * powers twice over.
     */
    private final int[] expTable;
    /**
     * Generator coefficients, lowest degree first; with 256 slots, parityCount may be at most 255.
     */
    private final int[] generator;
    /**
     * Logs of the generator coefficients, cached so that encode does one table lookup per
     * multiplication.
     */
    private final int[] generatorLog;
    /**
     * Set by buildGenerator; encode uses it as the register length and reads the top register at
     * index parityCount - 1.
     */
    private int parityCount;
    /**
     * True when some generator coefficient is zero; zero has no log and its log entry reads as 0,
     * the log of 1, so encode then takes a path that skips those taps.
     */
    private boolean hasZeroCoeff;

    /**
     * Private so that instances come only from create, which hands over its own copies of the
     * tables.
     */
    private ReedSolomonEncoder(int[] logTable, int[] expTable) {
        this.logTable = logTable;
        this.expTable = expTable;
        this.generator = new int[256];
        this.generatorLog = new int[256];
    }

    public static ReedSolomonEncoder create(int primePoly, int fieldSize) {
        // Field size 128 (GF(128)): prime polynomial 0x89 (x^7+x^3+1)
        if (fieldSize == 128 && primePoly == 0x89) {
            return new ReedSolomonEncoder(logTable137.clone(), expTable137.clone());
        }
        // Field size 256: look up by prime polynomial
        if (fieldSize == 256) {
            // Prime polynomial 0x163 (x^8+x^6+x^5+x+1)
            if (primePoly == 355) {
                return new ReedSolomonEncoder(logTable355.clone(), expTable355.clone());
            }
        }
        // Field size 16 (GF(16))
        if (fieldSize == 16 && primePoly == 0x13) {
            return new ReedSolomonEncoder(logTable16.clone(), expTable16.clone());
        }
        // Any other combination is rejected; no tables are computed at run time.
        throw new IllegalArgumentException(
                String.format("No pre-computed tables for primePoly=0x%X fieldSize=%d",
                        primePoly, fieldSize));
    }

    /**
     * Build the generator polynomial.
     *
     * Algorithm: start with g(x) = 1, then iteratively multiply by
     * (x - alpha^root) for each successive root, starting at firstRoot.
     */
    public void buildGenerator(int parityCount, int firstRoot) {
        // Each pass multiplies the polynomial built so far by (x + alpha^root), which equals (x -
        // alpha^root) in characteristic two. For parityCount 2 and firstRoot r, pass one gives g =
        // [alpha^r, 1] and pass two gives g = [alpha^(2r+1), alpha^(r+1) + alpha^r, 1], the
        // product of both factors. A later call overwrites generator and generatorLog in place.
        this.parityCount = parityCount;
        final int[] logt = logTable;
        final int[] expt = expTable;
        final int[] g = generator;
        final int[] gl = generatorLog;

        // Initialize: g[0] = 1 (start of iteration building the product)
        g[0] = 1;

        // Iterate: multiply g(x) by (x - alpha^root) for each new root
        for (int i = 1; i <= parityCount; i++) {
            // The new top coefficient is 1 because every factor is monic.
            g[i] = 1;
            // Running from high index to low lets each coefficient be updated in place, with no
            // second buffer.
            for (int j = i - 1; j > 0; j--) {
                if (g[j] != 0) {
                    // g[j] = g[j] * alpha^root = g[j] * alpha^(root_index)
                    // logt[g[j]] is the log of g[j], add root to get log of g[j]*alpha^root
                    g[j] = expt[logt[g[j]] + firstRoot];
                }
                // g[j] = g[j] + g[j-1]  (addition is XOR in GF)
                // Note: g[j-1] hasn't been updated in this iteration yet
                g[j] ^= g[j - 1];
            }
            // The constant term has no lower neighbour to add, so it is only multiplied by
            // alpha^root and stays a power of alpha.
            g[0] = expt[logt[g[0]] + firstRoot];
            // Advance to next root for next iteration
            firstRoot++;
        }

        // Pre-compute log of each coefficient
        hasZeroCoeff = false;
        // The log is stored even for a zero coefficient; the flag set below tells encode not to
        // use that entry.
        for (int i = 0; i <= parityCount; i++) {
            gl[i] = logt[g[i]];
            if (g[i] == 0) {
                hasZeroCoeff = true;
            }
        }
    }

    /**
     * Encode: compute parity for data bytes.
     *
     * For each data byte: fb = parity[pcw-1] ^ data[i].
     * If fb != 0: shift parity array and compute new parity values.
     * If fb == 0: just shift the parity array by one position.
     *
     * At the end, reverse the parity array.
     */
    public void encode(int dataLength, byte[] data, int dataOffset, byte[] parity, int parityOffset) {
        final int[] logt = logTable;
        final int[] expt = expTable;
        final int[] g = generator;
        final int[] gl = generatorLog;
        final int pcw = parityCount;
        // Number of swaps for the final reversal; with an odd count the middle symbol stays in
        // place.
        final int half = pcw >> 1;

        // The shift register must start at zero, so earlier content of the parity region is
        // cleared. parityCount must be at least 1, or the top-register index falls before the
        // region.
        Arrays.fill(parity, parityOffset, parityOffset + pcw, (byte) 0);

        // The two loops are the same except that the first tests each tap for a zero coefficient;
        // the second omits that test when buildGenerator found none.
        if (hasZeroCoeff) {
            for (int i = 0; i < dataLength; i++) {
                // Feedback is the outgoing top register XOR the next data symbol, both read as
                // unsigned.
                int fb = (parity[parityOffset + pcw - 1] & 0xFF) ^ (data[dataOffset + i] & 0xFF);
                if (fb != 0) {
                    // fb is nonzero here, so its log is defined, and each tap multiplies fb by
                    // g[j] as expt[logfb + gl[j]].
                    int logfb = logt[fb];
                    for (int j = pcw - 1; j > 0; j--) {
                        if (g[j] != 0) {
                            parity[parityOffset + j] = (byte) ((parity[parityOffset + j - 1] & 0xFF)
                                    ^ expt[logfb + gl[j]]);
                        } else {
                            // A zero coefficient contributes nothing, so this register only takes
                            // its lower neighbour's value.
                            parity[parityOffset + j] = parity[parityOffset + j - 1];
                        }
                    }
                    // The lowest register receives fb times the constant term and has no neighbour
                    // shifted in.
                    parity[parityOffset + 0] = (byte) expt[logfb + gl[0]];
                } else {
                    // Zero feedback adds nothing at any tap, so the step is a one-place shift
                    // toward higher index with a zero entering at the bottom. System.arraycopy
                    // handles the overlapping ranges as if through a temporary copy.
                    System.arraycopy(parity, parityOffset, parity, parityOffset + 1, pcw - 1);
                    parity[parityOffset + 0] = 0;
                }
            }
        } else {
            for (int i = 0; i < dataLength; i++) {
                int fb = (parity[parityOffset + pcw - 1] & 0xFF) ^ (data[dataOffset + i] & 0xFF);
                if (fb != 0) {
                    int logfb = logt[fb];
                    for (int j = pcw - 1; j > 0; j--) {
                        parity[parityOffset + j] = (byte) ((parity[parityOffset + j - 1] & 0xFF)
                                ^ expt[logfb + gl[j]]);
                    }
                    parity[parityOffset + 0] = (byte) expt[logfb + gl[0]];
                } else {
                    System.arraycopy(parity, parityOffset, parity, parityOffset + 1, pcw - 1);
                    parity[parityOffset + 0] = 0;
                }
            }
        }

        // Reverse parity array
        for (int i = 0; i < half; i++) {
            // The highest register holds the highest-degree remainder coefficient, and swapping
            // the ends makes the output highest degree first. For pcw 4, half is 2, so entries 0
            // and 3 are exchanged, then 1 and 2.
            byte t = parity[parityOffset + i];
            parity[parityOffset + i] = parity[parityOffset + pcw - 1 - i];
            parity[parityOffset + pcw - 1 - i] = t;
        }
    }

    /** Log and antilog tables for prime polynomial 0x89 (137). */
    private static final int[] logTable137 = {
        0,0,1,31,2,62,32,103,3,7,63,15,33,84,104,93,4,124,8,121,
        64,79,16,115,34,11,85,38,105,46,94,51,5,82,125,60,9,44,
        122,77,65,67,80,42,17,69,116,23,35,118,12,28,86,25,39,
        57,106,19,47,89,95,71,52,110,6,14,83,92,126,30,61,102,
        10,37,45,50,123,120,78,114,66,41,68,22,81,59,43,76,18,
        88,70,109,117,27,24,56,36,49,119,113,13,91,29,101,87,
        108,26,55,40,21,58,75,107,54,20,74,48,112,90,100,96,97,
        72,98,53,73,111,99
    };
    /**
     * Written out twice so that the sum of two logs, as formed in buildGenerator and encode,
     * indexes the table directly without a modulo.
     */
    private static final int[] expTable137 = {
        1,2,4,8,16,32,64,9,18,36,72,25,50,100,65,11,22,44,88,57,
        114,109,83,47,94,53,106,93,51,102,69,3,6,12,24,48,96,73,27,
        54,108,81,43,86,37,74,29,58,116,97,75,31,62,124,113,107,95,
        55,110,85,35,70,5,10,20,40,80,41,82,45,90,61,122,125,115,
        111,87,39,78,21,42,84,33,66,13,26,52,104,89,59,118,101,67,
        15,30,60,120,121,123,127,119,103,71,7,14,28,56,112,105,91,
        63,126,117,99,79,23,46,92,49,98,77,19,38,76,17,34,68,
        1,2,4,8,16,32,64,9,18,36,72,25,50,100,65,11,22,44,88,57,
        114,109,83,47,94,53,106,93,51,102,69,3,6,12,24,48,96,73,27,
        54,108,81,43,86,37,74,29,58,116,97,75,31,62,124,113,107,95,
        55,110,85,35,70,5,10,20,40,80,41,82,45,90,61,122,125,115,
        111,87,39,78,21,42,84,33,66,13,26,52,104,89,59,118,101,67,
        15,30,60,120,121,123,127,119,103,71,7,14,28,56,112,105,91,
        63,126,117,99,79,23,46,92,49,98,77,19,38,76,17,34,68
    };

    /** GF(2^8) log and antilog tables for prime polynomial 0x163 (355). */
    private static final int[] logTable355 = {
        0,0,1,197,2,139,198,108,3,50,140,192,199,37,109,81,4,23,51,238,
        141,216,193,234,200,12,38,247,110,134,82,124,5,66,24,145,52,115,239,
        76,142,206,217,209,194,189,235,244,201,45,13,220,39,180,248,164,
        111,176,135,212,83,30,125,158,6,100,67,55,25,129,146,227,53,225,
        116,118,240,154,77,120,143,74,207,242,218,162,210,156,195,106,
        190,79,236,232,245,122,202,172,46,8,14,87,221,102,40,18,181,69,
        249,94,165,57,112,186,177,27,136,34,213,131,84,91,31,148,126,
        151,159,229,7,171,101,86,68,17,56,93,26,185,130,33,147,90,228,
        150,54,99,226,128,117,224,119,153,241,73,155,161,78,105,121,231,
        144,65,75,114,208,205,243,188,219,44,163,179,211,175,157,29,196,
        254,107,138,191,49,80,36,237,22,233,215,246,11,123,133,203,63,
        173,42,47,252,9,20,15,169,88,183,222,97,103,71,41,62,19,251,
        182,168,70,96,250,61,95,167,166,60,58,59,113,64,187,204,178,43,
        28,174,137,253,35,48,214,21,132,10,85,170,92,16,32,184,149,89,
        127,98,152,223,160,72,230,104
    };
    private static final int[] expTable355 = {
        1,2,4,8,16,32,64,128,99,198,239,189,25,50,100,200,243,133,105,210,199,237,185,
        17,34,68,136,115,230,175,61,122,244,139,117,234,183,13,26,52,104,208,195,229,
        169,49,98,196,235,181,9,18,36,72,144,67,134,111,222,223,221,217,209,193,225,
        161,33,66,132,107,214,207,253,153,81,162,39,78,156,91,182,15,30,60,120,240,
        131,101,202,247,141,121,242,135,109,218,215,205,249,145,65,130,103,206,255,
        157,89,178,7,14,28,56,112,224,163,37,74,148,75,150,79,158,95,190,31,62,124,
        248,147,69,138,119,238,191,29,58,116,232,179,5,10,20,40,80,160,35,70,140,123,
        246,143,125,250,151,77,154,87,174,63,126,252,155,85,170,55,110,220,219,213,
        201,241,129,97,194,231,173,57,114,228,171,53,106,212,203,245,137,113,226,167,
        45,90,180,11,22,44,88,176,3,6,12,24,48,96,192,227,165,41,82,164,43,86,172,
        59,118,236,187,21,42,84,168,51,102,204,251,149,73,146,71,142,127,254,159,93,
        186,23,46,92,184,19,38,76,152,83,166,47,94,188,27,54,108,216,211,197,233,177,
        // Repeated so that the sum of two logs can index the table directly
        1,2,4,8,16,32,64,128,99,198,239,189,25,50,100,200,243,133,105,210,199,237,185,
        17,34,68,136,115,230,175,61,122,244,139,117,234,183,13,26,52,104,208,195,229,
        169,49,98,196,235,181,9,18,36,72,144,67,134,111,222,223,221,217,209,193,225,
        161,33,66,132,107,214,207,253,153,81,162,39,78,156,91,182,15,30,60,120,240,
        131,101,202,247,141,121,242,135,109,218,215,205,249,145,65,130,103,206,255,
        157,89,178,7,14,28,56,112,224,163,37,74,148,75,150,79,158,95,190,31,62,124,
        248,147,69,138,119,238,191,29,58,116,232,179,5,10,20,40,80,160,35,70,140,123,
        246,143,125,250,151,77,154,87,174,63,126,252,155,85,170,55,110,220,219,213,
        201,241,129,97,194,231,173,57,114,228,171,53,106,212,203,245,137,113,226,167,
        45,90,180,11,22,44,88,176,3,6,12,24,48,96,192,227,165,41,82,164,43,86,172,
        59,118,236,187,21,42,84,168,51,102,204,251,149,73,146,71,142,127,254,159,93,
        186,23,46,92,184,19,38,76,152,83,166,47,94,188,27,54,108,216,211,197,233,177
    };

    /** GF(2^4) log and antilog tables for prime polynomial 0x13. */
    private static final int[] logTable16 = {
        0,0,1,4,2,8,5,10,3,14,9,7,6,13,11,12
    };
    /**
     * Also doubled for log sums; data symbols given to an encoder built on these tables must stay
     * below 16, the length of logTable16.
     */
    private static final int[] expTable16 = {
        1,2,4,8,3,6,12,11,5,10,7,14,15,13,9,
        1,2,4,8,3,6,12,11,5,10,7,14,15,13,9
    };

}
