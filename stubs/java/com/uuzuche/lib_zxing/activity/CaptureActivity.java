/*
 * Stand-in for the ZXing Android library (com.uuzuche.lib_zxing): the camera scanner screen. The
 * camera scanner is not part of this build: the screen only says so, and the scan result (extras
 * "result_type" / "result_string") is the host's part, so it sets no result itself. Written
 * from the callers in this app.
 */
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 32, 32, 32);
        text.setText("The camera QR scanner is not part of this build.");
        setContentView(text);
    }
}
