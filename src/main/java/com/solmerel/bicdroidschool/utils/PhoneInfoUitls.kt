/*
 * Exposes the Android release string of the running device through a companion call.
 */
package com.solmerel.bicdroidschool.utils

import android.os.Build

/**
 * 手机信息
 */
class PhoneInfoUitls {

    companion object {

        /**
         * 系统版本，例如 "10"
         */
        fun getBuildVersion(): String = Build.VERSION.RELEASE
    }
}
