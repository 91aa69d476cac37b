/*
 * Stand-in for the AgentWeb library (com.just.library): a small builder that puts a WebView (with a
 * progress indicator over it) into a parent layout, sets the app's own clients and settings on it
 * directly, and loads the first url with extra HTTP headers. Written from the callers in this app.
 */
package com.just.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentWeb {

    /** Security level asked for by the app; kept only: on API 17+ pages reach @JavascriptInterface methods alone. */
    public enum SecurityType { strict }

    /** Gives the WebView. */
    public interface WebCreator { WebView get(); }

    /** Adds Java objects to the page's JavaScript. */
    public interface JsInterfaceHolder { JsInterfaceHolder addJavaObject(String name, Object object); }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    private final WebView webView;
    private final BaseIndicatorView indicator;
    private final Map<String, String> headers;
    private final Handler main = new Handler(Looper.getMainLooper());

    private AgentWeb(AgentBuilder b) {
        webView = b.webView != null ? b.webView : new WebView(b.activity);
        indicator = b.indicator;
        headers = b.headers;
        (b.settings != null ? b.settings : new WebDefaultSettingsManager()).toSetting(webView);
        if (b.chromeClient != null) webView.setWebChromeClient(b.chromeClient);
        if (b.viewClient != null) webView.setWebViewClient(b.viewClient);
        if (b.parent != null) {
            // The WebView fills a frame; the indicator lies over its top edge.
            FrameLayout frame = new FrameLayout(b.activity);
            frame.addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (indicator != null) {
                indicator.hide();
                frame.addView(indicator, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
            b.parent.addView(frame, b.layoutParams != null ? b.layoutParams : new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public AgentWeb ready() {
        return this;
    }

    /** Loads the url with the additional headers and shows the indicator while it loads. */
    public AgentWeb go(String url) {
        webView.loadUrl(url, new LinkedHashMap<>(headers));
        if (indicator != null) {
            indicator.show();
            watchProgress(0);
        }
        return this;
    }

    /** Follows WebView.getProgress() for up to a minute: the indicator hides at 100. */
    private void watchProgress(final int ticks) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                int p = webView.getProgress();
                indicator.setProgress(p);
                if (p >= 100 || ticks >= 600) indicator.hide();
                else watchProgress(ticks + 1);
            }
        }, 100);
    }

    public WebCreator getWebCreator() {
        return new WebCreator() {
            @Override
            public WebView get() {
                return webView;
            }
        };
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder() {
            @Override
            public JsInterfaceHolder addJavaObject(String name, Object object) {
                webView.addJavascriptInterface(object, name);
                return this;
            }
        };
    }

    /** Goes back in the page history; false when there is nothing to go back to. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Back key: goes back in the page history when it can and then consumes the key. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    public static class AgentBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private BaseIndicatorView indicator;
        private WebChromeClient chromeClient;
        private WebViewClient viewClient;
        private WebView webView;
        private AgentWebSettings settings;
        private final Map<String, String> headers = new LinkedHashMap<>();

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams lp) {
            this.parent = parent;
            this.layoutParams = lp;
            return this;
        }

        public AgentBuilder customProgress(BaseIndicatorView indicator) {
            this.indicator = indicator;
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient client) {
            this.chromeClient = client;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            this.viewClient = client;
            return this;
        }

        public AgentBuilder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public AgentBuilder setAgentWebSettings(AgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public AgentBuilder additionalHttpHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public AgentBuilder setSecutityType(SecurityType type) {
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}
