package com.solmerel.bicdroidschool.utils

import android.os.Environment

/**
 * 首页地址
 */
val APP_URL = "http://app.campus.example/schoolapp/wap/default/index#/home_redirect_positive?display_top=true"

//用于拦截加载首页
val HOME_MARK = "home_redirect_positive"

//根目录
val rootPath = Environment
        .getExternalStorageDirectory().toString()


//测试异常错误页面
val ERROR_PAGE_TEST = "file:///android_asset/teserr.html"

//连接超时错误页面
val ERROR_PAGE_TIMEOUT = "file:///android_asset/errorpage/index.html"

//网页连接错误
val ERROR_PAGE_CONNECTERROR = "file:///android_asset/errorpage/release.html"

//版本升级请求地址
// A setting: the system property bicdroidschool.updateUrl, read at each use
val VERSION_DOWNLOAD_URL: String get() = System.getProperty("bicdroidschool.updateUrl", "http://192.168.0.51:8080/block/syncBlock/1")

//sharedPreferences存值所需要用到的key

//用户登录使用的用户id
val SP_USER_NAME_KEY = "userName"
//手势图案存储
val SP_USER_PATTERN = "userPattern"
//是否采用了指纹登录
val SP_FINGEPRINT_STATUS = "fingerPrintStatus"
//是否采用手势密码登录
val SP_PATTERN_UNLOCK = "patternUnlock"
//极光推送注册标识
val SP_JPUSH_REGISTRATION_ID = "JpushId"

/**
 * Key under which the flag for remembering the password is stored. It must stay unchanged, or
 * values already saved become unreachable.
 */
val SP_IS_REMEMBER_PWD = "isRememberPwd"

//手势密码结果返回码
val REQUESTCODE_PATTER_SET = 0x210
//手势密码意图回调结果键值
val PATTERN_SET_INTEN_CALLBACK_KEY = "patternSetResultKey"
