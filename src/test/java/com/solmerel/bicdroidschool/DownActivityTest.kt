/*
 * Robolectric tests of DownActivity, its two list adapters and DownloadManager, run against a
 * local file server that DownEnv provides. env.record adds entries with a progress fraction and an
 * optional size, env.serve publishes bytes to download, and the tests tap views, drain the looper
 * with env.idle and poll TestSupport.waitUntil for toasts posted by the download threads. A
 * finished download moves its row from the in-progress tab to the finished tab. Edit mode deletes
 * the selected rows together with their tasks and files.
 */
package com.solmerel.bicdroidschool

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.solmerel.bicdroidschool.down.activity.DownActivity
import com.solmerel.bicdroidschool.down.adapter.DownloadedAdapter
import com.solmerel.bicdroidschool.down.adapter.DownloadingAdapter
import com.solmerel.bicdroidschool.down.down.DownloadManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class DownActivityTest {
    private lateinit var env: DownEnv
    private lateinit var a: Activity

    @Before
    fun setUp() {
        // Each test gets a fresh environment, and tearDown stops it so nothing outlives the test.
        env = DownEnv()
    }

    @After
    fun tearDown() = env.stop()

    private fun open() {
        // setup() takes the activity through create, start and resume, and env.idle then runs the
        // work it posted.
        a = Robolectric.buildActivity(DownActivity::class.java).setup().get()
        env.idle()
    }

    /**
     * Clicks a view found in the given row, or anywhere in the window when row is null, then lets
     * the main-thread work that follows run.
     */
    private fun tap(id: Int, row: View? = null) {
        (row ?: a.window.decorView).findViewById<View>(id).performClick()
        env.idle()
    }

    /**
     * Returns only the child views RecyclerView has laid out, not every adapter item.
     */
    private fun rows(list: Int) = a.findViewById<RecyclerView>(list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun downing() = rows(R.id.activity_down_downing_rv)
    private fun downed() = rows(R.id.activity_down_downed_rv)
    /**
     * Joins the texts of several TextViews with spaces, so a whole row can be compared as one
     * string.
     */
    private fun View.texts(vararg ids: Int) = ids.joinToString(" ") { findViewById<TextView>(it).text }
    private fun confirmDelete() {
        tap(R.id.activity_down_downed_delete_tv)
        // Every delete asks for confirmation first, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().apply { assertEquals("确定删除?", shadowOf(this).message) }
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        env.idle()
    }

    @Test
    fun aStartedRowDownloadsAndPlaysFromTheFinishedTab() {
        // 100000 bytes is shown later as 97.66KB, since 100000 / 1024 = 97.656.
        val body = env.serve("v1.mp4", 100_000)
        env.record("v1.mp4", 0f)
        open()
        // A row recorded at 0 with no size shows 0.00% and an unknown size.
        assertEquals("v1.mp4 0.00% 未知大小", downing().single().texts(R.id.item_downing_title_tv, R.id.item_downing_speed_tv, R.id.item_downing_total_tv))
        tap(R.id.item_downing_start_pause_cb, downing()[0])
        TestSupport.waitUntil { env.toast() == "v1.mp4 下载完成!" }
        assertArrayEquals(body, File(env.dir, "v1.mp4").readBytes())
        tap(R.id.activity_down_downed_rb)
        // The finished row has left the in-progress list.
        assertEquals(0, downing().size)
        assertEquals("v1.mp4 97.66KB", downed().single().texts(R.id.item_downed_title_tv, R.id.item_downed_total_tv))
        tap(R.id.item_downed_iv, downed()[0])
        val play = shadowOf(a).nextStartedActivity
        // Tapping the finished row's image opens the file with ACTION_VIEW and a video MIME type.
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.fromFile(File(env.dir, "v1.mp4")), "video/*"), listOf(play.action, play.data, play.type))
    }

    @Test
    fun selectAllDeletesOnBothTabsAfterARowFinishedOnTheOpenScreen() {
        env.serve("v1.mp4", 1000)
        env.record("v1.mp4", 0f)
        // w.mp4 is never served, so it stays half done and is removed only by the delete on the
        // in-progress tab.
        env.record("w.mp4", 0.5f)
        open()
        tap(R.id.item_downing_start_pause_cb, downing().single { it.texts(R.id.item_downing_title_tv) == "v1.mp4" })
        TestSupport.waitUntil { env.toast() == "v1.mp4 下载完成!" }
        // Each tab has its own edit mode and select-all box, so deleting on both tabs empties the
        // screen and both stored lists.
        for (tab in listOf(R.id.activity_down_downing_rb, R.id.activity_down_downed_rb)) {
            tap(tab)
            tap(R.id.activity_down_edit_tv)
            tap(R.id.activity_down_downed_delete_all_cb)
            confirmDelete()
        }
        assertEquals(listOf(0, 0, 0, 0), listOf(downing().size, downed().size, env.db.downingList.size, env.db.downedList.size))
        assertFalse(File(env.dir, "v1.mp4").exists())
    }

    @Test
    fun pauseKeepsTheRangesAndStartResumesFromTheCacheFiles() {
        // 12 MiB (12582912 bytes) is split into three ranges of 4194304 bytes, each with its own
        // threadN cache file.
        val size = 12 shl 20
        val body = env.serve("big.mp4", size)
        env.record("big.mp4", 0f)
        open()
        tap(R.id.item_downing_start_pause_cb, downing()[0])
        val caches = (0..2).map { File(env.dir, "thread${it}_big.mp4.cache") }
        val end = System.currentTimeMillis() + 10_000
        // Busy-waits up to 10 s until any range has written to its cache file, so the pause lands
        // on a running download.
        while (caches.none { it.length() > 0 }) check(System.currentTimeMillis() < end)
        tap(R.id.item_downing_start_pause_cb, downing()[0])
        TestSupport.waitUntil { env.toast() == "暂停了!" }
        // Pausing stores a partial progress and leaves no finished file.
        assertTrue(env.db.downingList.single().progress.let { it > 0f && it < 1f })
        assertFalse(File(env.dir, "big.mp4").exists())
        // Bytes already fetched change on the server: a resume that fetched them again would differ.
        RandomAccessFile(env.served("big.mp4"), "rw").use { f ->
            caches.forEachIndexed { i, c ->
                val from = i * (size / 3L)
                // Each cache file holds the absolute position its range has reached. For example,
                // range 1 starts at 4194304, so a cache value of 5000000 overwrites 805696 served
                // bytes. The assembled file can still equal the original body only if those bytes
                // come from the local copy.
                c.readText().trim().toLongOrNull()?.let { f.seek(from); f.write(ByteArray((it - from).toInt())) }
            }
        }
        tap(R.id.item_downing_start_pause_cb, downing()[0])
        // The 12 MiB resume gets a longer timeout.
        TestSupport.waitUntil(30_000) { env.toast() == "big.mp4 下载完成!" }
        assertArrayEquals(body, File(env.dir, "big.mp4").readBytes())
        // A completed download removes the cache file of every range.
        assertTrue(caches.none { it.exists() })
    }

    @Test
    fun aRecycledRowHolderLeavesThePreviousRowAlone() {
        env.serve("b.mp4", 3000)
        // Sets up two in-progress rows (a at 0 and b at 0.5) and two finished rows.
        listOf("a.mp4" to 0f, "b.mp4" to 0.5f, "c.mp4" to 1f, "d.mp4" to 1f).forEach { env.record(it.first, it.second) }
        val manager = DownloadManager.getInstance()
        manager.add(env.url("b.mp4"), "b.mp4", null)
        manager.download(env.url("b.mp4")) // b runs, a does not
        val parent = FrameLayout(env.app)
        val ing = DownloadingAdapter(env.app, env.db.downingList)
        val h = ing.onCreateViewHolder(parent, 0)
        ing.onBindViewHolder(h, 0)
        // Binding one holder first to row 0 (a) and then to row 1 (b) recycles it, so the holder
        // now shows b.
        ing.onBindViewHolder(h, 1)
        val a = manager.downloadTasks[env.url("a.mp4")]!!
        assertFalse(a.isDownloading)
        // A late progress event from a's task must not reach the holder that now shows b, which
        // stays at 50.00%.
        a.listener.onProgress(0.9f)
        assertEquals("50.00%", h.itemView.findViewById<TextView>(R.id.item_downing_speed_tv).text.toString())
        // edit mode: rebinding a checked holder to an unchecked row keeps both marks
        val ed = DownloadedAdapter(env.app, env.db.downedList)
        val eh = ed.onCreateViewHolder(parent, 0)
        // One selection map per adapter: row 0 is checked and row 1 is not.
        val marks = List(2) { hashMapOf(0 to true, 1 to false) }
        ing.setDeleteSelect(marks[0])
        ing.isShowDelete(true)
        ed.setDeleteSelect(marks[1])
        ed.isShowDelete(true)
        for (p in 0..1) {
            ing.onBindViewHolder(h, p)
            ed.onBindViewHolder(eh, p)
        }
        // Both maps are unchanged, so binding only reads the marks.
        assertEquals(List(2) { mapOf(0 to true, 1 to false) }, marks)
    }

    @Test
    fun editDeletesTheSelectedRowsTasksAndFilesAndDropsMissingFiles() {
        env.record("a.mp4", 0.25f)
        env.record("b.mp4", 0.5f, 1_048_576)
        listOf("c.mp4" to 1_048_576L, "d.mp4" to 2_097_152L, "e.mp4" to 5L).forEach { env.record(it.first, 1f, it.second) }
        env.dir.mkdirs()
        // Only c and d get files on disk. e is recorded as finished but has no file.
        val files = listOf("c.mp4", "d.mp4").map { File(env.dir, it).apply { writeText("v") } }
        open()
        // A row with no size shows an unknown size, and b's 1048576 bytes shows as 1024.00KB.
        assertEquals(listOf("a.mp4 25.00% 未知大小", "b.mp4 50.00% 1024.00KB"),
                downing().map { it.texts(R.id.item_downing_title_tv, R.id.item_downing_speed_tv, R.id.item_downing_total_tv) })
        tap(R.id.activity_down_edit_tv)
        assertEquals("完成", a.findViewById<TextView>(R.id.activity_down_edit_tv).text)
        tap(R.id.activity_down_downed_delete_tv)
        // Delete with nothing selected only shows a warning.
        assertEquals("您还没有选择将要删除的条目", env.toast())
        tap(R.id.activity_down_downed_delete_all_cb)
        confirmDelete()
        // Deleting in-progress rows also cancels their tasks, leaving the manager empty.
        assertEquals("下载已取消!", env.toast())
        assertEquals(listOf(0, 0, 0), listOf(downing().size, env.db.downingList.size, DownloadManager.getInstance().downloadTasks.size))

        tap(R.id.activity_down_downed_rb)
        // Exactly 1 MiB still shows in KB, 2 MiB shows as 2.00M, and 5 bytes rounds to 0.00KB.
        assertEquals(listOf("c.mp4 1024.00KB", "d.mp4 2.00M", "e.mp4 0.00KB"),
                downed().map { it.texts(R.id.item_downed_title_tv, R.id.item_downed_total_tv) })
        tap(R.id.item_downed_iv, downed()[2])
        // Opening a finished row whose file is missing drops that row, leaving two.
        assertEquals("视频文件已不存在,请重新下载!", env.toast())
        assertEquals(2, downed().size)
        tap(R.id.activity_down_edit_tv)
        // Only the first finished row (c) is selected, so its file and record go while d stays.
        tap(R.id.item_downed_cb, downed()[0])
        confirmDelete()
        assertEquals(listOf(false, true), files.map { it.exists() })
        assertEquals(listOf("d.mp4"), env.db.downedList.map { it.fileName })
        assertEquals(listOf("d.mp4"), downed().map { it.findViewById<TextView>(R.id.item_downed_title_tv).text.toString() })
    }
}
