package com.solmerel.bicdroidschool.utils

import java.io.File

/**
 * 崩溃日志目录
 */
class CrashUtils {

    companion object {

        /**
         * 应用外部文件目录（没有时用内部 files 目录）下的 crash 目录；目录不存在时返回 null
         */
        fun getCrashFolder(): String? {
            val base = Utils.app.getExternalFilesDir(null) ?: Utils.app.filesDir
            val folder = File(base, "crash")
            return if (folder.isDirectory) folder.absolutePath else null
        }
    }
}
