/*
 * Stand-in for the ZXing Android library (com.uuzuche.lib_zxing): keeps the display metrics for
 * the scanner. Written from the callers in this app.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ZXingLibrary {
    /** The display metrics given at start, or null. */
    public static DisplayMetrics displayMetrics;

    private ZXingLibrary() {
    }

    public static void initDisplayOpinion(Context context) {
        if (context != null) displayMetrics = context.getResources().getDisplayMetrics();
    }
}
