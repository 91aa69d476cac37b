package com.solmerel.bicdroidschool.utils

import android.content.Context
import android.widget.Toast

/**
 * If no duration is given, the toast uses Toast.LENGTH_SHORT.
 */
fun Context.showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    ToastUtils.showToast(this, msg, duration)
}

/**
 * Plain form of the extension above, for callers that hand the context as an argument (its JVM
 * name differs, since both would compile to the same static method).
 */
@JvmName("showToastIn")
fun showToast(context: Context, msg: String, duration: Int = Toast.LENGTH_SHORT) {
    ToastUtils.showToast(context, msg, duration)
}
