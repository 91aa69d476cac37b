/*
 * Joins PhoneInfoUitls.getBuildVersion and the id from JPush.getJPUshId into one user-agent string
 * of the form Android <version>//mboliescapp=<id>.
 */
package com.solmerel.bicdroidschool.utils

import android.content.Context

import com.solmerel.bicdroidschool.JPush

class UserAgentUtils {

    companion object {

        fun getUserAgent(context: Context): String {
            val deviceId = JPush.getJPUshId(context)
            val buildVersion = PhoneInfoUitls.getBuildVersion()
            return "Android $buildVersion//mboliescapp=$deviceId"
        }
    }

}
