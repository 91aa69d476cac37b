/*
 * Builds and posts a progress notification using the context stored in Utils.app, so Utils.init
 * must have run before any call. buildProgress creates the low-importance channel on Android O and
 * later if it is missing, fills a NotificationCompat.Builder, and wraps it together with the
 * notification id. show() then posts it, and posting again with the same id replaces the earlier
 * notification.
 */
package com.solmerel.bicdroidschool.utils.notifyUtils.builder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.solmerel.bicdroidschool.utils.Utils

/**
 * 通知工具类，buildProgress(...).show() 显示进度通知
 */
class NotifyUtil private constructor(private val id: Int, private val builder: NotificationCompat.Builder) {

    fun show() {
        manager().notify(id, builder.build())
    }

    companion object {

        private const val CHANNEL_ID = "progress"

        /**
         * @param format 内容格式，依次填入 progress 和 max，例如 "下载进度:%dkb/%dkb"
         * @param pendingIntent 点击通知时发出
         */
        fun buildProgress(id: Int, smallIcon: Int, title: String, progress: Int, max: Int,
                          format: String, pendingIntent: PendingIntent): NotifyUtil {
            val manager = manager()
            // Notification channels exist only from API 26. The lookup skips creation when the
            // channel already exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "下载进度", NotificationManager.IMPORTANCE_LOW))
            }
            // String.format fills in progress and then max, so a format that needs more than two
            // arguments, or non-integer ones, throws. The notification stays ongoing while
            // progress is below max: 40 of 100 cannot be swiped away, while 100 of 100 can and is
            // removed when tapped. setOnlyAlertOnce keeps later updates under the same id from
            // alerting again.
            val builder = NotificationCompat.Builder(Utils.app, CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(String.format(format, progress, max))
                    .setProgress(max, progress, false)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setOngoing(progress < max)
                    .setAutoCancel(true)
            return NotifyUtil(id, builder)
        }

        private fun manager() = Utils.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
