/*
 * Reads and writes single values in one private SharedPreferences file through index operators;
 * the runtime type of the value, or of the default when reading, picks the typed accessor, and
 * anything but Long, String, Int, Boolean or Float throws IllegalArgumentException.
 */
package com.solmerel.bicdroidschool.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * sp操作工具类
 */
class SpUtil(val context: Context, private val spName: String = "bicdroidschool") {

    /**
     * Opened lazily on first access.
     */
    private val sp by lazy { context.getSharedPreferences(spName, Context.MODE_PRIVATE) }

    /**
     * 保存sp（只能满足基本数据类型）
     */
    operator fun set(key: String, value: Any) {
        putPreference(key, value)
    }

    /**
     * 获取sp（只能满足基本数据类型）
     */
    operator fun <T> get(key: String, default: T): T {
        return findPreference(key, default)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <A> findPreference(key: String, default: A): A = with(sp) {

        // For example, sp["count", 0] dispatches on the Int default and calls getInt.
        val res: Any = when (default) {
            is Long -> getLong(key, default)
            is String -> getString(key, default)
            is Int -> getInt(key, default)
            is Boolean -> getBoolean(key, default)
            is Float -> getFloat(key, default)
            else -> throw IllegalArgumentException("sp不支持该类型的存储")
        }
        //返回的类型，指定为T类型。如果这里不支持，记得在else语句添加支持类型
        res as A
    }

    /**
     * commit writes synchronously and reports success, which set discards.
     */
    private fun <A> putPreference(key: String, value: A): Boolean = with(sp.edit()) {
        when (value) {
            is Long -> putLong(key, value)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            else -> throw IllegalArgumentException("sp不支持该类型的存储")
        }.commit()
    }

    /*
    清除sp数据
     */
    fun clearSp() {
        // commit makes the clear finish before clearSp returns.
        with(sp.edit()) {
            clear()
            commit()
        }
    }

}
