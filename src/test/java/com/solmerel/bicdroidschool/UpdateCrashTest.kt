/*
 * Robolectric tests of the update check MainActivity runs on start, the APK download and install
 * notification it can lead to, and the upload of crash logs. setUp resets singletons before each
 * test; serve starts a local school server whose returned folder holds what it hands out (files/)
 * and what it receives (uploads/). The served version picks the branch: 1.0.1 counts as newer,
 * 1.0.0 as not newer, and no server gives the busy toast.
 */
package com.solmerel.bicdroidschool

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import com.solmerel.bicdroidschool.mvp.presenter.CrashFileUploadPresenterImpl
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.update.DownloadUtils
import com.solmerel.bicdroidschool.update.VersionCodeUtils
import com.sun.net.httpserver.HttpServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class UpdateCrashTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null when a test never calls serve; the ?. in tearDown then stops nothing.
     */
    private var server: HttpServer? = null
    /**
     * A getter, so the path is rebuilt on each use; the tests create, fill and delete this folder
     * freely.
     */
    private val crash get() = File(app.getExternalFilesDir(null), "crash")

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @After
    fun tearDown() {
        server?.stop(0)
        RxJavaPlugins.reset()
    }

    /**
     * Keeps the HttpServer half of the pair for tearDown and returns the data folder the
     * assertions read.
     */
    private fun serve(version: String): Path = TestSupport.startSchoolServer(version).also { server = it.first }.second

    /** Starts MainActivity and presses OK on its update prompt. */
    private fun startAndAcceptUpdate(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("有新版本，马上更新?", shadowOf(prompt).message)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return main
    }

    private fun notification(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(102)

    @Test
    fun newerVersionOpensBrowserDownloadsAndTapInstalls() {
        val data = serve("1.0.1")
        val main = startAndAcceptUpdate()
        // The download runs in the background, so the test polls until notification 102 shows the
        // finished title before comparing the cached APK with the served file.
        TestSupport.waitUntil { notification()?.extras?.getString(Notification.EXTRA_TITLE) == "下载完成" }
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse(TestSupport.root() + "block/syncBlock/1"), browser.data)
        val apk = File(main.externalCacheDir, "BicdroidSchool.apk")
        assertArrayEquals(data.resolve("files/BicdroidSchool.apk").toFile().readBytes(), apk.readBytes())

        // Sending the content intent acts as tapping the notification; idling the looper lets the
        // install activity start reach the application's shadow.
        notification()!!.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(FileProvider.getUriForFile(app, "com.solmerel.bicdroidschool.fileprovider", apk), install.data)
    }

    @Test
    fun sameOrOlderVersionOnlySaysLatest() {
        serve("1.0.0")
        val main = startAndAcceptUpdate()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "当前版本已是最新版本" }
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(notification())
        // the rule: numeric part by part, more parts newer
        val v = VersionCodeUtils()
        // The first pair is decided by the third parts, 10 against 9; the second ties for three
        // parts and is decided by the extra fourth part. Both orders are checked, so the sign must
        // flip.
        listOf("1.0.10" to "1.0.9", "1.0.0.1" to "1.0.0").forEach { (a, b) ->
            assertEquals(1, v.VersionComparison(a, b))
            assertEquals(-1, v.VersionComparison(b, a))
        }
        assertEquals(0, v.VersionComparison("1.0.0", "1.0.0"))
    }

    @Test
    fun updateWithTheServerDownSaysBusy_localDownloadNamesTheFile() {
        val main = startAndAcceptUpdate() // no server
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "服务器忙，请稍后重试" }
        assertNull(shadowOf(main).nextStartedActivity)

        // The queued DownloadManager request must target the app-specific Downloads folder under
        // the URL's file name.
        DownloadUtils.startDownloadByLocal(TestSupport.root() + "files/BicdroidSchool.apk", app)
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals(Uri.fromFile(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BicdroidSchool.apk")),
                shadowOf(request).destination)
    }

    @Test
    fun crashFilesAreUploadedOnStartAndDeleted() {
        val data = serve("1.0.0")
        crash.mkdirs()
        File(crash, "a.log").writeText("crash a")
        File(crash, "b.log").writeText("crash b")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // No scheduler hook is set here, so the upload runs off the main thread and the test polls
        // until the crash folder is empty.
        TestSupport.waitUntil { crash.list()!!.isEmpty() }
        assertEquals("crash a", data.resolve("uploads/a.log").toFile().readText())
        assertEquals("crash b", data.resolve("uploads/b.log").toFile().readText())
    }

    @Test
    fun crashFilesStayWhenUploadFailsAndMissingFolderIsSkipped() {
        // Trampoline runs IO work on the calling thread, so each upload attempt is over before the
        // folder is checked.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        crash.mkdirs()
        File(crash, "a.log").writeText("crash a")
        CrashFileUploadPresenterImpl(app).uploadCrashFiles() // no server
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a.log"), crash.list()!!.toList())

        val data = serve("1.0.0")
        // Without a crash folder nothing is sent, so uploads/ stays empty.
        crash.deleteRecursively()
        CrashFileUploadPresenterImpl(app).uploadCrashFiles()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, data.resolve("uploads").toFile().list()!!.size)
    }
}
