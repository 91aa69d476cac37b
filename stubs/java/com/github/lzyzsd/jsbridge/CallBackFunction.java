/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): answers one call of the page.
 * Written from the callers in this app.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
