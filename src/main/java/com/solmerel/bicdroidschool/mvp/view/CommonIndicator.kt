package com.solmerel.bicdroidschool.mvp.view

import android.content.Context

import com.just.library.BaseIndicatorView

/**
 * The page-load indicator MainActivity hands to AgentWeb; MainActivity adds the progress_layout
 * view to it. Shown while a page loads, hidden once it reaches 100.
 */
class CommonIndicator(context: Context) : BaseIndicatorView(context) {

    override fun setProgress(newProgress: Int) {
        if (newProgress >= 100) hide() else show()
    }
}
