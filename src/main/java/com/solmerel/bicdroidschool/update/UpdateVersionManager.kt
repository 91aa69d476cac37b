/*
 * Checks the server version against the installed version and starts an update only when the
 * server's is newer. The update opens the URL in a browser and also streams the file through
 * RetrofitHelper into the external cache directory. The callback's start, progress and success
 * events are mirrored into one progress notification on the main thread. That notification carries
 * a PendingIntent that broadcasts to NotiBroadcastReceiver, which turns the stored APK path into
 * an install intent.
 */
package com.solmerel.bicdroidschool.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.solmerel.bicdroidschool.R
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.server.MyHttpCallBack
import com.solmerel.bicdroidschool.server.RetrofitHelper
import com.solmerel.bicdroidschool.utils.IntentUtils
import com.solmerel.bicdroidschool.utils.notifyUtils.builder.NotifyUtil
import com.solmerel.bicdroidschool.utils.showToast

/**
 * Extra key written by update and read back by NotiBroadcastReceiver.
 */
val APK_PATH = "apkPath"

class UpdateVersionManager(val context:Context) {
    val versionCodeUtils = VersionCodeUtils()

    fun updateVersion(serverVersion:String, url:String) {
        // Results -1 and 0 only show a toast. VersionComparison throws IllegalArgumentException if
        // either string is null or empty.
        when(versionCodeUtils.VersionComparison(serverVersion, versionCodeUtils.getVersion(context))) {
            -1, 0-> context.showToast("当前版本已是最新版本")
            1-> update(url)
        }
    }

    class NotiBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // If the extra or the returned intent is null, nothing is started.
            IntentUtils.getInstallAppIntent(intent?.getStringExtra(APK_PATH), "com.solmerel.bicdroidschool.fileprovider")
                ?.let { context?.startActivity(it) }
        }

    }

    private fun update(url:String) {
        // The path handed to the installer is cache dir + app name + ".apk", for example
        // "<cache>/MyApp.apk".
        val apkPath = context.externalCacheDir.absolutePath
        val fileName = context.resources.getString(R.string.app_name)
        //创建安装的延迟意图
        val notiIntent = PendingIntent.getBroadcast(
            context, 100,
            Intent(context, NotiBroadcastReceiver::class.java)
                .putExtra(APK_PATH, "$apkPath/$fileName.apk"), 100
        )
        // The callbacks capture this variable. onStart must set it before onProgress and onSuccess
        // read it; otherwise they report against 0.
        var downLoadMaxData:Long=0
        //浏览器下载
        DownloadUtils.downloadByBrowser(url, context as MainActivity)
        //文件下载
        RetrofitHelper.getSingleton(context).downLoadFileProgress(url, apkPath,object : MyHttpCallBack {

            override fun onSuccess() {
                // Passing the total as both progress and max makes progress < max false, so the
                // "完成" branch is shown.
                showProgress(downLoadMaxData,downLoadMaxData,notiIntent)
            }

            override fun onStart(totalLength: Long) {
                downLoadMaxData = totalLength
                showProgress(0,totalLength,notiIntent)
            }

            override fun onProgress(progress: Long) {
                showProgress(progress,downLoadMaxData,notiIntent)
            }
        })
    }

    private fun showProgress(progress: Long, max:Long,pendingIntent: PendingIntent) {
        // Posting to the main looper lets the callbacks be invoked from any thread while
        // notification work runs on the main thread.
        Handler(Looper.getMainLooper()).post {
            if (progress < max) {
                NotifyUtil.buildProgress(
                    102,
                    R.mipmap.ic_launcher, "正在下载",
                    progress.toInt(), max.toInt(), "下载进度:%dkb/%dkb",
                    pendingIntent
                ).show()
            } else {
                // This branch differs from the one above only in its title; both use id 102.
                NotifyUtil.buildProgress(
                    102,
                    R.mipmap.ic_launcher,
                    "下载完成", progress.toInt(), max.toInt(), "下载进度:%dkb/%dkb",
                    pendingIntent
                ).show()
            }
        }
    }
}
