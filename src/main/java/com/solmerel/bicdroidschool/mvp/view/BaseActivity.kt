/*
 * A shared base for the app's activities. Status-bar styling calls pass the activity itself to
 * ScreenAndStatusBarUtil. One ProgressDialog is kept in progressDialog, so showProgress and
 * hideProgress called anywhere in a subclass act on the same dialog.
 */
package com.solmerel.bicdroidschool.mvp.view

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup

import com.solmerel.bicdroidschool.utils.ScreenAndStatusBarUtil

open class BaseActivity : AppCompatActivity() {

    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * 设置Activity在状态栏之下有一个透明的层
     * @param statusIsHide true 设置Activity在状态栏之下有一个透明的层
     * */
    fun setStatusTranslucent(statusIsHide: Boolean) {
        ScreenAndStatusBarUtil.setStatusTranslucent(this, statusIsHide)
    }

    /**
     * 全屏Activity，不设置状态栏的layout位置
     * */
    fun setStatusFullyTransparent() {
        ScreenAndStatusBarUtil.setStatusFullyTransparent(this)
    }

    /**
     * 动态改变状态栏颜色
     * @param color 16进制颜色值0xffffffff
     * */
    fun dynamicChangeStatusColor(color: Int) {
        ScreenAndStatusBarUtil.dynamicChangeStatusColor(this, color)
    }

    /**
     * 动态设置最外层layout的状态栏高度。
     * */
    fun setStatusBarHeight(status_bar: ViewGroup) {
        ScreenAndStatusBarUtil.setStatusBarHeight(this, status_bar)
    }

    /**
     * API 21 and above get the fully transparent status bar; older versions fall back to
     * setStatusTranslucent(false).
     */
    fun setStatusBarForDiffVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//>= 5.0
            setStatusFullyTransparent()
        } else {
            setStatusTranslucent(false)
        }
    }

    /**
     * Gives the application context rather than this activity; use activity when the activity
     * itself is needed.
     */
    val context: Context
        get() = applicationContext
    val activity: Activity
        get() = this


    /**
     * The isShowing check keeps a second dialog from stacking on a visible one. After hideProgress
     * the old dialog stays in progressDialog but is no longer showing, so the next call creates a
     * new one.
     */
    fun showProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            return
        }
        progressDialog = ProgressDialog.show(this, "", "")
    }

    fun hideProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    fun finishPage() {
        this.finish()
    }
}
