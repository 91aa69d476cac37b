package com.solmerel.bicdroidschool.server

/**
 * Progress of RetrofitHelper.downLoadFileProgress, called on OkHttp's thread (callers post to the
 * UI themselves).
 */
interface MyHttpCallBack {
    /** The body's length in bytes, -1 when the server does not tell it. */
    fun onStart(totalLength: Long)

    /** Bytes written so far. */
    fun onProgress(progress: Long)

    fun onSuccess()
}
