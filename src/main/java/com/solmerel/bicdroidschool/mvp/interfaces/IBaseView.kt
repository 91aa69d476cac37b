/*
 * Exposes the hosting activity and a context to any code that holds only this view interface.
 */
package com.solmerel.bicdroidschool.mvp.interfaces

import android.app.Activity
import android.content.Context

interface IBaseView {
    val activity: Activity
    val context: Context
}
