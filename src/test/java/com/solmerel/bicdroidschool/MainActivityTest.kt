/*
 * Robolectric tests of MainActivity's WebView: the headers, user agent and cookies of the first
 * load, the title bar, Back navigation, error pages, links to other apps, file choosing, JS alerts
 * and location answers. Page-side steps go through BridgePage. PageHistoryShadow replaces the
 * WebView shadow so that loaded pages form a back history for canGoBack and goBack. Each test
 * first runs TestSupport.resetSingletons().
 */
package com.solmerel.bicdroidschool

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.solmerel.bicdroidschool.BridgePage.answer
import com.solmerel.bicdroidschool.BridgePage.app
import com.solmerel.bicdroidschool.BridgePage.base
import com.solmerel.bicdroidschool.BridgePage.call
import com.solmerel.bicdroidschool.BridgePage.idle
import com.solmerel.bicdroidschool.BridgePage.req
import com.solmerel.bicdroidschool.BridgePage.start
import com.solmerel.bicdroidschool.BridgePage.web
import com.solmerel.bicdroidschool.utils.SpUtil
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

/** The WebView's part: each page it loads (not a javascript: url) becomes a history entry. */
@Implements(WebView::class)
class PageHistoryShadow : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        // javascript: URLs carry native answers to the page, so recording them would add fake
        // entries to the back history.
        if (url != null && !url.startsWith("javascript:")) pushEntryToHistory(url)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageHistoryShadow::class])
class MainActivityTest {
    private val root get() = TestSupport.root()

    @Before
    fun setUp() = TestSupport.resetSingletons()

    /**
     * Sends only the key-down event, so a handler acting on key-down sees exactly one press.
     */
    private fun back(a: Activity) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun loadsHomePageWithHeadersUserAgentCookiesAndTitle() {
        SpUtil(app)["sp_cookie"] = "JSESSIONID=s1; user=u1"
        val a = start()
        val w = web(a)
        val s = shadowOf(w)
        assertTrue(w is BridgeWebView)
        // The first load is the configured base URL, sent with the registration ID and device type
        // headers.
        assertEquals(base, s.lastLoadedUrl)
        val reg = JPushInterface.getRegistrationID(app)
        assertEquals(mapOf("mobilescapp" to reg, "deviceType" to "android"), s.lastAdditionalHttpHeaders)
        // The user agent is the default one with the Android release and the registration ID
        // appended.
        assertEquals(RoboWebSettings().userAgentString + "/Android ${Build.VERSION.RELEASE}//mboliescapp=$reg",
                w.settings.userAgentString)
        val cookies = CookieManager.getInstance().getCookie(base)
        // Both parts of the stored cookie are set for the base URL.
        assertTrue(cookies, cookies.contains("JSESSIONID=s1") && cookies.contains("user=u1"))
        // the WebView's page callbacks: a page without display_top=true gets the native title
        val title = a.findViewById<View>(R.id.mTitle)
        // Makes later loads fire the page-started and page-finished client callbacks, which drive
        // the title bar.
        s.performSuccessfulPageLoadClientCallbacks()
        w.loadUrl(root + "schoolapp/news")
        idle()
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals(w.title, a.findViewById<TextView>(R.id.tv_title).text.toString())
        w.loadUrl(base)
        idle()
        assertEquals(View.GONE, title.visibility)
    }

    @Test
    fun backArrowBackKeyAndDoubleBackToExit() {
        val a = start()
        val w = web(a)
        w.loadUrl(root + "schoolapp/news")
        a.findViewById<View>(R.id.iv_back).performClick()
        // The back arrow steps back through history just as the Back key does.
        assertEquals(base, w.url)
        w.loadUrl(root + "schoolapp/news")
        back(a)
        assertEquals(base, w.url)
        assertFalse(a.isFinishing)
        // Back on an inner page navigates without showing the exit warning.
        assertNull(ShadowToast.getTextOfLatestToast())
        // home page: the first Back warns, a second one within 2 s exits (the app reads the wall clock)
        back(a)
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        // Sleeping past the 2 s window means the next Back only warns again.
        Thread.sleep(2100)
        back(a)
        assertFalse(a.isFinishing)
        back(a)
        assertTrue(a.isFinishing)
    }

    @Test
    fun loadErrorsShowErrorPageWhoseRefreshGoesBack() {
        val a = start()
        val w = web(a)
        val c = shadowOf(w).webViewClient
        fun error(code: Int) = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "failed"
        }
        // Host-lookup and connect failures show the release error page, while a timeout and HTTP
        // 404 or 500 on the main URL show the index error page.
        val release = "file:///android_asset/errorpage/release.html"
        val index = "file:///android_asset/errorpage/index.html"
        val cases = listOf<Pair<() -> Unit, String>>(
                { c.onReceivedError(w, req(base), error(WebViewClient.ERROR_HOST_LOOKUP)) } to release,
                { c.onReceivedError(w, req(base), error(WebViewClient.ERROR_CONNECT)) } to release,
                { c.onReceivedError(w, req(base), error(WebViewClient.ERROR_TIMEOUT)) } to index,
                { c.onReceivedHttpError(w, req(base), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)) } to index,
                { c.onReceivedHttpError(w, req(base), WebResourceResponse("text/html", "utf-8", 500, "Error", null, null)) } to index)
        for ((fail, page) in cases) {
            fail()
            assertEquals(page, shadowOf(w).lastLoadedUrl)
            // refreshNative on the error page goes back to the page that failed, so each case
            // starts again from the base URL.
            BridgePage.js(a).refreshNative()
            idle()
            assertEquals(base, w.url)
        }
        // static resources and other statuses keep the page
        val last = shadowOf(w).lastLoadedUrl
        // Failures of image and script subresources, and a 403 for the page itself, leave the
        // loaded URL as it was.
        c.onReceivedError(w, req(root + "img/logo.png"), error(WebViewClient.ERROR_TIMEOUT))
        c.onReceivedHttpError(w, req(root + "app.js"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        c.onReceivedHttpError(w, req(base), WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null))
        assertEquals(last, shadowOf(w).lastLoadedUrl)
        assertEquals(base, w.url)
        // the back arrow on the error page goes back past it too
        c.onReceivedError(w, req(base), error(WebViewClient.ERROR_CONNECT))
        a.findViewById<View>(R.id.iv_back).performClick()
        assertEquals(base, w.url)
    }

    @Test
    fun otherSchemesOpenOtherAppsAndLogoutLinkClearsCookies() {
        SpUtil(app)["sp_cookie"] = "JSESSIONID=s1"
        val a = start()
        val w = web(a)
        val c = shadowOf(w).webViewClient
        val dial = Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"))
        shadowOf(app.packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.dialer"; name = "Dial" }
        })
        // A scheme that an installed app can handle opens that app, and the link is consumed.
        assertTrue(c.shouldOverrideUrlLoading(w, req("tel:10086")))
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:10086", started.dataString)
        // A scheme that no app handles is still consumed: nothing starts and nothing loads in the
        // WebView.
        assertTrue(c.shouldOverrideUrlLoading(w, req("weixin://pay")))
        assertFalse(c.shouldOverrideUrlLoading(w, req(root + "schoolapp/news")))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(CookieManager.getInstance().getCookie(base).contains("JSESSIONID=s1"))
        // The logout link loads normally, but first the stored cookie and the WebView cookies are
        // cleared.
        assertFalse(c.shouldOverrideUrlLoading(w, req(root + "schoolapp/logout")))
        assertEquals("", SpUtil(app)["sp_cookie", "?"])
        assertNull(CookieManager.getInstance().getCookie(base))
    }

    @Test
    fun fileInputGetsPickedShotOrRecordedFileOrNull() {
        val a = start()
        val w = web(a)
        val sa = shadowOf(a)
        val got = mutableListOf<Array<Uri>?>()
        fun choose(type: String): AlertDialog {
            // Fails the test if the chooser callback is invoked twice for one request.
            val once = object : ValueCallback<Array<Uri>> {
                var done = false
                override fun onReceiveValue(v: Array<Uri>?) {
                    check(!done) { "showFileChooser result was already called" }
                    done = true
                    got.add(v)
                }
            }
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(type)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = null
            }
            // Returning true takes over the callback, and a dialog offers the album or a capture.
            assertTrue(shadowOf(w).webChromeClient.onShowFileChooser(w, once, params))
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        fun pick(d: AlertDialog, item: Int, action: String, result: Int, data: Intent?) {
            shadowOf(d).clickOnItem(item)
            val i = sa.nextStartedActivityForResult.intent
            assertEquals(action, i.action)
            sa.receiveResult(i, result, data)
        }
        var d = choose("image/*")
        assertEquals(listOf("手机相册", "相机拍照"), shadowOf(d).items.map { it.toString() })
        val picked = Uri.parse("content://media/external/images/media/7")
        pick(d, 0, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got.last())
        // a picker that answers with both a Uri and ClipData: one answer
        val both = Intent().setData(picked).apply { clipData = ClipData.newRawUri(null, picked) }
        pick(choose("image/*"), 0, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, both)
        assertArrayEquals(arrayOf(picked), got.last())
        // Capture results carry no data, so the answer is the file in the external cache dir that
        // the camera was told to write.
        pick(choose("image/*"), 1, "android.media.action.IMAGE_CAPTURE", Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(Uri.fromFile(File(a.externalCacheDir, "photo.jpg"))), got.last())
        d = choose("video/*")
        assertEquals(listOf("手机相册", "录制视频"), shadowOf(d).items.map { it.toString() })
        pick(d, 1, "android.media.action.VIDEO_CAPTURE", Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(Uri.fromFile(File(a.externalCacheDir, "myVideo.mp4"))), got.last())
        // cancel: the dialog, or the album screen; a later cancelled screen must not answer again
        choose("image/*").cancel()
        idle()
        pick(choose("video/*"), 0, Intent.ACTION_GET_CONTENT, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), got.takeLast(2))
        // A later cancelled result from another screen, here the QR scan, must not answer the
        // finished chooser again, so the count stays at six: picked, both, photo, video, null,
        // null.
        call(a, "qrScan")
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(6, got.size)
    }

    @Test
    fun alertShowsMessageAndOkConfirms() {
        val a = start()
        val w = web(a)
        var confirmed = false
        // Records the value the alert's JsResult is confirmed with.
        val result = JsResult { confirmed = it.result }
        assertTrue(shadowOf(w).webChromeClient.onJsAlert(w, base, "保存成功", result))
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("保存成功", shadowOf(d).message.toString())
        assertFalse(confirmed)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // OK confirms the JsResult and dismisses the dialog.
        assertTrue(confirmed)
        assertFalse(d.isShowing)
    }

    @Test
    fun eachLocationFixIsWhatToLocationGives() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = start()
        // Before any fix arrives, toLocation answers with an empty string.
        assertEquals("", answer(a, call(a, "toLocation")))
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        for ((lat, addr) in listOf(31.23 to "人民广场", 31.25 to "外滩")) {
            // The clock is advanced 2 s before each fix is stamped, so the second fix is newer
            // than the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val now = SystemClock.elapsedRealtimeNanos()
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = 121.47
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = now
                // The address travels in the fix's extras under addrStr and comes back as
                // detailAddress.
                extras = Bundle().apply { putString("addrStr", addr) }
            })
            idle()
            val j = JSONObject(answer(a, call(a, "toLocation"))!!)
            assertEquals(lat, j.getDouble("latitude"), 0.0)
            assertEquals(121.47, j.getDouble("longitude"), 0.0)
            // The coordinates come back unchanged and are labelled wgs84.
            assertEquals("wgs84", j.getString("coorType"))
            assertEquals(addr, j.getString("detailAddress"))
        }
    }
}
