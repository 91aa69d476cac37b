/*
 * Empties a directory tree but keeps the directory itself, and reports success only when every
 * child was removed.
 */
package com.solmerel.bicdroidschool.utils.fileutils

import java.io.File

/**
 * 文件工具类
 */
class FileUtils {

    companion object {

        /**
         * 删除目录里的所有文件和子目录，目录本身保留。
         * 目录不存在返回 true；路径为空或不是目录、或有文件删不掉时返回 false
         */
        fun deleteFilesInDir(dirPath: String?): Boolean {
            if (dirPath.isNullOrBlank()) return false
            val dir = File(dirPath)
            if (!dir.exists()) return true
            if (!dir.isDirectory) return false
            var ok = true
            // A null listFiles result deletes nothing and returns true. A single failed child sets
            // false, but the remaining children are still tried.
            dir.listFiles()?.forEach { if (!it.deleteRecursively()) ok = false }
            return ok
        }
    }
}
