/*
 * Runs downloads in the background. Each start intent carries a list of file beans. Every bean is
 * checked against its database record and the file on disk before it reaches the shared download
 * manager. isInDb picks one of three states, and downFile acts on it: queue anew, queue only if
 * not already running, or report the file as done. Every bean handled by downFile ends with a
 * broadcast of its URL, and bound clients reach this same instance through the binder.
 */
package com.solmerel.bicdroidschool.down.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.solmerel.bicdroidschool.down.bean.FileInfoBean;
import com.solmerel.bicdroidschool.down.bean.FileInfoDBManager;
import com.solmerel.bicdroidschool.down.down.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Activity描述:后台下载服务类
 */
public class DownService extends Service {
    private DownService mService;
    public static final String TAG = "DownService";
    private DownloadManager mDownloadManager;
    private FileInfoDBManager dbManager;
    public final static String ACTION_PAUSE = "ACTION_PAUSE";
    public final static String ACTION_START = "ACTION_START";
    public final static String DOWN_LIST_DATA = "DOWN_LIST_DATA";
    private String DEFAULT_FILE_DIR;

    @Override
    public void onCreate() {
        super.onCreate();
        mService = this;
        if (mDownloadManager == null) {
            // Both managers are process-wide singletons, fetched once when the service is created.
            mDownloadManager = DownloadManager.getInstance();
            Log.e(TAG, "onCreate ==> true");
        }
        if (dbManager == null) {
            dbManager = FileInfoDBManager.getInstance();
        }
        Log.e(TAG, "onCreate ==> true ==>false");
        // Files are looked up as this directory plus the bean's file name, so it must be set
        // before any start intent reaches isInDb.
        DEFAULT_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DownLoad_ZhengDa" + File.separator;

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return new DownService.DownBinder();
    }

    /**
     * Hands bound clients the running service itself, so they call its methods directly.
     */
    public class DownBinder extends Binder {
        public DownService getService() {
            return DownService.this;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // A sticky restart after the system killed the service delivers a null intent: there is
        // nothing to start then.
        if (intent == null) return START_NOT_STICKY;
        if (ACTION_START.equals(intent.getAction())) {
            // The start extra must be an ArrayList of beans, handled in order with one downFile
            // call per bean.
            ArrayList<FileInfoBean> beans = (ArrayList<FileInfoBean>) intent.getSerializableExtra(DOWN_LIST_DATA);
            for (FileInfoBean bean : beans) {
                downFile(bean);
            }
        } else if (ACTION_PAUSE.equals(intent.getAction())) {
            // A pause intent carries a single bean rather than a list, and here it is only logged.
            FileInfoBean bean = (FileInfoBean) intent.getSerializableExtra(DOWN_LIST_DATA);
            Log.e(TAG, "FileInfoBean ==>ACTION_PAUSE-->" + bean.getFileName());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 下载
     */
    @SuppressLint("WrongConstant")
    private void downFile(FileInfoBean bean) {

        Log.e(TAG, "FileInfoBean ==>ACTION_START-->" + bean.getFileName());
        switch (isInDb(bean)) {
            //数据库不存在
            case -1:
                // A leftover task for this URL is removed first, so add registers a fresh task for
                // a file that has neither a record nor a file on disk.
                if (isExist(bean.getUrl())) {
                    mDownloadManager.getDownloadTasks().remove(bean.getUrl());
                }
                mDownloadManager.add(bean.getUrl(), bean.getFileName(), null);
                mDownloadManager.download(bean.getUrl());
                sendUrlBroadcast(bean.getUrl());
                break;
            //数据库存在-下载未完成
            case 0:
                // With an unfinished record, the task is added only when the URL is not already
                // queued, so the same file is not started twice.
                if (!isExist(bean.getUrl())) {
                    Log.e(TAG, "onStartCommand ==> -没有- 在下载队列中");
                    mDownloadManager.add(bean.getUrl(), bean.getFileName(), null);
                    mDownloadManager.download(bean.getUrl());
                    Toast.makeText(this, bean.getFileName() + "已加入下载队列!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, bean.getFileName() + "已在下载队列中!", Toast.LENGTH_SHORT).show();
                }
                sendUrlBroadcast(bean.getUrl());
                break;
            //数据库存在-下载完成
            case 1:
                Toast.makeText(this, bean.getFileName() + "已经下载完成,请在我的缓存中查看!", Toast.LENGTH_SHORT).show();
                sendUrlBroadcast(bean.getUrl());
                break;
            default:
                break;
        }

    }

    /**
     * Receivers filter on this action and read the URL from the "url" extra, which every branch of
     * downFile sends.
     */
    private void sendUrlBroadcast(String url) {
        Intent intent = new Intent();
        intent.setAction("solmerel.com.cn.zhengda.down");
        intent.putExtra("url", url);
        sendBroadcast(intent);
    }

    /**
     * 检查数据库
     */
    private int isInDb(FileInfoBean bean) {
        // Result codes are -1 for no record and no file (the bean is saved as a new record), 1 for
        // a finished file, and 0 for an existing record whose progress is not 1, which downFile
        // treats as unfinished.
        int result = 0;
        FileInfoBean resultBean;
        resultBean = dbManager.queryBeanById(bean.getId());
        if (resultBean == null) {
            File file = new File(DEFAULT_FILE_DIR + bean.getFileName());
            if (!file.exists()) {
                result = -1;
                dbManager.saveOrUpdate(bean);
            } else {
                // A file already on disk without a record counts as finished, so the record is
                // saved with the file's length and progress 1.0.
                result = 1;
                bean.setLength(file.length());
                bean.setProgress(1.0f);
                dbManager.saveOrUpdate(bean);

            }

        } else {
            if (resultBean.getProgress() == 1) {
                File file = new File(DEFAULT_FILE_DIR + resultBean.getFileName());
                if (!file.exists()) {
                    // A finished record whose file is gone is deleted and the bean is checked
                    // again as if new; with the file still missing that gives -1 and a fresh
                    // record.
                    List<String> ids = new ArrayList<>();
                    ids.add(resultBean.getId());
                    dbManager.deleteById(ids);
                    result = isInDb(bean);
                } else {
                    result = 1;
                }

            }

        }
        return result;
    }

    /**
     * 判断数据源是否存在
     */
    private boolean isExist(String url) {
        // Returns true on the first task key with the same characters as url, and false when there
        // are no tasks.
        for (String key : mDownloadManager.getDownloadTasks().keySet()) {
            if (key.contentEquals(url)) {
                return true;
            }
        }
        return false;
    }
}
