@file:JvmName("UpdateVersionManagerKt")

package com.solmerel.bicdroidschool.update

val APK_PATH = "apkPath"
