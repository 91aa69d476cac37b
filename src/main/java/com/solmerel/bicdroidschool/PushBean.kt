/*
 * Holds the url that JPush parses from a notification's JSON extra.
 */
package com.solmerel.bicdroidschool

data class PushBean(val url:String)
