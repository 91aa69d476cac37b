/*
 * Declares starting and stopping location, a version update and JS bridge registration on a
 * BridgeWebView. It also declares callbacks for pattern-unlock activity results and QR result
 * strings.
 */
package com.solmerel.bicdroidschool.mvp.interfaces

import android.content.Intent

import com.github.lzyzsd.jsbridge.BridgeWebView

interface IMainPresenter{
    fun initBaiduLoaction()
    fun stopBaiduLocation()
    fun updateVersion()
    fun registerJsBridgeMethods(mBridgeWebView : BridgeWebView)
    fun patternUnlockCallback(requestCode: Int, resultCode: Int, data: Intent?)
    fun qrCallback(result: String)
}
