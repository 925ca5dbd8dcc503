/*
 * Holds static recitation statistics fields and extends ReciteManager; the reset method has an
 * empty body and changes none of them.
 */
package com.altatro.recite.support;

import java.util.HashMap;

public final class ReciteStats extends ReciteManager {
    private static long lastTime = 0;
    private static HashMap<Integer, Boolean> wordFlags;
    private static int errorCount;
    private static int wordCount;
    private static double ratio;
    private static double progress;
    private static boolean finished;
    private static int level;

    public static void reset() {
    }
}
