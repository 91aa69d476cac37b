/*
 * Wraps one FingerprintIdentify instance to start and cancel identification and to turn its state
 * flags into an Int status code. The top-level constants define those status codes.
 */
package com.solmerel.bicdroidschool.mvp.presenter

import android.content.Context

import com.solmerel.bicdroidschool.mvp.interfaces.IFingerPrintPresenter
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint

/**
 * 指纹功能正常
 */
val NORMAL = 1
/**
 * 硬件不支持
 */
val DISABLED_HARDWARE = -1
/**
 * 用户未注册
 */
val DISABLED_UNREGISTERED = 0
/**
 * 其他异常
 */
val DISABLED_OTHER = -2

class FingerPrintPresenterImpl(val context: Context) : IFingerPrintPresenter {
    /**
     * Created once with the presenter; starting, cancelling and the status query all act on this
     * same instance.
     */
    val mFingerprintIdentify = FingerprintIdentify(context)



    override fun startFingerIdentify(fingerListener: BaseFingerprint.FingerprintIdentifyListener) {
        // Passes the caller's listener straight through, so identification callbacks go to it and
        // not to this class.
        mFingerprintIdentify.startIdentify(5, fingerListener)
    }

    /**
     * The checks run in order: overall availability, then hardware, then enrolment. For example,
     * working hardware with no enrolled finger gives DISABLED_UNREGISTERED (0), and failing all
     * three checks gives DISABLED_OTHER (-2).
     */
    override fun isFingerPrintEnable(): Int {
        if (mFingerprintIdentify.isFingerprintEnable) {
            return NORMAL
        } else if(!mFingerprintIdentify.isHardwareEnable) {
            return DISABLED_HARDWARE
        } else if(!mFingerprintIdentify.isRegisteredFingerprint) {
            return DISABLED_UNREGISTERED
        } else {
            return DISABLED_OTHER
        }

    }

    /**
     * Stops identification that was started through startFingerIdentify on the shared instance.
     */
    override fun closeFingerIdentify() {
        mFingerprintIdentify.cancelIdentify()
    }

    override fun resetIdentify() {

    }
}
