/*
 * Stand-in for the AgentWeb library (com.just.library): the settings hook applied to the WebView
 * when the AgentWeb is created. Written from the callers in this app.
 */
package com.just.library;

import android.webkit.WebSettings;
import android.webkit.WebView;

public interface AgentWebSettings {
    /** Applies the settings to the WebView. */
    AgentWebSettings toSetting(WebView webView);

    /** The WebSettings of the last WebView given to toSetting. */
    WebSettings getWebSettings();
}
