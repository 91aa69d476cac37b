/*
 * Steers a jsbridge WebView hosted by MainActivity. Links whose scheme is neither http nor yy go
 * to an external app through an ACTION_VIEW intent. Web links first pass through status-colour and
 * logout handling, then reach the bridge client. Page start and finish push the URL and title to
 * MainActivity. Load and HTTP errors show an error page unless the URL looks like a static asset.
 * Every path casts context to MainActivity, so any other Context throws ClassCastException on
 * first use.
 */
package com.solmerel.bicdroidschool.mvp.presenter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.support.annotation.RequiresApi
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.mvp.view.WebActivity
import com.solmerel.bicdroidschool.utils.CookieUtils
import com.solmerel.bicdroidschool.utils.HOME_MARK
import com.solmerel.bicdroidschool.utils.SpUtil
import com.solmerel.bicdroidschool.utils.UrlEncodingUtil
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.just.library.AgentWebConfig

import java.net.URLEncoder

@Suppress("NAME_SHADOWING")
class MyWebClient(val context: Context, webView: BridgeWebView?) : BridgeWebViewClient(webView) {

    // 上一次打开的新页面url
    var lastNewPageUrl = ""
    // 是否首次加载页面
    var isFirstLoad = true

    /**
     * Only URLs with a %u-style escape after an equals sign are changed: UrlEncodingUtil unescapes
     * them, and URLEncoder then form-encodes the whole result as UTF-8, so ':' and '/' become %3A
     * and %2F. Every other URL is returned as given.
     */
    fun decodeUrl(url: String): String {
        var url = url
        if (url.contains("=%u")) {
            url = UrlEncodingUtil.unescape(url)
            url = URLEncoder.encode(url, "utf-8")
        }
        return url
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // This overload is used on API levels that call the string form, and a null url throws
        // here. Only this overload sends the URL through decodeUrl before handing it to the bridge
        // client.
        val url = url!!
        return if (!(url.startsWith("http") || url.startsWith("yy"))) {
            openOtherApps(context as MainActivity, url)
        } else {
            cookieOperator(url)
            super.shouldOverrideUrlLoading(view, decodeUrl(url))
        }
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        // 同步Cookie
        CookieUtils.syncCookies(url!!, context)
    }

    @RequiresApi(21)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request turns this into the string "null", which matches neither prefix and so
        // goes to openOtherApps; the bridge client gets the request itself, not a decoded URL.
        val url = request?.url.toString()
        return if (!(url.startsWith("http") || url.startsWith("yy"))) {
            openOtherApps(context as MainActivity, url)
        } else {
            cookieOperator(url)
            super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * 在新的页面中打开url
     * @param url 待加载的url
     * @return 是否打开了新页面
     */
    private fun openNewPage(url: String): Boolean {
        val urlSegments = url.split("/")
        val lastSegments = lastNewPageUrl.split("/")
        return if (!(url.contains(HOME_MARK)
                        || (urlSegments.size <= lastSegments.size && !url.contains("?"))
                        || url == lastNewPageUrl)) {
            lastNewPageUrl = url
            WebActivity.toWebPage(context as MainActivity, url)
            true
        } else {
            false
        }
    }

    /**
     * Runs before every web link loads. Any URL containing "logout" empties the stored sp_cookie
     * entry and removes all WebView cookies, so no earlier session cookie survives.
     */
    private fun cookieOperator(url: String) {
        setStatusColor(url, context)

        if (url.contains("logout")) {
            SpUtil(context).set("sp_cookie", "")
            AgentWebConfig.removeAllCookies()
        }
    }


    /**
     * 使用系统浏览器打开页面
     * @param context 上下文对象
     * @param url 待加载的url
     * @return 是否拦截
     */
    private fun openOtherApps(context: MainActivity, url: String): Boolean {
        // Returns true whether or not an app matches, so the WebView never loads a non-http link
        // itself. startActivity is only called when queryIntentActivities finds a handler, which
        // avoids ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW)
        setStatusColor(url, context)
        intent.data = Uri.parse(url)
        val packageManager = context.packageManager
        val activities = packageManager.queryIntentActivities(intent, 0)
        return if (activities.isEmpty()) {
            true
        } else {
            context.startActivity(intent)
            true
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        (context as MainActivity).setMyTitle(url, view?.title)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        (context as MainActivity).setMyTitle(url, view?.title)

        AgentWebConfig.getCookiesByUrl(url)
        // isFirstLoad starts true and is cleared here, so the status colour is applied only for the
        // first page that finishes; later pages get it when their links pass through cookieOperator
        // or openOtherApps.
        if (isFirstLoad) {
            setStatusColor(url!!, context)
            isFirstLoad = false
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // No super call: it hands main-frame errors to the overload below, which would show the error page twice
        if (view != null && request != null) {
            val errorCode = error?.errorCode
            val requestUrl = request.url.toString()
            // 资源文件出错时不显示错误页面
            if (!isResourceFile(requestUrl)) {
                showErrorPage(view, errorCode!!)
            }
        }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        if (view != null && failingUrl != null) {
            if (!isResourceFile(failingUrl)) {
                showErrorPage(view, errorCode)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?,
                                     errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        val statusCode = errorResponse?.statusCode
        // Only 404 and 500 lead to the error page; other statuses get just the base handling, and
        // a null view throws at the error-page call.
        if (statusCode == 404 || statusCode == 500) {
            val url = request?.url.toString()
            if (!isResourceFile(url)) {
                showErrorPage(view!!, statusCode)
            }
        }
    }

    /**
     *  是否是资源文件
     */
    private fun isResourceFile(url: String): Boolean {
        return url.endsWith(".js")
                || url.endsWith(".css")
                || url.endsWith(".ico")
                || url.endsWith(".png")
                || url.endsWith(".jpg")
                || url.endsWith(".jpeg")
                || url.endsWith(".gif")
                || url.endsWith(".asp")
                || url.endsWith(".aspx")
                || url.contains("icon")
                || url.contains(".mp4")
    }

}
