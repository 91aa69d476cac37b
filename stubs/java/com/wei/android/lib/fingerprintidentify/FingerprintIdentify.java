/*
 * Stand-in for the FingerprintIdentify library (com.wei.android.lib.fingerprintidentify): fingerprint
 * checks handed on to android.hardware.fingerprint.FingerprintManager (the device's sensor). Written
 * from the callers in this app.
 */
package com.wei.android.lib.fingerprintidentify;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint.FingerprintIdentifyListener;

@TargetApi(23)
@SuppressWarnings("deprecation")
public class FingerprintIdentify {
    private static final String TAG = "FingerprintIdentify";
    private final FingerprintManager manager;
    private CancellationSignal cancelSignal;

    /**
     * Only the platform FingerprintManager is used here, so below API 23 no sensor is ever found;
     * the library itself also tries device makers' own fingerprint SDKs before the platform one.
     */
    public FingerprintIdentify(Context context) {
        manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    public boolean isHardwareEnable() {
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            Log.w(TAG, e);
            return false;
        }
    }

    public boolean isRegisteredFingerprint() {
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            Log.w(TAG, e);
            return false;
        }
    }

    public boolean isFingerprintEnable() {
        return isHardwareEnable() && isRegisteredFingerprint();
    }

    /**
     * Starts a session of at most maxAvailableTimes attempts: success gives onSucceed, each miss
     * onNotMatch(attempts left), the last miss onFailed(false), a sensor error onFailed(lockout).
     */
    public void startIdentify(final int maxAvailableTimes, final FingerprintIdentifyListener listener) {
        cancelIdentify();
        if (!isFingerprintEnable()) {
            listener.onFailed(false);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancelSignal = signal;
        FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
            int availableTimes = maxAvailableTimes;
            boolean done;

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (done) return;
                done = true;
                listener.onSucceed();
            }

            @Override
            public void onAuthenticationFailed() {
                if (done) return;
                availableTimes--;
                if (availableTimes > 0) {
                    listener.onNotMatch(availableTimes);
                } else {
                    done = true;
                    signal.cancel();
                    listener.onFailed(false);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (done || signal.isCanceled()) return;
                done = true;
                listener.onFailed(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT);
            }
        };
        try {
            manager.authenticate(null, signal, 0, callback, null);
        } catch (SecurityException e) {
            Log.w(TAG, e);
            listener.onFailed(false);
        }
    }

    /** Ends the running session without telling its listener. */
    public void cancelIdentify() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }
}
