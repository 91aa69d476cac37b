/*
 * Immutable holder for an Int e, a String m and a raw JSON element d.
 */
package com.solmerel.bicdroidschool.mvp.model

import com.google.gson.JsonElement

data class LoginStatusBean(val e : Int,val m : String,val d : JsonElement)
