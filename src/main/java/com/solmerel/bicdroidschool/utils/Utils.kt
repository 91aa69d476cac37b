package com.solmerel.bicdroidschool.utils

import android.app.Application

/**
 * 保存Application，供其它工具类取得应用上下文
 */
object Utils {

    /**
     * Set by MyApp.onCreate through init; reading it before that throws.
     */
    lateinit var app: Application

    @JvmStatic
    fun init(app: Application) {
        this.app = app
    }
}
