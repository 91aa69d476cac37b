/*
 * Reuses one process-wide Toast so each message replaces the previous text.
 */
package com.solmerel.bicdroidschool.utils

import android.content.Context
import android.widget.Toast

/**
 * Toast工具类
 * 单例模式，确保一个应用中Toast只会出现一个
 */
class ToastUtils {

    companion object {

        private var toast: Toast? = null

        fun showToast(context: Context, msg: String, duration: Int = Toast.LENGTH_SHORT) {
            if (toast == null) {
                // Context and duration come from the first call only; later calls change just the
                // text.
                toast = Toast.makeText(context, msg, duration)
            } else {
                toast?.setText(msg)
            }
            toast?.show()
        }

    }

}
