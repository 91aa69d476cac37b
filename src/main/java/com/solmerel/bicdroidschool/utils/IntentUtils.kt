package com.solmerel.bicdroidschool.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import java.io.File

/**
 * 意图工具类
 */
class IntentUtils {

    companion object {

        /**
         * 安装 apk 的意图，path 为 null 时返回 null。7.0 及以上经 FileProvider(authority) 授权读取
         */
        fun getInstallAppIntent(path: String?, authority: String): Intent? {
            if (path == null) return null
            val file = File(path)
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                FileProvider.getUriForFile(Utils.app, authority, file)
            } else {
                Uri.fromFile(file)
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
