/*
 * Robolectric test of WebActivity: toWebPage from a started MainActivity yields an intent carrying
 * the URL under "url", and a WebActivity built from that intent loads it and has the cookie saved
 * in SpUtil under sp_cookie in CookieManager for it. Started with no URL, WebActivity finishes at
 * once.
 */
package com.solmerel.bicdroidschool

import android.content.Intent
import android.webkit.CookieManager
import com.solmerel.bicdroidschool.mvp.view.WebActivity
import com.solmerel.bicdroidschool.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @Test
    fun showsTheUrlItIsGivenOrCloses() {
        SpUtil(BridgePage.app)["sp_cookie"] = "JSESSIONID=s2"
        val main = BridgePage.start()
        val url = TestSupport.root() + "schoolapp/notice?id=7"
        WebActivity.toWebPage(main, url)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(url, intent.getStringExtra("url"))
        val page = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        // The WebView is expected as the first child of the content frame, so a layout change
        // there breaks this cast.
        val web = page.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(url).contains("JSESSIONID=s2"))
        val none = Intent(BridgePage.app, WebActivity::class.java)
        assertTrue(Robolectric.buildActivity(WebActivity::class.java, none).setup().get().isFinishing)
    }
}
