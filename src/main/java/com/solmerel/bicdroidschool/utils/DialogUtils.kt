package com.solmerel.bicdroidschool.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * 对话框工具类，DiaBuider.build() 显示对话框
 */
class DialogUtils private constructor(private val dialog: AlertDialog) {

    fun dismissDialog() {
        if (dialog.isShowing) dialog.dismiss()
    }

    /**
     * Only what is set is shown: the OK button ("确定") and cancel button ("取消") appear only
     * with their listeners, and items show as single choice when a single-select listener is set.
     */
    class DiaBuider(private val activity: Activity) {
        private var title: String? = null
        private var msg: String? = null
        private var view: View? = null
        private var items: Array<String>? = null
        private var canCancel = true
        private var okListener: DialogInterface.OnClickListener? = null
        private var cancelListener: DialogInterface.OnClickListener? = null
        private var singleSelectListener: DialogInterface.OnClickListener? = null
        private var onCancelListener: DialogInterface.OnCancelListener? = null

        fun setTitle(title: String?) = apply { this.title = title }
        fun setMsg(msg: String?) = apply { this.msg = msg }
        fun setView(view: View) = apply { this.view = view }
        fun setItems(items: Array<String>) = apply { this.items = items }
        fun setCanCancel(canCancel: Boolean) = apply { this.canCancel = canCancel }
        fun setOkListener(listener: DialogInterface.OnClickListener) = apply { okListener = listener }
        fun setCancelListener(listener: DialogInterface.OnClickListener) = apply { cancelListener = listener }
        fun setSingleSelectListener(listener: DialogInterface.OnClickListener) = apply { singleSelectListener = listener }
        fun setOnCancelListener(listener: DialogInterface.OnCancelListener) = apply { onCancelListener = listener }

        fun build(): DialogUtils {
            val builder = AlertDialog.Builder(activity).setCancelable(canCancel)
            title?.let { builder.setTitle(it) }
            msg?.let { builder.setMessage(it) }
            view?.let { builder.setView(it) }
            items?.let { builder.setSingleChoiceItems(it, -1, singleSelectListener) }
            okListener?.let { builder.setPositiveButton("确定", it) }
            cancelListener?.let { builder.setNegativeButton("取消", it) }
            onCancelListener?.let { builder.setOnCancelListener(it) }
            return DialogUtils(builder.show())
        }
    }

    companion object {

        /**
         * 自定义布局的对话框，已显示。icon <= 0 时不设图标，ok/cancel 为 null 时不加按钮
         */
        fun createSelfDialog(context: Context, title: String?, icon: Int, view: View,
                             ok: DialogInterface.OnClickListener?,
                             cancel: DialogInterface.OnClickListener?): AlertDialog {
            val builder = AlertDialog.Builder(context).setView(view)
            title?.let { builder.setTitle(it) }
            if (icon > 0) builder.setIcon(icon)
            ok?.let { builder.setPositiveButton("确定", it) }
            cancel?.let { builder.setNegativeButton("取消", it) }
            return builder.show()
        }
    }
}
