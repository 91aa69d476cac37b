/*
 * Shows one web page, the "url" extra, in its own screen. The WebView is built in code, so no
 * layout is needed. http(s) links stay in this WebView; other schemes go to an app that handles
 * them through ACTION_VIEW, or are dropped when none does.
 */
package com.solmerel.bicdroidschool.mvp.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.solmerel.bicdroidschool.utils.CookieUtils

class WebActivity : BaseActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url")
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                    openOutside(url ?: "")

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                    openOutside(request?.url?.toString() ?: "")
        }
        setContentView(webView)
        // The stored session cookies go with the page, as in MainActivity.
        CookieUtils.syncCookies(url, context)
        webView.loadUrl(url)
    }

    /** False lets the WebView load http(s) itself; anything else is handed to another app. */
    private fun openOutside(url: String): Boolean {
        if (url.startsWith("http://") || url.startsWith("https://")) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    companion object {
        /** Opens url in a new WebActivity. */
        fun toWebPage(activity: Activity, url: String) {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("url", url)
            activity.startActivity(intent)
        }
    }
}
