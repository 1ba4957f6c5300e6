/*
 * The two steps that the Grid Matrix and Han Xin encoders share when they choose a mode for every
 * codepoint by dynamic programming: after each codepoint, letting a cheaper switch from one mode
 * into another replace the path into that mode, and at the end following the cheapest path back.
 * Modes are indexes, recorded as index + 1 so that 0 means no path; costs are in whatever unit
 * the caller counts.
 */
package com.cyririx.codec;

import java.util.function.IntBinaryOperator;

public final class ModePath {

    private ModePath() {
    }

    /**
     * Works on one codepoint's entries: from[j] is the mode (index + 1) the codepoint took on the
     * cheapest known path that is in mode j after it, or 0 if there is none, and cost[j] is that
     * path's cost. Each mode j in turn may instead be reached by switching from a mode k that
     * has a path, at cost[k] + switchCost(k, j), where that is strictly cheaper; as the modes
     * are taken in order, a switch may follow one made just before it.
     */
    public static void relaxSwitches(byte[] from, int[] cost, IntBinaryOperator switchCost) {
        for (int j = 0; j < cost.length; j++) {
            for (int k = 0; k < cost.length; k++) {
                if (j != k && from[k] != 0) {
                    int c = cost[k] + switchCost.applyAsInt(k, j);
                    if (from[j] == 0 || c < cost[j]) {
                        cost[j] = c;
                        from[j] = from[k];
                    }
                }
            }
        }
    }

    /**
     * The mode index of every codepoint on the cheapest path: the path ends in the mode with the
     * lowest final cost (the first of equals), and from[i] leads back one codepoint at a time.
     */
    public static int[] trace(byte[][] from, int[] finalCost) {
        int mode = 0;
        for (int j = 1; j < finalCost.length; j++) {
            if (finalCost[j] < finalCost[mode]) {
                mode = j;
            }
        }
        int[] modes = new int[from.length];
        for (int i = from.length - 1; i >= 0; i--) {
            mode = from[i][mode] - 1;
            modes[i] = mode;
        }
        return modes;
    }
}
