/*
 * Robolectric tests of three entry points that open pages: JPush notification broadcasts, QR
 * scanning requested by the page through the JavaScript bridge, and the guide screen. push sends a
 * broadcast to the app's own package and runs the main looper. An opened notification carrying a
 * JSON "url" must start WebActivity with that url. For scanning, qrScan sends the bridge URL
 * through the WebView client and expects CaptureActivity. The scan result is then delivered, and
 * answer parses the bridge's reply to the page from the WebView's last loaded URL.
 */
package com.solmerel.bicdroidschool

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import cn.bingoogolapple.bgabanner.BGABanner
import cn.jpush.android.api.JPushInterface
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solmerel.bicdroidschool.mvp.view.GuideActivity
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.mvp.view.WebActivity
import com.solmerel.bicdroidschool.utils.REQUEST_CODE_ZXING_IMG_BLUM
import com.solmerel.bicdroidschool.utils.SP_JPUSH_REGISTRATION_ID
import com.solmerel.bicdroidschool.utils.SpUtil
import com.uuzuche.lib_zxing.activity.CaptureActivity
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushQrGuideTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One URL serves as the push payload, the QR content and the page expected to open.
     */
    private val page = "http://127.0.0.1/schoolapp/news?id=7"

    @Before
    fun setUp() = TestSupport.resetSingletons()

    /**
     * Runs pending main-looper work without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun push(action: String, extra: String?) {
        val intent = Intent(action).setPackage(app.packageName)
        // A null extra leaves EXTRA_EXTRA out entirely, which is how the missing-payload case is
        // built.
        extra?.let { intent.putExtra(JPushInterface.EXTRA_EXTRA, it) }
        app.sendBroadcast(intent)
        idle()
    }

    private fun assertOpened(intent: Intent?, url: String) {
        // An opened page means WebActivity was started with the URL in its "url" extra.
        assertEquals(WebActivity::class.java.name, intent!!.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
    }

    /** The page calls qrScan; returns the scanner's start for result. */
    private fun qrScan(main: MainActivity, web: WebView, id: String): Intent {
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "yy://call/qrScan?callbackId=$id")
        // nextStartedActivity removes the scanner start from the queue, so later checks see only
        // activities started after it.
        val scan = shadowOf(main).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        return scan
    }

    /** The bridge's answer to the page for callback id. */
    private fun answer(web: WebView, id: String): String {
        // The bridge answers by loading a URL that calls _handleMessageFromNative with a quoted
        // string literal; the text inside the parentheses is unquoted by JSONTokener and then
        // parsed as the message object.
        val js = shadowOf(web).lastLoadedUrl.substringAfter("_handleMessageFromNative(").removeSuffix(")")
        val msg = JSONObject(JSONTokener(js).nextValue() as String)
        assertEquals(id, msg.getString("responseId"))
        return msg.getString("responseData")
    }

    @Test
    fun registrationIdReachesHeadersAndOpenedPushOpensPage() {
        idle() // MyApp's JPush init broadcast
        val id = JPushInterface.getRegistrationID(app)
        // A non-empty id that is also stored under SP_JPUSH_REGISTRATION_ID.
        assertTrue(id.isNotEmpty())
        assertEquals(id, SpUtil(app)[SP_JPUSH_REGISTRATION_ID, ""])
        val web = Robolectric.buildActivity(MainActivity::class.java).setup().get().mAgentWeb.webCreator.get()
        // The page load carries the id in the mobilescapp header, and the user agent ends with the
        // mboliescapp key and the same id.
        assertEquals(id, shadowOf(web).lastAdditionalHttpHeaders["mobilescapp"])
        assertTrue(web.settings.userAgentString.endsWith("mboliescapp=$id"))

        push(JPushInterface.ACTION_NOTIFICATION_OPENED, """{"url":"$page"}""")
        // The page is started from the application, so the start is read from the application's
        // shadow, not from an activity.
        assertOpened(shadowOf(app).nextStartedActivity, page)
    }

    @Test
    fun badOrUnopenedPushOpensNothing() {
        // Malformed JSON, a missing extra and a notification that was only received must all start
        // nothing.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{not json")
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, null)
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, """{"url":"$page"}""")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun qrScanOpensDecodedPageAndAnswersPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = main.mAgentWeb.webCreator.get()
        val scan = qrScan(main, web, "cb_1")
        // Result type 1 with a result string is a successful scan.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
            Intent().putExtra("result_type", 1).putExtra("result_string", page))
        idle()
        assertOpened(shadowOf(main).nextStartedActivity, page)
        // The decoded URL also goes back to the page under the same callback id.
        assertEquals(page, answer(web, "cb_1"))
    }

    @Test
    fun failedScanToastsAndQrImageIsDecoded() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = main.mAgentWeb.webCreator.get()
        val scan = qrScan(main, web, "cb_2")
        // Kept to show that a failed scan sends no answer to the page.
        val before = shadowOf(web).lastLoadedUrl
        // Result type 2 without a string is a failed scan.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("result_type", 2))
        idle()
        assertEquals("解析失败", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(before, shadowOf(web).lastLoadedUrl)

        // a picked QR image goes through ZXingUtil.scanRsult's image branch
        val matrix = QRCodeWriter().encode(page, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Each module becomes an opaque black pixel (-0x1000000, ARGB 0xFF000000) or a white one
        // (-1), giving a plain image of the code.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
        val png = File(app.cacheDir, "qr.png")
        // PNG is lossless, so the quality argument does not change the pixels.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers the picker's result directly, as if the user had chosen this file.
        shadowOf(main).callOnActivityResult(REQUEST_CODE_ZXING_IMG_BLUM, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idle()
        assertOpened(shadowOf(main).nextStartedActivity, page)
        // The answer still goes to cb_2, the callback of the failed scan above.
        assertEquals(page, answer(web, "cb_2"))
    }

    @Test
    fun guideShowsTwoImagesAndEnterOrSkipOpensMain() {
        // Each button gets a fresh GuideActivity, because a click finishes the activity it was
        // made on.
        for (button in listOf(R.id.btn_guide_enter, R.id.tv_guide_skip)) {
            val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
            val banner = guide.findViewById<BGABanner>(R.id.banner_guide_background)
            // The banner must hold exactly the two guide drawables, in order.
            assertEquals(listOf(R.drawable.ic_guide_1, R.drawable.ic_guide_2),
                banner.views.map { shadowOf((it as ImageView).drawable).createdFromResId })
            guide.findViewById<View>(button).performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
            assertTrue(guide.isFinishing)
        }
    }
}
