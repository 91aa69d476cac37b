/*
 * Callbacks through which DownloadTask reports progress, file length and each way a download ends.
 */
package com.solmerel.bicdroidschool.down.down;

public interface DownloadListener {
    void onProgress(float currentProgress);

    void onSetLength(long length);

    void onError();

    void onPause();

    void onCancel();

    void onFinished();
}
