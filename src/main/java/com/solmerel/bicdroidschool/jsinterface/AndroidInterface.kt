/*
 * Bridge object whose @JavascriptInterface methods let a web page read header values, query and
 * toggle lock settings, manage the cache and open native pages. Lock state lives in SpUtil
 * preferences under SP_USER_PATTERN, SP_PATTERN_UNLOCK and SP_FINGEPRINT_STATUS. Pattern unlock
 * and fingerprint unlock are kept exclusive, because turning either on is refused while the other
 * flag is true. refreshNative runs the shared companion callback, which the hosting code assigns.
 */
package com.solmerel.bicdroidschool.jsinterface

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

import com.solmerel.bicdroidschool.mvp.presenter.FingerPrintPresenterImpl
import com.solmerel.bicdroidschool.mvp.presenter.NORMAL
import com.solmerel.bicdroidschool.mvp.view.PatternLockActivity
import com.solmerel.bicdroidschool.mvp.view.UserConfigActivity
import com.solmerel.bicdroidschool.utils.AppInfoUtils
import com.solmerel.bicdroidschool.utils.CacheUtils
import com.solmerel.bicdroidschool.utils.JsonUtil
import com.solmerel.bicdroidschool.utils.SP_FINGEPRINT_STATUS
import com.solmerel.bicdroidschool.utils.SP_JPUSH_REGISTRATION_ID
import com.solmerel.bicdroidschool.utils.SP_PATTERN_UNLOCK
import com.solmerel.bicdroidschool.utils.SP_USER_PATTERN
import com.solmerel.bicdroidschool.utils.SpUtil
import com.solmerel.bicdroidschool.utils.showToast

class AndroidInterface(val act: Activity) {
    val mFinger = FingerPrintPresenterImpl(act.applicationContext)
    /**
     * Preference and cache work goes through the application context, while act is kept for toasts
     * and for starting activities.
     */
    val context: Context = act.applicationContext!!

    /**
     * js获取请求头信息=手机
     * type:string=android
     */
    @JavascriptInterface
    fun setHeadersForJs(): String {

        // Before registration the ID is an empty string, giving for example mobilescapp ""
        // alongside deviceType "android".
        val map = hashMapOf(
                "mobilescapp" to SpUtil(context)[SP_JPUSH_REGISTRATION_ID, ""],
                "deviceType" to "android")
        return JsonUtil.mapToJson(map)
    }

    /**
     * js刷新本地缓存
     */
    @JavascriptInterface
    fun refreshNative() {
        try {
            // callback is lateinit; if it was never assigned, reading it throws, and the catch
            // below absorbs that.
            callback()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * js通知本地=打开图案密码校验页面，未设置时提示
     */
    @JavascriptInterface
    fun verifyPattern() {
    // An empty stored pattern means that no pattern has been set.
    if(""==SpUtil(context)[SP_USER_PATTERN,""]) {
        showToast(act, "您还未设置图案密码")
    }else{
        PatternLockActivity.openPatternPage(act,false)
    }


    }

    /**
     * True when a non-empty pattern string is stored; openPatternIdentify uses it as its first
     * check.
     */
    @JavascriptInterface
    fun patternIsSet():Boolean=""!=SpUtil(context)[SP_USER_PATTERN,""]

    /**
     * js通知本地=删除本地图案密码
     */
    @JavascriptInterface
    fun removePattern() {
       val spUtil= SpUtil(context)
        // Only the pattern string is cleared; SP_PATTERN_UNLOCK keeps its value, so getLoginMode
        // can still return 2 afterwards.
        spUtil[SP_USER_PATTERN]=""
    }

    /**
     * android本地=本机是否支持指纹识别
     * return int
     */
    @JavascriptInterface
    fun isFingerprintEnable(): Int {
        return mFinger.isFingerPrintEnable()
    }

    /**
     * js通知本地=打开手势识别功能
     * return int
     * 1 开启成功
     * -1 未设置手势密码
     * -2 已开启指纹识别
     */
    @JavascriptInterface
    fun openPatternIdentify(): Int {
        val spUtil= SpUtil(context)
        // Checks run in order: a missing pattern is reported before an enabled fingerprint, so
        // with neither set the result is -1.
        return when {
            !patternIsSet()->-1
            spUtil[SP_FINGEPRINT_STATUS,false]->-2
            else->{
                spUtil[SP_PATTERN_UNLOCK] = true
                1
            }
        }

    }

    /**
     * js通知本地=打开指纹识别功能
     * return int
     * 1 开启成功
     * -1 设备不支持
     * -2 已开启图案密码
     */
    @JavascriptInterface
    fun openFingerprintIdentify(): Int {
        val spUtil= SpUtil(context)
        return when {
            // Any presenter status other than NORMAL returns -1 before the pattern flag is looked
            // at.
            isFingerprintEnable() != NORMAL->-1
            spUtil[SP_PATTERN_UNLOCK,false]-> -2
            else->{
                spUtil[SP_FINGEPRINT_STATUS] = true
                1
            }
        }
    }

    /**
     * js通知本地=关闭手势识别功能
     */
    @JavascriptInterface
    fun closePatternIdentify() {
        SpUtil(context)[SP_PATTERN_UNLOCK] = false
    }

    /**
     * js通知本地=关闭指纹识别功能
     */
    @JavascriptInterface
    fun closeFingerprintIdentify() {
        SpUtil(context)[SP_FINGEPRINT_STATUS] = false
    }


    /**
     * js获取缓存大小
     */
    @JavascriptInterface
    @Throws(Exception::class)
    fun getTotalCacheSize(): String = CacheUtils.getTotalCacheSize(context)


    /**
     * 返回登录方式
     * 1 指纹识别
     * 2 图案密码
     * 0 无
     */
    @JavascriptInterface
    fun getLoginMode(): Int {
        val spUtil = SpUtil(act.applicationContext)
        return when {
            // Fingerprint is tested first, so if both flags were true the result would be 1.
            spUtil[SP_FINGEPRINT_STATUS, false] -> 1
            spUtil[SP_PATTERN_UNLOCK, false] -> 2
            else -> 0
        }
    }

    @JavascriptInterface
    fun unlockModeSelect() {

    }

    /**
     * 清除缓存
     */
    @JavascriptInterface
    fun clearCache() {
        CacheUtils.clearAllCache(context)
    }

    /**
     * js打开app系统设置(手势密码和指纹登录)
     */
    @JavascriptInterface
    fun openConfigPage() {
        // The start comes from the activity itself, so unlike in JPush no NEW_TASK flag is set.
        act.run {
            startActivity(Intent(this, UserConfigActivity::class.java))
        }
    }

    /**
     * 获取应用版本
     */
    @JavascriptInterface
    fun getVersionCode()=AppInfoUtils.getAppVersionCode()

    companion object {
        // One callback is shared by every instance, and whoever assigns it decides what
        // refreshNative does.
        lateinit var callback: () -> Unit
    }
}
