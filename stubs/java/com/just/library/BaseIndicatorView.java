/*
 * Stand-in for the AgentWeb library (com.just.library): the base of the loading indicator laid over
 * the WebView. Written from the callers in this app.
 */
package com.just.library;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseIndicatorView extends FrameLayout {
    public BaseIndicatorView(Context context) {
        super(context);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Loading progress 0..100. */
    public void setProgress(int newProgress) {
    }
}
