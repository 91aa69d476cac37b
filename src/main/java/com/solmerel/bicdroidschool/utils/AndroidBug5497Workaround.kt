package com.solmerel.bicdroidschool.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 解决全屏/透明状态栏时软键盘弹出不调整布局的问题（Android bug 5497）：
 * 监听内容布局，按可见区域的高度改变它的高度
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {

    private val childOfContent: View? =
            activity.findViewById<FrameLayout>(android.R.id.content)?.getChildAt(0)
    private var usableHeightPrevious = 0

    init {
        childOfContent?.viewTreeObserver?.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val child = childOfContent ?: return
        val usableHeightNow = computeUsableHeight(child)
        val fullHeight = child.rootView.height
        if (usableHeightNow == usableHeightPrevious || fullHeight <= 0) return
        val params = child.layoutParams
        // 高度差超过四分之一屏认为键盘弹出
        params.height = if (fullHeight - usableHeightNow > fullHeight / 4) usableHeightNow
        else ViewGroup.LayoutParams.MATCH_PARENT
        child.requestLayout()
        usableHeightPrevious = usableHeightNow
    }

    // 布局从屏幕顶部开始（透明状态栏），所以取可见区域的 bottom
    private fun computeUsableHeight(child: View): Int {
        val r = Rect()
        child.getWindowVisibleDisplayFrame(r)
        return r.bottom
    }

    companion object {
        fun assistActivity(activity: Activity) {
            AndroidBug5497Workaround(activity)
        }
    }
}
