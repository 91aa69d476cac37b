/*
 * Declares starting, cancelling and resetting fingerprint identification, plus a status query that
 * answers with an Int code.
 */
package com.solmerel.bicdroidschool.mvp.interfaces

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint

interface IFingerPrintPresenter {
    fun startFingerIdentify(fingerListener : BaseFingerprint.FingerprintIdentifyListener)
    fun isFingerPrintEnable():Int
    fun closeFingerIdentify()
    fun resetIdentify()
}
