/*
 * Decodes JavaScript-style escapes in one left-to-right pass. %uXXXX becomes one UTF-16 char and
 * %XX becomes the char with that code, while a % that starts neither form is copied as it is.
 */
package com.solmerel.bicdroidschool.utils

/**
 * 与 JavaScript 的 unescape 相同：解码 %XX 和 %uXXXX，其它字符原样保留
 */
class UrlEncodingUtil {

    companion object {

        fun unescape(src: String): String {
            val sb = StringBuilder(src.length)
            var i = 0
            while (i < src.length) {
                val c = src[i]
                if (c == '%') {
                    // The %u form is tried first. For example, "%u0041" needs indices i to i+5
                    // with four hex digits and yields 'A', "%41" falls through to the two-digit
                    // branch and also yields 'A', and "%4" at the end is copied literally.
                    if (i + 5 < src.length && src[i + 1] == 'u' && isHex(src, i + 2, 4)) {
                        sb.append(src.substring(i + 2, i + 6).toInt(16).toChar())
                        i += 6
                        continue
                    }
                    if (i + 2 < src.length && isHex(src, i + 1, 2)) {
                        sb.append(src.substring(i + 1, i + 3).toInt(16).toChar())
                        i += 3
                        continue
                    }
                }
                sb.append(c)
                i++
            }
            return sb.toString()
        }

        private fun isHex(s: String, start: Int, count: Int): Boolean =
                (start until start + count).all { Character.digit(s[it], 16) >= 0 }
    }
}
