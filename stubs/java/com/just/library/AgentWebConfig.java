/*
 * Stand-in for the AgentWeb library (com.just.library): cookie helpers on android.webkit.CookieManager.
 * Written from the callers in this app.
 */
package com.just.library;

import android.webkit.CookieManager;

public final class AgentWebConfig {
    private AgentWebConfig() {
    }

    public static void removeAllCookies() {
        CookieManager.getInstance().removeAllCookie();
    }

    public static void removeSessionCookies() {
        CookieManager.getInstance().removeSessionCookie();
    }

    /** The cookies the WebView keeps for the url ("a=1; b=2"), "" when none. */
    public static String getCookiesByUrl(String url) {
        if (url == null) return "";
        String cookies = CookieManager.getInstance().getCookie(url);
        return cookies == null ? "" : cookies;
    }
}
