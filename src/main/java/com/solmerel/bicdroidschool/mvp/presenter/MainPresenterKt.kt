@file:JvmName("MainPresenterKt")

package com.solmerel.bicdroidschool.mvp.presenter

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import com.solmerel.bicdroidschool.jsinterface.AndroidInterface
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.utils.ERROR_PAGE_CONNECTERROR
import com.solmerel.bicdroidschool.utils.ERROR_PAGE_TIMEOUT

/**
 * Loading about:blank first puts a blank entry behind the error page, so going back skips the
 * failed URL.
 */
fun showErrorPage(view: WebView, errorCode: Int) {
    view.loadUrl("about:blank")
    when (errorCode) {
        // A failed host lookup and a refused connection show the same page. Every other error code
        // is shown as a timeout.
        ERROR_HOST_LOOKUP -> view.loadUrl(ERROR_PAGE_CONNECTERROR)
        ERROR_CONNECT -> view.loadUrl(ERROR_PAGE_CONNECTERROR)
        else -> view.loadUrl(ERROR_PAGE_TIMEOUT)
    }
    // Leave the error page and the blank page when the error page calls back
    AndroidInterface.callback = {
        android.os.Handler(Looper.getMainLooper()).post {
            // Two steps back are needed, one past the error page and one past the blank page, to
            // return to the entry before the failure.
            view.goBack()
            view.goBack()
        }
    }
}

fun setStatusColor(url: String, context: Context) {
    if (context is MainActivity) {
        val mainActivity = context
        // This is a substring test, so any URL containing "login", in its path or its query, gets
        // the login colours.
        if (url.contains("login")) {
            mainActivity.setStatusColorForLogin()
        } else {
            mainActivity.setStatusColorForOther()
        }
    }
}
