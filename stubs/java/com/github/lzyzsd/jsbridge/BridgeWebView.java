/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a WebView that keeps the native
 * handlers the page can call by name. The protocol is in BridgeWebViewClient. Written from the
 * callers in this app.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        if (handler == null) handlers.remove(name);
        else handlers.put(name, handler);
    }

    /** The handler registered under name, or null. */
    public BridgeHandler getHandler(String name) {
        return handlers.get(name);
    }
}
