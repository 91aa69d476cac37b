/*
 * Stand-in for the FingerprintIdentify library (com.wei.android.lib.fingerprintidentify): the
 * listener of an identify session. Written from the callers in this app.
 */
package com.wei.android.lib.fingerprintidentify.base;

public abstract class BaseFingerprint {
    private BaseFingerprint() {
    }

    public interface FingerprintIdentifyListener {
        void onSucceed();

        /** A finger that did not match; availableTimes attempts are left. */
        void onNotMatch(int availableTimes);

        /** The session ended without success; isDeviceLocked after too many attempts (lockout). */
        void onFailed(boolean isDeviceLocked);

        void onStartFailedByDeviceLocked();
    }
}
