/*
 * Controls how an Activity's window draws the status bar: translucent, fully transparent or a
 * solid color, and sizes a placeholder view to the status bar height. Window.statusBarColor only
 * takes effect when FLAG_TRANSLUCENT_STATUS is off and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is on, so
 * the transparent and colored modes set both flags before they set the color. When the layout
 * extends under the status bar, setStatusBarHeight is the companion call that reserves that space
 * with a view of exactly that height.
 */
package com.solmerel.bicdroidschool.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * 状态栏工具类
 */
@Suppress("DEPRECATION")
class ScreenAndStatusBarUtil {

    companion object {

        /**
         * true：状态栏半透明，Activity 布局延伸到状态栏之下；false：恢复普通状态栏
         */
        fun setStatusTranslucent(activity: Activity, statusIsHide: Boolean) {
            val window = activity.window
            if (statusIsHide) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

        /**
         * 状态栏全透明，布局从屏幕顶部开始（5.0 及以上）
         */
        fun setStatusFullyTransparent(activity: Activity) {
            // statusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21, so
            // older devices are left unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // LAYOUT_FULLSCREEN lets content start at the top of the screen behind the status bar.
            // LAYOUT_STABLE keeps the insets reported to the layout fixed while system bars show
            // or hide. The assignment replaces any other system UI flags already on the decor
            // view.
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        /**
         * 改变状态栏颜色（5.0 及以上）
         */
        fun dynamicChangeStatusColor(activity: Activity, color: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }

        /**
         * 把占位 layout 的高度设为状态栏高度（5.0 及以上布局延伸到状态栏下时才需要）
         */
        fun setStatusBarHeight(activity: Activity, statusBar: ViewGroup) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
            // A view that has no layout params yet is left unchanged.
            val params = statusBar.layoutParams ?: return
            params.height = getStatusBarHeight(activity)
            // Assigning the params back requests a new layout pass, so the height change is
            // applied.
            statusBar.layoutParams = params
        }

        private fun getStatusBarHeight(activity: Activity): Int {
            val res = activity.resources
            // Looks up the platform's status_bar_height dimension by name. If it is absent, the id
            // is 0 and the height falls back to 0, which leaves the placeholder collapsed.
            val id = res.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) res.getDimensionPixelSize(id) else 0
        }
    }
}
