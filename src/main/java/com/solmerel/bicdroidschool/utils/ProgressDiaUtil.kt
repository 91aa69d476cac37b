/*
 * Wraps a non-cancellable dialog around an inflated layout and drives the progress bar inside it;
 * initDialog must run first, as every other method reads the lateinit fields it sets.
 */
package com.solmerel.bicdroidschool.utils

import android.app.Activity
import android.view.View
import android.widget.ProgressBar

import com.solmerel.bicdroidschool.R

/**
 * 进度条dialog
 */
class ProgressDiaUtil {

    lateinit var dialog: DialogUtils

    lateinit var progressBar: ProgressBar

    fun initDialog(activity: Activity, id: Int) {
        val view = View.inflate(activity, id, null)
        // The layout id must hold a ProgressBar with id progressBar.
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        dialog = DialogUtils.DiaBuider(activity)
                .setView(view)
                .setCanCancel(false)
                .build()

    }

    fun setProgressMax(max: Int) {
        progressBar.max = max
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
    }

    fun dismiss() {
        dialog.dismissDialog()
    }

}
