package com.solmerel.bicdroidschool.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/**
 * 应用版本信息，读取Utils.app的包信息
 */
class AppInfoUtils {

    companion object {

        /**
         * 版本名，取不到时为null
         */
        fun getAppVersionName(): String? = packageInfo()?.versionName

        /**
         * 版本号，取不到时为-1
         */
        @Suppress("DEPRECATION")
        fun getAppVersionCode(): Int = packageInfo()?.versionCode ?: -1

        private fun packageInfo(): PackageInfo? = try {
            Utils.app.packageManager.getPackageInfo(Utils.app.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
