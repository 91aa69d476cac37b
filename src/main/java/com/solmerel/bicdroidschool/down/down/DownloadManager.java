package com.solmerel.bicdroidschool.down.down;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide set of download tasks keyed by url. Files go to
 * {@code <external storage>/DownLoad_ZhengDa/}, the folder DownService, DownActivity and the
 * adapters look in.
 */
public class DownloadManager {
    private static volatile DownloadManager mInstance;
    private final ConcurrentHashMap<String, DownloadTask> mDownloadTasks = new ConcurrentHashMap<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The live map: callers read, add and remove tasks through it.
     */
    public ConcurrentHashMap<String, DownloadTask> getDownloadTasks() {
        return mDownloadTasks;
    }

    /**
     * Puts a new, not yet started task for url, replacing any task held for it. Must be called on a
     * thread with a Looper (the main thread), since the task is a Handler.
     */
    public void add(String url, String fileName, DownloadListener listener) {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "DownLoad_ZhengDa" + File.separator;
        mDownloadTasks.put(url, new DownloadTask(new FilePoint(url, dir, fileName), listener));
    }

    /**
     * Starts or resumes the task of url; nothing happens when there is none.
     */
    public void download(String url) {
        DownloadTask task = mDownloadTasks.get(url);
        if (task != null) {
            task.start();
        }
    }

    public void pause(String url) {
        DownloadTask task = mDownloadTasks.get(url);
        if (task != null) {
            task.pause();
        }
    }

    /**
     * Cancels the task of url; the task stays in the map (callers remove it).
     */
    public void cancel(String url) {
        DownloadTask task = mDownloadTasks.get(url);
        if (task != null) {
            task.cancel();
        }
    }
}
