package com.solmerel.bicdroidschool.down.down;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous OkHttp requests for DownloadTask; callbacks run on OkHttp's worker threads.
 * "Accept-Encoding: identity" keeps OkHttp from asking for gzip, so Content-Length and the byte
 * ranges refer to the file's own bytes.
 */
public class HttpUtil {
    private static volatile HttpUtil mInstance;
    private final OkHttpClient mClient;

    private HttpUtil() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static HttpUtil getInstance() {
        if (mInstance == null) {
            synchronized (HttpUtil.class) {
                if (mInstance == null) {
                    mInstance = new HttpUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * A plain GET: the caller expects 200 and reads body().contentLength(), then closes the body
     * unread (a HEAD response's body reports length 0 in OkHttp).
     *
     * @throws IOException kept for the caller's contract; the request itself is enqueued and its
     *                     failures go to callback.onFailure
     */
    public void getContentLength(String url, Callback callback) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "identity")
                .build();
        mClient.newCall(request).enqueue(callback);
    }

    /**
     * GET with "Range: bytes=startPos-endPos" (both inclusive); the server answers 206.
     */
    public void downloadFileByRange(String url, long startPos, long endPos, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "identity")
                .header("Range", "bytes=" + startPos + "-" + endPos)
                .build();
        mClient.newCall(request).enqueue(callback);
    }
}
