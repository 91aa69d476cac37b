package com.solmerel.bicdroidschool.utils

import android.content.Context
import com.baidu.location.LocationClient

/**
 * 百度定位
 */
class BaiDuUtils {

    companion object {

        /**
         * 创建定位客户端；调用方注册监听后 start()
         */
        fun initLocation(context: Context): LocationClient = LocationClient(context)
    }
}
