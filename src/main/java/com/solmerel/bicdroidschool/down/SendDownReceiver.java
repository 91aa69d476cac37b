package com.solmerel.bicdroidschool.down;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmerel.bicdroidschool.down.downinterface.DownStartListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.MD5;

/**
 * Receives the "solmerel.com.cn.zhengda.down" broadcast that DownService sends with the "url" extra
 * of each download it started, queued or found finished, and hands that download's record id (the
 * MD5 of the trimmed url, as FileInfoBean.setId builds it) to the listener.
 */
public class SendDownReceiver extends BroadcastReceiver {
    private DownStartListener mListener;

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setListener(DownStartListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent == null ? null : intent.getStringExtra("url");
        if (url == null || mListener == null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(MD5.md5(url.trim()));
        mListener.start(ids);
    }
}
