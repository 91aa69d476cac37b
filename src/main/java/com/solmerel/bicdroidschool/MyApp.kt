/*
 * Application subclass that, on process start, publishes the application context through a static
 * holder and then initialises the utility, QR camera, push, crash-reporting and xUtils libraries
 * in that order.
 */
package com.solmerel.bicdroidschool

import android.app.Application
import android.content.Context
import android.util.Log

import cn.jpush.android.api.JPushInterface

import com.solmerel.bicdroidschool.utils.Utils
import com.tencent.bugly.crashreport.CrashReport
import com.uuzuche.lib_zxing.activity.ZXingLibrary

import kotlin.properties.Delegates

import org.xutils.x

class MyApp : Application() {
    companion object {
        /**
         * Delegates.notNull throws if this is read before onCreate assigns it.
         */
        var context: Context by Delegates.notNull()
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        Utils.init(this)
        ZXingLibrary.initDisplayOpinion(this) //初始化摄像头库
        Log.e("--------------------", "开始！")
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
        Log.e("--------------------", "结束！")
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        x.Ext.init(this)
        x.Ext.setDebug(false);
    }


}
