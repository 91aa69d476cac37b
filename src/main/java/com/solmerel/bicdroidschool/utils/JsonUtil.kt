/*
 * Wraps one shared Gson instance that turns objects and maps into JSON and parses a JSON object
 * back into a String-to-String map.
 */
package com.solmerel.bicdroidschool.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * json工具类（Gson）
 */
class JsonUtil {

    companion object {

        private val gson = Gson()

        fun toJson(any: Any): String = gson.toJson(any)

        fun mapToJson(map: Map<*, *>): String = gson.toJson(map)

        /**
         * json对象转为Map，空串或格式不对时返回null
         */
        fun jsonToMap(json: String?): Map<String, String>? {
            if (json.isNullOrBlank()) return null
            // Malformed JSON, or a value that Gson cannot read as a String, ends in null rather
            // than an exception.
            return try {
                gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
            } catch (e: Exception) {
                null
            }
        }
    }
}
