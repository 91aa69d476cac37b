/*
 * Reads the installed versionName and compares dotted numeric version strings. VersionComparison
 * walks both strings in step, using getValue to parse each segment up to the next dot. It returns
 * at the first segment whose numbers differ. If all shared segments match, the side with segments
 * left over counts as greater.
 */
package com.solmerel.bicdroidschool.update

import android.content.Context

class VersionCodeUtils {
    /**
     * 获得版本号
     *
     * @param mContext
     * @return
     */
    fun getVersion(mContext: Context): String {
        // Returned as-is if the package lookup throws.
        var version = "1.0.0"
        try {
            val manager = mContext.packageManager
            val info = manager.getPackageInfo(mContext.packageName, 0)
            version = info.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return version
    }

    /**
     * 比较后台返回的version和本地version的大小
     * 2.4 2.10 3.2
     * @version_server
     * @version_local
     * @return -1表示服务端版本小于当前版本，不用更新；
     * 0表示服务端版本等于当前版本，不用更新；
     * 1表示服务器版本大于当前版本，更新；
     */
    fun VersionComparison(versionServer: String?, versionLocal: String?): Int {
        if (versionServer == null || versionServer.isEmpty() || versionLocal == null || versionLocal.isEmpty()) {
            throw IllegalArgumentException("Invalid parameter!")
        }
        var index_server = 0
        var index_local = 0
        // Segments compare as numbers, not text. For "2.10" against "2.4", the first segments are
        // equal (2), then 10 > 4 returns 1.
        while (index_server < versionServer.length && index_local < versionLocal.length) {
            val result_server: IntArray = getValue(versionServer, index_server)//分离出的数字及数字最后一个索引值
            val result_versionLocal: IntArray = getValue(versionLocal, index_local)
            if (result_server[0] < result_versionLocal[0]) {
                return -1
            } else if (result_server[0] > result_versionLocal[0]) {
                return 1
            } else {
                // Skips past the dot so the next getValue starts at a digit.
                index_server = result_server[1] + 1
                index_local = result_versionLocal[1] + 1
            }
        }
        // A trailing zero segment still counts. "1.2" against "1.2.0" ends with the server
        // exhausted at index 4 and the local still below length 5, so the result is -1.
        return if (index_server >= versionServer.length && index_local >= versionLocal.length) {
            //服务器的版本号各部分全部等于本地版本，如：1.2.3 = 1.2.3
            0
        } else if (index_server < versionServer.length) {
            //服务器的版本号前几部分与本地相同且段数更多，如：1.2.3.8 > 1.2.3
            1
        } else {
            -1
        }
    }

    /**
     * 截取点号前面的数字
     *
     * @param version
     * @param index
     * @return
     */
    fun getValue(version: String, index: Int): IntArray {
        // Slot 0 holds the parsed number, and slot 1 the index of the dot or the string length.
        val value_int = IntArray(2)//返回截取的数值，和字符串结束的位置
        val value_string = StringBuilder()
        var i = index
        while (i < version.length && version[i] != '.') {
            value_string.append(version[i])
            i++
        }
        // toInt throws NumberFormatException for a non-numeric or empty segment, such as
        // "1.0-beta" or the middle of "1..2".
        value_int[0] = value_string.toString().toInt()
        value_int[1] = i
        return value_int
    }
}
