/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a WebViewClient that takes "yy://"
 * links as calls of the BridgeWebView's handlers and answers them through JavaScript. Written from
 * the callers in this app.
 *
 * Protocol (this stand-in's own):
 *   page -> native: navigate (e.g. an iframe) to
 *       yy://call/<handlerName>?callbackId=<id>&data=<data>      (name, id and data URL-encoded, UTF-8)
 *   native -> page: webView.loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(<s>)")
 *       where <s> is a JS string literal holding {"responseId":"<id>","responseData":"<answer>"};
 *       '%' is written \u0025 inside it, as javascript: urls are percent-decoded.
 * Unknown handlers get no answer. Answers may come from any thread: they are posted to the main thread.
 * onPageFinished defines window.WebViewJavascriptBridge.callHandler(name, data, callback) on pages
 * that lack it.
 */
package com.github.lzyzsd.jsbridge;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebViewClient extends WebViewClient {
    public static final String SCHEME = "yy://";
    private static final String TAG = "BridgeWebViewClient";
    private static final String JS = "if(!window.WebViewJavascriptBridge){(function(){var n=0,c={};"
            + "window.WebViewJavascriptBridge={callHandler:function(h,d,f){var i='cb_'+(++n);if(f)c[i]=f;"
            + "if(d!=null&&typeof d!='string')d=JSON.stringify(d);var e=document.createElement('iframe');"
            + "e.style.display='none';e.src='yy://call/'+encodeURIComponent(h)+'?callbackId='+i"
            + "+(d==null?'':'&data='+encodeURIComponent(d));document.documentElement.appendChild(e);"
            + "setTimeout(function(){e.parentNode.removeChild(e)},0)},"
            + "_handleMessageFromNative:function(s){var m=JSON.parse(s),f=c[m.responseId];"
            + "if(f){delete c[m.responseId];f(m.responseData)}}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'))})()}";

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !url.startsWith(SCHEME)) return false;
        handleCall(view, url);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return request != null && shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) view.evaluateJavascript(JS, null);
    }

    private void handleCall(WebView view, String url) {
        final BridgeWebView target = webView != null ? webView
                : view instanceof BridgeWebView ? (BridgeWebView) view : null;
        Uri uri = Uri.parse(url);
        String name = uri.getLastPathSegment();
        BridgeHandler handler = target == null || name == null ? null : target.getHandler(name);
        if (handler == null) {
            Log.w(TAG, "no handler for " + url);
            return;
        }
        final String callbackId = uri.getQueryParameter("callbackId");
        handler.handler(uri.getQueryParameter("data"), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId != null) answer(target, callbackId, data);
            }
        });
    }

    private static void answer(final WebView view, String callbackId, String data) {
        String literal;
        try {
            literal = JSONObject.quote(new JSONObject().put("responseId", callbackId)
                    .put("responseData", data == null ? "" : data).toString());
        } catch (JSONException e) {
            Log.w(TAG, e);
            return;
        }
        literal = literal.replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        final String js = "javascript:WebViewJavascriptBridge._handleMessageFromNative(" + literal + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.loadUrl(js);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(js);
                }
            });
        }
    }
}
