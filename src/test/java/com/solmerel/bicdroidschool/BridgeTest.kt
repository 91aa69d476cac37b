package com.solmerel.bicdroidschool

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import cn.jpush.android.api.JPushInterface
import com.solmerel.bicdroidschool.jsinterface.AndroidInterface
import com.solmerel.bicdroidschool.mvp.view.LoginActivity
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.mvp.view.PatternLockActivity
import com.solmerel.bicdroidschool.mvp.view.UserConfigActivity
import com.solmerel.bicdroidschool.utils.PATTERN_SET_INTEN_CALLBACK_KEY
import com.solmerel.bicdroidschool.utils.SpUtil
import com.uuzuche.lib_zxing.activity.CaptureActivity
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLEncoder

/** The page's part for MainActivity: its links, bridge calls and the answers it gets (also used by MainActivityTest). */
object BridgePage {
    /**
     * Counter behind the callback ids (cb_1, cb_2, ...), so each call gets an id that answer() can
     * match. It is never reset, so the ids keep growing across tests.
     */
    private var n = 0
    val app get() = RuntimeEnvironment.getApplication()
    val base get() = app.getString(R.string.baseUrl)

    /** MainActivity as the user starts it, after the push service has registered the app. */
    fun start(): MainActivity {
        // Queued main-thread work runs before setup() creates, starts and resumes the activity.
        idle()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    fun web(a: MainActivity): WebView = a.mAgentWeb.webCreator.get()
    /**
     * Fetches the object added with addJavascriptInterface under the name JavaBridge. The cast
     * fails if something of another type was registered.
     */
    fun js(a: MainActivity) = shadowOf(web(a)).getJavascriptInterface("JavaBridge") as AndroidInterface
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A minimal request for shouldOverrideUrlLoading and the error callbacks: a main-frame GET
     * with a user gesture and no headers.
     */
    fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page calls handler name through a yy link; gives the callback id. */
    fun call(a: MainActivity, name: String): String {
        val w = web(a)
        val id = "cb_${++n}"
        // The data field is the URL-encoded empty JSON object, so handlers get no arguments. The
        // assert requires the client to consume the yy link instead of letting the WebView load
        // it.
        assertTrue(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, req("yy://call/$name?callbackId=$id&data=" + URLEncoder.encode("{}", "UTF-8"))))
        // Replies posted to the main thread have arrived once the looper is idle. Work done on
        // other threads still needs TestSupport.waitUntil.
        idle()
        return id
    }

    /** The answer the page got for callback id, or null. */
    fun answer(a: MainActivity, id: String): String? {
        val p = "javascript:WebViewJavascriptBridge._handleMessageFromNative("
        // Only the most recently loaded URL is read, so an answer can be seen only until the
        // activity loads another URL.
        val u = shadowOf(web(a)).lastLoadedUrl
        if (!u.startsWith(p)) return null
        // The argument to _handleMessageFromNative is a quoted JSON string. JSONTokener unquotes
        // it into the message text, which is then parsed as an object whose responseId is compared
        // with the callback id.
        val m = JSONObject(JSONTokener(u.removePrefix(p).removeSuffix(")")).nextValue() as String)
        // A reply for a different callback id gives null, the same as no reply.
        return if (m.getString("responseId") == id) m.getString("responseData") else null
    }
}

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = BridgePage.app

    @Before
    fun setUp() = TestSupport.resetSingletons()

    private fun ask(a: MainActivity, name: String) = BridgePage.answer(a, BridgePage.call(a, name))

    @Test
    fun pageGetsHeadersAndVersionName() {
        val a = BridgePage.start()
        // setHeaders answers with JSON that holds the push registration ID and the device type.
        val h = JSONObject(ask(a, "setHeaders"))
        assertEquals(JPushInterface.getRegistrationID(app), h.getString("mobilescapp"))
        assertEquals("android", h.getString("deviceType"))
        // Through the jsbridge the version comes back as the string "1.0.0", while
        // JavaBridge.getVersionCode below returns the number 1.
        assertEquals("1.0.0", ask(a, "getVersionCode"))
    }

    @Test
    fun clearCacheEmptiesCacheAndSettings() {
        val a = BridgePage.start()
        val f = File(app.cacheDir, "page.tmp").apply { writeText("x") }
        SpUtil(app)["userName"] = "u1"
        val id = BridgePage.call(a, "clearCache")
        // Clearing finishes off the main thread, so the test polls until the answer appears
        // instead of reading it right after call().
        TestSupport.waitUntil { BridgePage.answer(a, id) != null }
        assertEquals("清除成功", BridgePage.answer(a, id))
        assertFalse(f.exists())
        // The stored user name is gone as well, so reading the key gives the default.
        assertEquals("", SpUtil(app)["userName", ""])
    }

    @Test
    fun qrScanAndSetPatternAnswerAfterTheirScreens() {
        val a = BridgePage.start()
        val sa = shadowOf(a)
        BridgePage.call(a, "qrScan")
        assertEquals(CaptureActivity::class.java.name, sa.nextStartedActivityForResult.intent.component!!.className)
        // Covers both outcomes of the pattern screen: a result saying a pattern was set answers
        // ok, and one saying it was not answers err.
        for ((set, status) in listOf(true to "ok", false to "err")) {
            val id = BridgePage.call(a, "setPattern")
            val lock = sa.nextStartedActivityForResult.intent
            assertEquals(PatternLockActivity::class.java.name, lock.component!!.className)
            assertTrue(lock.getBooleanExtra(PatternLockActivity.SET_PATTERN, false))
            // The answer for this callback id arrives only once the activity gets the result from
            // the screen it opened.
            sa.receiveResult(lock, Activity.RESULT_OK, Intent().putExtra(PATTERN_SET_INTEN_CALLBACK_KEY, set))
            assertEquals("{\"status\":\"$status\"}", BridgePage.answer(a, id))
        }
    }

    @Test
    fun logoutClearsCookieOpensLoginAndFinishes() {
        SpUtil(app)["sp_cookie"] = "JSESSIONID=s1"
        val a = BridgePage.start()
        // logout answers with an empty string, removes the stored cookie, starts LoginActivity and
        // finishes MainActivity.
        assertEquals("", ask(a, "logout"))
        assertEquals("", SpUtil(app)["sp_cookie", "?"])
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun javaBridgeGivesHeadersVersionAndConfigPage() {
        val a = BridgePage.start()
        val j = BridgePage.js(a)
        assertEquals(JPushInterface.getRegistrationID(app), JSONObject(j.setHeadersForJs()).getString("mobilescapp"))
        assertEquals(1, j.getVersionCode())
        j.openConfigPage()
        assertEquals(UserConfigActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun javaBridgeUnlockModesGiveTheirCodes() {
        val a = BridgePage.start()
        val j = BridgePage.js(a)
        // The shadow lets the test turn on fingerprint hardware and enrolled prints partway
        // through.
        val finger = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        assertFalse(j.patternIsSet())
        j.verifyPattern()
        assertEquals("您还未设置图案密码", ShadowToast.getTextOfLatestToast())
        // With no pattern stored, both unlock modes refuse with -1 and the login mode is 0.
        assertEquals(-1, j.openPatternIdentify())
        assertEquals(-1, j.openFingerprintIdentify())
        assertEquals(0, j.getLoginMode())

        // Storing any pattern string is enough for patternIsSet to return true.
        SpUtil(app)["userPattern"] = "0124"
        assertTrue(j.patternIsSet())
        j.verifyPattern()
        assertEquals(PatternLockActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        assertEquals(1, j.openPatternIdentify())
        assertEquals(2, j.getLoginMode())
        finger.setIsHardwareDetected(true)
        finger.setDefaultFingerprints(1)
        assertEquals(1, j.isFingerprintEnable())
        // With pattern unlock on, fingerprint refuses with -2. After the pattern is closed,
        // fingerprint opens (1) and the mode becomes 1, and the pattern then refuses with -2. So
        // mode 2 means pattern, 1 means fingerprint and 0 means neither.
        assertEquals(-2, j.openFingerprintIdentify())
        j.closePatternIdentify()
        assertEquals(1, j.openFingerprintIdentify())
        assertEquals(1, j.getLoginMode())
        assertEquals(-2, j.openPatternIdentify())
        j.closeFingerprintIdentify()
        assertEquals(0, j.getLoginMode())
        j.removePattern()
        assertFalse(j.patternIsSet())
    }

    @Test
    fun javaBridgeCacheSizeAndClear() {
        val a = BridgePage.start()
        val j = BridgePage.js(a)
        File(app.cacheDir, "page.tmp").writeBytes(ByteArray(2048))
        // A 2048-byte file in the cache directory is reported as 2K, and the size reads 0K after
        // clearing.
        assertEquals("2K", j.getTotalCacheSize())
        j.clearCache()
        assertEquals("0K", j.getTotalCacheSize())
    }
}
