/*
 * Fetches a file from a URL in one of two ways. One hands the URL to the system DownloadManager,
 * which saves the file in the app's external Downloads folder and shows a notification. The other
 * opens the URL with whatever app handles a view intent. Both are stateless companion helpers.
 */
package com.solmerel.bicdroidschool.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.URLUtil

class DownloadUtils {

    companion object {

        /**
         * 使用系统下载器下载
         * @param url
         * @param context
         */
        fun startDownloadByLocal(url: String, context: Context) {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Below Honeycomb nothing is built or enqueued, so the call silently does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                val request = DownloadManager.Request(Uri.parse(url))
                request.setVisibleInDownloadsUi(true)
                // The file name is guessed from the URL alone, because the content disposition and
                // MIME type are passed as null; for example, ".../app.apk" gives "app.apk".
                request.setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null)
                )
                // 设置下载时通知栏有显示;
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The returned download ID is discarded, so callers cannot track or cancel this
                // download.
                manager.enqueue(request)
            }
        }

        /**
         * 通过浏览器下载
         * @param url
         * @param act
         */
        fun downloadByBrowser(url: String, act: Activity) {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            act.startActivity(intent)
        }
    }

}
