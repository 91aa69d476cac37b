/*
 * Data class holding a single version string.
 */
package com.solmerel.bicdroidschool.update

data class VersionBean(
    val versionCode:String
)
