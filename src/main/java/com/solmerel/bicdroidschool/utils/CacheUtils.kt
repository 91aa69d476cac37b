package com.solmerel.bicdroidschool.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 缓存大小与清除（cacheDir 和 externalCacheDir）
 */
class CacheUtils {

    companion object {

        /**
         * 缓存总大小，例如 "0K"、"512B"、"1.5M"
         */
        fun getTotalCacheSize(context: Context): String =
                formatSize(cacheDirs(context).sumOf { folderSize(it) })

        /**
         * 清除缓存目录里的内容，目录本身保留
         */
        fun clearAllCache(context: Context) {
            cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        }

        private fun cacheDirs(context: Context): List<File> {
            val external = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
                context.externalCacheDir else null
            return listOfNotNull(context.cacheDir, external)
        }

        private fun folderSize(dir: File): Long =
                dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

        /**
         * 0 显示 "0K"，其余按 B/K/M/G，最多两位小数
         */
        private fun formatSize(size: Long): String {
            if (size <= 0) return "0K"
            val units = arrayOf("B", "K", "M", "G")
            var value = size.toDouble()
            var unit = 0
            while (value >= 1024 && unit < units.size - 1) {
                value /= 1024
                unit++
            }
            val text = BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
            return text + units[unit]
        }
    }
}
