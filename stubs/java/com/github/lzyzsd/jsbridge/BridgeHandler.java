/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a native handler the page calls by
 * name. Written from the callers in this app.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    /** data: what the page sent (null when none); function: answers the page's callback. */
    void handler(String data, CallBackFunction function);
}
