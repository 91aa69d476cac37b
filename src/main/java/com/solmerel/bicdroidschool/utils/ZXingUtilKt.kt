@file:JvmName("ZXingUtilKt")

package com.solmerel.bicdroidschool.utils

/**
 * These two request codes must stay distinct, because scanRsult tells the camera and gallery
 * results apart by them.
 */
val REQUEST_CODE_ZXING: Int = 0x80

val REQUEST_CODE_ZXING_IMG_BLUM: Int = 0x90
