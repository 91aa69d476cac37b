package com.solmerel.bicdroidschool.utils

import android.content.Context
import android.widget.Toast

/**
 * If no duration is given, the toast uses Toast.LENGTH_SHORT.
 */
fun Context.showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    ToastUtils.showToast(this, msg, duration)
}
