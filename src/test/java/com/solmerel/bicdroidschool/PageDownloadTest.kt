/*
 * Robolectric tests of the page's file download path. A file served by DownEnv is fetched either
 * through MainActivity's "AndroidScript" JavaScript interface or through the WebView's download
 * listener, and is expected under rootPath/BicdroidSchool with the served bytes. The tests also
 * check the progress dialog's bar and the confirmation that mobile data asks for. Each test builds
 * a fresh DownEnv in setUp and stops it in tearDown, and env.serve and env.net must run before a
 * download is triggered.
 */
package com.solmerel.bicdroidschool

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.widget.ProgressBar
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.utils.rootPath
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageDownloadTest {
    /**
     * Rebuilt before every test, so served files and network type never carry over from an earlier
     * test.
     */
    private lateinit var env: DownEnv

    @Before
    fun setUp() {
        env = DownEnv()
    }

    /**
     * Runs after failed tests too, so env.stop always releases the environment.
     */
    @After
    fun tearDown() = env.stop()

    /**
     * Each call builds and sets up a new MainActivity and returns the WebView its AgentWeb
     * created, so a test that needs the same WebView twice keeps the result, as web does below.
     */
    private fun page() = Robolectric.buildActivity(MainActivity::class.java).setup().get().mAgentWeb.webCreator.get()
    /**
     * The path the app's download must write to; tests compare its bytes with what env.serve
     * returned.
     */
    private fun saved(name: String) = File(rootPath, "BicdroidSchool/$name")

    @Test
    fun pageFileDownloadsOnWifiBehindAProgressDialog() {
        // The returned bytes are the 50,000-byte body the server sends, compared byte for byte
        // after the download.
        val body = env.serve("notes.pdf", 50_000)
        (shadowOf(page()).getJavascriptInterface("AndroidScript") as MainActivity).downloadFile(env.url("notes.pdf"))
        // The download runs on background threads, so waitUntil pumps the main looper until the
        // completion toast appears, failing after its 10 s default.
        TestSupport.waitUntil { env.toast() == "下载完成" }
        assertArrayEquals(body, saved("notes.pdf").readBytes())
        val dialog = ShadowDialog.getLatestDialog()
        val bar = dialog.findViewById<ProgressBar>(R.id.progressBar)
        // Both max and progress at 50,000 show the bar was sized from the served length and then
        // filled, and the dialog is already dismissed.
        assertEquals(listOf(50_000, 50_000, false), listOf(bar.max, bar.progress, dialog.isShowing))
    }

    @Test
    fun onMobileDataBothEntriesAskFirst() {
        // Switching to mobile data first makes both download entries ask before fetching.
        env.net(ConnectivityManager.TYPE_MOBILE)
        val body = env.serve("plan.xls", 3000)
        val web = page()
        // Shared check for both entries: the latest alert dialog must be showing with the
        // mobile-data question.
        fun asked(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().also {
            assertEquals(listOf("当前是移动网络，继续下载？", true), listOf(shadowOf(it).message, it.isShowing))
        }
        (shadowOf(web).getJavascriptInterface("AndroidScript") as MainActivity).downloadFile(env.url("plan.xls"))
        val first = asked()
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Lets any work posted by the cancel run before asserting that nothing started.
        env.idle()
        assertFalse(first.isShowing)
        // The latest dialog is still the question, so declining opened no progress dialog.
        assertSame(first, ShadowDialog.getLatestDialog())
        assertFalse(saved("plan.xls").exists())
        // The second entry is the WebView's download listener, called the way the WebView would
        // call it for a link; the content length 3000 matches the served size.
        shadowOf(web).downloadListener.onDownloadStart(env.url("plan.xls"), "ua", "", "application/vnd.ms-excel", 3000)
        asked().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { env.toast() == "下载完成" }
        assertArrayEquals(body, saved("plan.xls").readBytes())
    }
}
