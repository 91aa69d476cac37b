/*
 * Downloads one file in three byte ranges at once and reports the outcome through a
 * DownloadListener. start asks the server for the length, presizes a .tmp file and issues one
 * range request per part. Each response is written at its own offset, and the next offset is kept
 * in a per-range .cache file so a paused range resumes where it stopped. Workers run in the OkHttp
 * callbacks and only post messages. handleMessage, on this Handler's thread, sums mProgress,
 * counts how ranges ended and, once all three have, updates the database row and notifies the
 * listener. pause and cancel only set flags that the workers check between reads.
 */
package com.solmerel.bicdroidschool.down.down;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solmerel.bicdroidschool.down.bean.FileInfoDBManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.xutils.common.util.MD5;

public class DownloadTask extends Handler {
    private final int THREAD_COUNT = 3; // 下载线程数量
    private HttpUtil mHttpUtil; // 网络请求工具类
    private FilePoint mPoint; // 下载文件信息
    private boolean isDownloading = false; // 是否正在下载
    private long mFileLength; // 文件大小
    /**
     * Bytes done per range, counted from the range's first byte and including bytes written in
     * earlier sessions.
     */
    private long[] mProgress; // 每个线程下载进度
    private File mTmpFile; // 下载缓存文件
    private File[] mCacheFiles; // 记录线程下载进度的配置文件
    private FileInfoDBManager dbManager;

    private final int MSG_PROGRESS = 1; // 正在下载
    private final int MSG_FINISH = 2; // 下载完成
    private final int MSG_PAUSE = 3; // 下载暂停
    private final int MSG_CANCEL = 4; // 下载取消
    private final int MSG_ERROR = 5; // 下载失败

    private boolean pause; // 是否暂停下载
    private boolean cancel; // 是否取消下载
    private DownloadListener mListener; // 下载状态监听器
    /**
     * handleMessage acts once the finished, paused and cancelled ranges add up to THREAD_COUNT.
     */
    private int childFinishCount; // 下载完成数量
    private int childPauseCount; // 暂停线程数量
    private int childCancelCount;// 取消线程数量

    /**
     * Last fraction passed to onProgress, so small steps are not reported.
     */
    float newProgress = 0;
    /**
     * Whether onSetLength has been sent to the current listener.
     */
    boolean isSendLength = false;

    DownloadTask(FilePoint point, DownloadListener listener) {
        this.mPoint = point;
        this.mListener = listener;
        this.mProgress = new long[THREAD_COUNT];
        this.mCacheFiles = new File[THREAD_COUNT];
        this.mHttpUtil = HttpUtil.getInstance();
        dbManager = FileInfoDBManager.getInstance();
    }

    public DownloadListener getListener() {
        return mListener;
    }

    public void setListener(DownloadListener listener) {
        this.mListener = listener;
    }

    public synchronized void start() {
        // This is cleared before the guard, so calling start while a session runs only withdraws a
        // pause that no range has acted on yet.
        pause = false;

        try {

            if (!isDownloading) {
                isDownloading = true;
                // Each session counts its own range ends and reports its progress afresh.
                childFinishCount = childPauseCount = childCancelCount = 0;
                newProgress = 0;

                // Qualified: inside a Handler, a bare Callback names the inherited Handler.Callback.
                mHttpUtil.getContentLength(mPoint.getUrl(), new okhttp3.Callback() {

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The length comes from a plain request answered with 200. Any other code,
                        // or a failed request, ends the attempt through resetStatus without
                        // calling the listener.
                        if (response.code() == 200) {
                            mFileLength = response.body().contentLength();

                            dbManager.updateTotalLength(MD5.md5(mPoint.getUrl()), mFileLength);
                            close(response.body());
                            //在本地创建文件
                            mTmpFile = new File(mPoint.getFilePath(), mPoint.getFileName() + ".tmp");
                            if (!mTmpFile.getParentFile().exists()) mTmpFile.getParentFile().mkdirs();

                            RandomAccessFile tmpAccessFile = new RandomAccessFile(mTmpFile, "rw");
                            // Presizing lets each range write at its own offset in any order.
                            tmpAccessFile.setLength(mFileLength);
                            close(tmpAccessFile);

                            //启动多个线程开始分段下载
                            long startPos = 0;
                            long endPos = 0;
                            // The first two ranges get length / 3 bytes each and the last takes
                            // the remainder. For 10 bytes, size is 3 and the ranges are 0-2, 3-5
                            // and 6-9.
                            long size = mFileLength / THREAD_COUNT;
                            //文件分段
                            for (int i = 0; i < THREAD_COUNT; i++) {
                                startPos = i * size;
                                endPos = (i + 1) * size - 1;
                                if (i == THREAD_COUNT - 1)
                                    endPos = mFileLength - 1;
                                //分段下载
                                download(startPos, endPos, i);
                            }
                        } else {
                            close(response.body());
                            resetStatus();
                        }


                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        resetStatus();
                    }
                });
            }

        } catch (IOException e) {

            Log.e("onFailure", "onFailure ==> " + e);
            e.printStackTrace();
            resetStatus();
        }
    }

    //文件分段下载，每个线程的下载进度单独记录在各自的缓存文件中
    public void download(final long start, final long end, final int threadId) throws IOException {
        long newStartPos = start;
        // The name combines the range number and the file name, so a later start for the same file
        // finds the offset a paused range left.
        File cacheFile = new File(mPoint.getFilePath(), "thread" + threadId + "_" + mPoint.getFileName() + ".cache");
        mCacheFiles[threadId] = cacheFile;
        final RandomAccessFile cacheAccessFile = new RandomAccessFile(cacheFile, "rwd");
        // Mode rwd creates the file, so it exists here. For a new range readLine returns null,
        // parsing throws, and the range begins at start.
        if (cacheFile.exists()) {
            String startPosStr = cacheAccessFile.readLine();
            try {
                newStartPos = Long.parseLong(startPosStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        final long finalStartPos = newStartPos;
        mHttpUtil.downloadFileByRange(mPoint.getUrl(), finalStartPos, end, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    RandomAccessFile tmpAccessFile = null;
                    try {
                        Log.e("onResponse", "状态码 -206->" + response.code());
                        // Only a partial-content answer is written. Any other success code is
                        // reported as an error and nothing is written.
                        if (response.code() == 206) {
                            InputStream is = response.body().byteStream();

                            tmpAccessFile = new RandomAccessFile(mTmpFile, "rw");
                            tmpAccessFile.seek(finalStartPos);
                            byte[] buffer = new byte[1024 * 4];
                            int length = -1;
                            int total = 0;
                            long progress = 0;
                            while ((length = is.read(buffer)) > 0) {
                                // Flags are checked after each read, so a pause or cancel takes
                                // effect when the next block of up to 4096 bytes arrives. A cancel
                                // deletes this range's cache file; a pause keeps it for resuming.
                                if (cancel) {
                                    close(cacheAccessFile, tmpAccessFile, is, response.body());
                                    cleanFile(cacheFile);
                                    sendMessage(MSG_CANCEL);
                                    return;
                                } else if (pause) {
                                    close(cacheAccessFile, tmpAccessFile, is, response.body());
                                    sendMessage(MSG_PAUSE);
                                    return;
                                }
                                tmpAccessFile.write(buffer, 0, length);
                                total += length;
                                progress = finalStartPos + total;
                                // The cache holds the absolute offset of the next byte. Within a
                                // range this offset only grows, so each write covers every digit
                                // of the previous one.
                                cacheAccessFile.seek(0);
                                cacheAccessFile.write((progress + "").getBytes("UTF-8"));
                                // For a range from 100 resumed at 150, ten more bytes store 160 in
                                // the cache and set this entry to 60.
                                mProgress[threadId] = progress - start;
                                sendMessage(MSG_PROGRESS);
                            }
                            close(cacheAccessFile, tmpAccessFile, is, response.body());
                            // A completed range no longer needs its offset, so its cache file is
                            // removed.
                            cleanFile(cacheFile);
                            sendMessage(MSG_FINISH);
                        } else {
                            close(cacheAccessFile, response.body());
                            sendMessage(MSG_ERROR);
                        }

                    } catch (IOException e) {

                        Log.e("onResponse", "状态码 -eeee->" + response.code());
                        close(cacheAccessFile, tmpAccessFile, response.body());
                        sendMessage(MSG_ERROR);
                    }
                } else {

                    Log.e("onResponse", "状态码 -错误aaa->" + response.code());
                    close(cacheAccessFile, response.body());
                    sendMessage(MSG_ERROR);
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("onFailure", "onFailure ==> " + e);
                close(cacheAccessFile);
                // A request that fails outright is counted as a cancelled range.
                sendMessage(MSG_CANCEL);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Progress is recomputed on every message: with length 1000 and ranges at 300, 200 and 0
        // bytes, currentProgress is 0.5.
        long allProgress = 0;
        for (long progress : mProgress) {
            allProgress += progress;
        }
        float currentProgress = allProgress * 1.0f / mFileLength;

        switch (msg.what) {
            case MSG_PROGRESS:
                if (mListener != null) {
                    // Only rises of more than 0.001 reach the listener and the database, which
                    // caps these updates at about a thousand per download.
                    if (currentProgress - newProgress > 0.001) {
                        newProgress = currentProgress;
                        mListener.onProgress(currentProgress);
                        dbManager.updateProgress(MD5.md5(mPoint.getUrl()), currentProgress);
                    }
                    if (!isSendLength) {
                        mListener.onSetLength(mFileLength);
                        isSendLength = true;
                    }
                } else {
                    // With no listener the length is marked unsent, so a listener set later
                    // receives it on the next progress message.
                    isSendLength = false;
                }
                break;
            case MSG_FINISH:
                childFinishCount++;
                // The counters are reset by start, so the file is complete once each range of this
                // session has finished.
                if (childFinishCount == THREAD_COUNT) {
                    // Renaming drops the .tmp suffix, and storing 1.0f moves the row into
                    // FileInfoDBManager.getDownedList.
                    mTmpFile.renameTo(new File(mPoint.getFilePath(), mPoint.getFileName()));
                    resetStatus();
                    dbManager.updateProgress(MD5.md5(mPoint.getUrl()), 1.0f);
                    dbManager.callFinish(mPoint.getUrl());
                    if (mListener != null) mListener.onFinished();
                } else if (childFinishCount + childPauseCount + childCancelCount == THREAD_COUNT) {
                    // The last range finished after the others had stopped: the session ends as
                    // theirs did.
                    childFinishCount--;
                    handleMessage(obtainMessage(cancel ? MSG_CANCEL : childPauseCount > 0 ? MSG_PAUSE : MSG_ERROR));
                }
                break;
            case MSG_PAUSE:
                childPauseCount++;
                // Ranges that already finished or failed count as ended too.
                if (childFinishCount + childPauseCount + childCancelCount == THREAD_COUNT) {
                    resetStatus();
                    // Keeps the stored row at the fraction reached when the last range stopped.
                    dbManager.updateProgress(MD5.md5(mPoint.getUrl()), currentProgress);
                    if (mListener != null) mListener.onPause();
                }
                break;
            case MSG_CANCEL:
                childCancelCount++;
                if (childFinishCount + childPauseCount + childCancelCount == THREAD_COUNT) {
                    resetStatus();
                    // Every range of a cancelled session deleted its cache file, so the next start
                    // begins each range from zero; clearing the array matches that.
                    mProgress = new long[THREAD_COUNT];
                    if (mListener != null) mListener.onCancel();
                }
                break;

            case MSG_ERROR:
                // Errors share the cancel counter; the message that ends the last range decides
                // which of the two is reported.
                childCancelCount++;
                if (childFinishCount + childPauseCount + childCancelCount == THREAD_COUNT) {
                    resetStatus();
                    mProgress = new long[THREAD_COUNT];
                    // The fraction from before the reset is stored, and failed ranges keep their
                    // cache files, so a new start resumes them.
                    dbManager.updateProgress(MD5.md5(mPoint.getUrl()), currentProgress);
                    if (mListener != null) mListener.onError();
                }
                break;
        }
    }

    private void sendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        // Posts to this Handler's queue, so the worker returns at once and handleMessage runs
        // later on the Handler's thread.
        sendMessage(msg);
    }

    private void close(Closeable... closeables) {
        for (int i = 0, length = closeables.length; i < length; i++) {
            try {
                if (closeables[i] != null)
                    closeables[i].close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Nulling clears only the varargs array built for this call; the caller's
                // variables still hold the closed objects.
                closeables[i] = null;
            }
        }
    }

    public void pause() {
        // Each worker acts on this at its next read, and handleMessage reports onPause once every
        // range has ended.
        pause = true;
    }

    /**
     * Deletes the temporary file at once; when no download runs, the cache files are removed too
     * and onCancel is sent if a listener is set.
     */
    public void cancel() {
        cancel = true;
        cleanFile(mTmpFile);
        // While a download runs, the workers see the flag, delete their own cache files and report
        // MSG_CANCEL.
        if (!isDownloading) {
            cleanFile(mCacheFiles);
            resetStatus();
            if (mListener != null) {
                mListener.onCancel();
            }
        }
    }

    /**
     * The counters are left for start to reset, and mProgress for the cancel and error branches.
     */
    private void resetStatus() {
        pause = false;
        cancel = false;
        isDownloading = false;
    }

    private void cleanFile(File... files) {
        for (int i = 0, length = files.length; i < length; i++) {
            if (files[i] != null)
                files[i].delete();

        }
    }

    public boolean isDownloading() {
        return isDownloading;
    }

}
