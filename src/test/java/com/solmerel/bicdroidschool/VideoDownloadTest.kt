/*
 * Robolectric tests of video downloading: the page's Download JavaScript interface on
 * MainActivity, DownService, the down package's DownloadManager and its range tasks, and the
 * FileInfoDBManager records. DownEnv sets up each test, starting a local server and resetting the
 * down package's static state, and stops it afterwards. RangeServer serves a single file with
 * Range support and can hold later ranges mid-body, so a task can be paused while ranges run.
 * JsLog records each script the app evaluates in its WebView, which is how the tests see what the
 * page is told.
 */
package com.solmerel.bicdroidschool

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.solmerel.bicdroidschool.down.activity.DownActivity
import com.solmerel.bicdroidschool.down.bean.FileInfoBean
import com.solmerel.bicdroidschool.down.bean.FileInfoDBManager
import com.solmerel.bicdroidschool.down.down.DownloadListener
import com.solmerel.bicdroidschool.down.down.DownloadManager
import com.solmerel.bicdroidschool.down.downinterface.AndroidDownInterface
import com.solmerel.bicdroidschool.down.services.DownService
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.xutils.DbManager
import org.xutils.x
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** For the download tests: the stand-in server, mounted storage with 2 GB free, the storage
 *  permission, Wi-Fi, and fresh singletons of the down package. */
class DownEnv {
    val app = RuntimeEnvironment.getApplication()!!
    val dir = File(Environment.getExternalStorageDirectory(), "DownLoad_ZhengDa")
    val db get() = FileInfoDBManager.getInstance()
    /**
     * Order matters: shared singletons are reset first, reset() then clears the down package's
     * static fields, and only then does the server start; the pair keeps the HttpServer for stop
     * and the folder whose files/ it serves.
     */
    private val server = TestSupport.resetSingletons().let { reset(); TestSupport.startSchoolServer() }
    private val files = server.second.resolve("files")

    init {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // 1 shl 19 is 524,288 blocks; at ShadowStatFs's 4096-byte block size that is 2 GiB, while
        // space(1000) leaves about 4 MB, which downVideo refuses.
        space(1 shl 19)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        net(ConnectivityManager.TYPE_WIFI)
    }

    fun space(blocks: Int) = ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks)
    fun net(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    /**
     * Seeding Random with the size makes the bytes repeatable; they are written under files/ and
     * returned for comparison with the download.
     */
    fun serve(name: String, size: Int) = Random(size).nextBytes(size).also { Files.write(files.resolve(name), it) }
    fun served(name: String) = files.resolve(name).toFile()
    fun url(name: String) = TestSupport.root() + "files/" + name
    fun record(name: String, progress: Float, length: Long = 0) {
        val u = url(name)
        db.saveOrUpdate(FileInfoBean().apply { url = u; setId(); fileName = name; this.progress = progress; this.length = length })
    }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Stops the server at once, then drops the down package's instances and closes the database
     * before the next test builds its own DownEnv.
     */
    fun stop() = server.first.stop(0).also { reset() }

    private fun reset() {
        fun field(c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }
        runCatching { (field(FileInfoDBManager::class.java, "db").get(null) as DbManager?)?.close() }
        field(FileInfoDBManager::class.java, "db").set(null, null)
        field(FileInfoDBManager::class.java, "mFileInfoDBManager").set(null, null)
        field(DownloadManager::class.java, "mInstance").set(null, null)
        field(x.Ext::class.java, "app").set(null, app) // xUtils keeps the first test's application and its database
    }
}

/** Serves one file to a DownloadTask: a plain GET gets 200, a range GET rangeCode (206: the range);
 *  until hold is released, the ranges after the first send 4 KB and wait. */
class RangeServer(body: ByteArray, rangeCode: Int = 206) {
    val hold = CountDownLatch(1)
    val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool answers each range on its own thread; without an executor HttpServer runs
        // handlers on its dispatcher thread, so one held response would stall the rest.
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")?.map { it.toInt() }
            // For a rangeCode other than 206 the range is ignored and the whole body is sent under
            // that status, as the 200 and 500 cases need.
            val part = if (range == null || rangeCode != 206) body else body.copyOfRange(range[0], range[1] + 1)
            ex.sendResponseHeaders(if (range == null) 200 else rangeCode, part.size.toLong())
            // Write failures are swallowed, so a connection the client drops on pause or cancel
            // does not end the handler with an exception.
            runCatching {
                ex.responseBody.use { out ->
                    if (range != null && range[0] > 0) {
                        out.write(part, 0, 4096)
                        out.flush()
                        hold.await(10, TimeUnit.SECONDS)
                        out.write(part, 4096, part.size - 4096)
                    } else out.write(part)
                }
            }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${http.address.port}/f.mp4"
}

/** Keeps every script the app evaluates in the page, in order. */
@Implements(WebView::class)
class JsLog : org.robolectric.shadows.ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        calls += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static, so it spans WebViews and tests; setUp clears it.
         */
        val calls = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JsLog::class])
class VideoDownloadTest {
    private lateinit var env: DownEnv

    @Before
    fun setUp() {
        env = DownEnv()
        JsLog.calls.clear()
    }

    @After
    fun tearDown() = env.stop()

    /** The page's Download object of a started MainActivity, called here on the main thread (WebView's
     *  JavaBridge thread has a Looper too, so the toasts and dialogs these methods show work there). */
    private fun page() = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get().mAgentWeb
            .webCreator.get()).getJavascriptInterface("Download") as AndroidDownInterface

    private fun video(title: String, lesson: String, urlH: String, urlP: String = "", chapter: Int = 0) =
            JSONObject().put("title", title).put("lesson", lesson).put("urlH", urlH).put("urlP", urlP).put("chapterIndex", chapter)

    private fun data(vararg v: JSONObject) = JSONObject().put("data", JSONArray(v.toList())).toString()
    /**
     * Takes the JSON argument out of a recorded call: javascript:updateDownload({...}) yields
     * {...}.
     */
    private fun arg(js: String) = JSONObject(js.substringAfter("(").removeSuffix(")"))

    @Test
    fun downVideoOnWifiFetchesTheFileAndTellsThePage() {
        val body = env.serve("lesson1.mp4", 300_001)
        page().downVideo(data(video("数学", "第一课", env.url("lesson1.mp4"), chapter = 2)))
        // On Wi-Fi downVideo starts DownService without asking; Robolectric only records the
        // start, so the test builds the service from that intent and runs its start command.
        Robolectric.buildService(DownService::class.java, shadowOf(env.app).nextStartedService).create().startCommand(0, 1)
        TestSupport.waitUntil { JsLog.calls.size == 2 }
        val file = File(env.dir, "数学 - 第一课.mp4")
        assertArrayEquals(body, file.readBytes())
        assertEquals(listOf(file.name), env.dir.list()!!.toList())
        assertEquals(listOf("javascript:updateDownload", "javascript:downLoadFinished"), JsLog.calls.map { it.substringBefore("(") })
        assertEquals(2, arg(JsLog.calls[0]).getInt("chapterIndex"))
        val done = arg(JsLog.calls[1]).getJSONArray("data").getJSONObject(0)
        // The finished record reports progress 1.0 and a length equal to the 300,001 bytes served.
        assertEquals(listOf(file.name, "1.0", "300001"), listOf("fileName", "progress", "length").map { done.getString(it) })
    }

    @Test
    fun pageJsonNamesTheFilesAndPicksTheUrl() {
        env.dir.mkdirs()
        listOf("数学 - 第一课.mp4", "数学.flv", "第二课.mp4", "../x.mp4").forEach { File(env.dir, it).writeText("v") }
        val dl = page()
        // Traced: " 数学" and "第一课 " are trimmed and joined with " - ", and urlH beats urlP, giving
        // .mp4; the second has no lesson and no urlH, so the title alone with urlP's .flv; the
        // third has only a lesson; the fourth, whose title points outside the folder, is left out.
        dl.checkDownload(data(video(" 数学", "第一课 ", env.url("h.mp4"), env.url("p.avi"), 3), video("数学", "", "", env.url("p.flv"), 3),
                video("", "第二课", env.url("c.mp4"), "", 3), video("../x", "", env.url("x.mp4"), "", 3)))
        val answer = arg(JsLog.calls.single())
        assertEquals(3, answer.getInt("chapterIndex"))
        val beans = answer.getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(setOf("数学 - 第一课.mp4 h.mp4 1.0", "数学.flv p.flv 1.0", "第二课.mp4 c.mp4 1.0"),
                beans.map { it.getString("fileName") + " " + it.getString("url").substringAfterLast('/') + " " + it.getString("progress") }.toSet())
        // Unparsable JSON and a video with neither URL each end in a toast and send no script, as
        // the final count of one shows.
        dl.checkDownload("{not json")
        assertEquals("传入数据有误,请联系管理员!", env.toast())
        dl.checkDownload(data(video("数学", "第三课", "")))
        assertEquals("下载出错!无法解析下载地址!", env.toast())
        assertEquals(1, JsLog.calls.size)
    }

    @Test
    fun downVideoChecksStorageAndPermissionAndAsksOnMobileData() {
        val dl = page()
        val json = data(video("物理", "", env.url("m.mp4")))
        // Space is checked while the permission is still granted; the permission refusal is then
        // tested with the 2 GiB restored, and neither refusal starts DownService.
        env.space(1000)
        dl.downVideo(json)
        assertEquals("您的外部储存空间不足,请清理空间后下载!", env.toast())
        env.space(1 shl 19)
        shadowOf(env.app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        dl.downVideo(json)
        assertEquals("下载需要开启读写文件权限", env.toast())
        assertNull(shadowOf(env.app).nextStartedService)

        shadowOf(env.app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // On mobile data downVideo asks first; choose presses one of the dialog's three buttons
        // and idles the looper.
        env.net(ConnectivityManager.TYPE_MOBILE)
        fun choose(button: Int) {
            dl.downVideo(json)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("当前为非WiFi网络,是否继续下载?", shadowOf(dialog).message)
            dialog.getButton(button).performClick()
            env.idle()
        }
        choose(AlertDialog.BUTTON_NEUTRAL) // 取消
        assertTrue(env.db.downList.isNullOrEmpty())
        // The negative button queues the video: a record at progress 0 and an updateDownload call
        // whose first item is this URL; the next attempt is refused with a toast and starts no
        // service.
        choose(AlertDialog.BUTTON_NEGATIVE) // 放入下载列表
        assertEquals(0f, env.db.downingList.single().progress)
        assertTrue(JsLog.calls.single().startsWith("javascript:updateDownload({\"data\":[{\"url\":\"${env.url("m.mp4")}\""))
        choose(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("该视频 物理.mp4 已在下载列表中!", env.toast())
        assertNull(shadowOf(env.app).nextStartedService)
        // The positive button starts DownService with the bean in the DOWN_LIST_DATA list.
        choose(AlertDialog.BUTTON_POSITIVE) // 直接下载
        val start = shadowOf(env.app).nextStartedService
        assertEquals(DownService::class.java.name, start.component!!.className)
        assertEquals("物理.mp4", (start.getSerializableExtra("DOWN_LIST_DATA") as List<*>).map { (it as FileInfoBean).fileName }.single())
    }

    @Test
    fun eachSessionOfATaskEndsOnceAllItsRangesHaveEndedAndReportsAfresh() {
        val events = mutableListOf<String>()
        val listener = object : DownloadListener {
            override fun onProgress(currentProgress: Float) { events += "progress" }
            override fun onSetLength(length: Long) {}
            override fun onError() { events += "error" }
            override fun onPause() { events += "pause" }
            override fun onCancel() { events += "cancel" }
            override fun onFinished() { events += "finished" }
        }
        val body = Random(1).nextBytes(60_000)
        var server = RangeServer(body)
        val manager = DownloadManager.getInstance()
        manager.add(server.url, "f.mp4", listener)
        manager.download(server.url)
        // the first range finishes while the other two are held, then the task is paused
        val caches = (0..2).map { File(env.dir, "thread${it}_f.mp4.cache") }
        val end = System.currentTimeMillis() + 10_000
        // Busy-waits up to 10 seconds, check throwing on timeout, until cache 0 is gone and caches
        // 1 and 2 hold their first 4096 bytes.
        while (caches[0].exists() || caches.drop(1).any { it.length() == 0L }) check(System.currentTimeMillis() < end)
        manager.pause(server.url)
        // Released after the pause so the held ranges can end; the pause event is awaited, which
        // the test expects only after all three ranges have ended.
        server.hold.countDown()
        TestSupport.waitUntil { "pause" in events }
        manager.download(server.url)
        TestSupport.waitUntil { "finished" in events }
        assertArrayEquals(body, File(env.dir, "f.mp4").readBytes())
        // cancelled and started again: its progress is reported again
        manager.cancel(server.url)
        events.clear()
        manager.download(server.url)
        TestSupport.waitUntil { "finished" in events }
        assertTrue("progress" in events)
        server.http.stop(0)
        // ranges answered without 206: the session ends with an error
        for (code in listOf(200, 500)) {
            server = RangeServer(body, code).also { it.hold.countDown() }
            events.clear()
            manager.add(server.url, "g$code.mp4", listener)
            manager.download(server.url)
            TestSupport.waitUntil { "error" in events }
            // After the error the task, found by URL in downloadTasks, is no longer downloading.
            assertFalse(manager.downloadTasks[server.url]!!.isDownloading)
            server.http.stop(0)
        }
    }

    @Test
    fun finishedFlagReadsBackAndAServiceRestartWithoutIntentStartsNothing() {
        env.record("f.mp4", 1f)
        val id = env.db.downList!!.single().id
        env.db.updateFinish(id, true)
        assertTrue(env.db.queryBeanById(id).isFinished)
        val service = Robolectric.buildService(DownService::class.java).create().get()
        // A null intent, as the system passes when restarting a killed sticky service, is answered
        // with START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    }

    @Test
    fun openLocalVideoPlaysTheFileOrTellsThePageItIsGone() {
        val dl = page()
        val file = File(env.dir.apply { mkdirs() }, "化学.mp4").apply { writeText("video") }
        val json = data(video("化学", "", env.url("h.mp4")))
        dl.openLocalVideo(json)
        val play = shadowOf(env.app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.fromFile(file), "video/*"), listOf(play.action, play.data, play.type))
        assertEquals(5L, env.db.downedList.single().length)
        assertTrue(JsLog.calls.single().startsWith("javascript:updateDownload("))
        file.delete()
        // Once the file is gone the same call toasts, deletes the record, calls noVideo() on the
        // page and starts no player.
        dl.openLocalVideo(json)
        assertEquals("本地文件已不存在,请重新下载!", env.toast())
        assertTrue(env.db.downList.isNullOrEmpty())
        assertEquals("javascript:noVideo()", JsLog.calls.last())
        assertNull(shadowOf(env.app).nextStartedActivity)
        dl.openCacheActivity()
        assertEquals(DownActivity::class.java.name, shadowOf(env.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun downServiceKeepsFinishedFilesAndQueuedTasksAndRefetchesLostFiles() {
        val dl = page()
        val body = env.serve("bio.mp4", 2000)
        val json = data(video("生物", "", env.url("bio.mp4")))
        fun start() {
            dl.downVideo(json)
            Robolectric.buildService(DownService::class.java, shadowOf(env.app).nextStartedService).create().startCommand(0, 1)
        }
        // A file under the video's name already exists, so the first start records it finished at
        // progress 1 and toasts instead of downloading.
        val file = File(env.dir.apply { mkdirs() }, "生物.mp4").apply { writeText("old") }
        start()
        assertEquals("生物.mp4已经下载完成,请在我的缓存中查看!", env.toast())
        assertEquals(1f, env.db.downedList.single().progress)
        file.delete()
        // After deletion the first start fetches it again, and the second, while that fetch is
        // queued, only toasts.
        start()
        start()
        assertEquals("生物.mp4已在下载队列中!", env.toast())
        // The fetch runs in the background, so the test waits for the file before comparing it
        // with the served bytes.
        TestSupport.waitUntil { file.exists() }
        assertArrayEquals(body, file.readBytes())
    }
}
