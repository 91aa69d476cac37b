/*
 * Stand-in for the PatternLockView library (com.andrognito.patternlockview): pattern helpers.
 * Written from the callers in this app.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public final class PatternLockUtils {
    private PatternLockUtils() {
    }

    /** The dots' indices (row * 3 + column) in drawing order, e.g. "0124"; "" for null. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (PatternLockView.Dot dot : pattern) sb.append(dot.getId());
        }
        return sb.toString();
    }
}
