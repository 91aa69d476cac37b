/*
 * Stand-in for the ZXing Android library (com.uuzuche.lib_zxing): the camera scanner that would use
 * the display set-up is not part of this build, so there is nothing to set up. Written from the
 * callers in this app.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public final class ZXingLibrary {

    private ZXingLibrary() {
    }

    public static void initDisplayOpinion(Context context) {
    }
}
