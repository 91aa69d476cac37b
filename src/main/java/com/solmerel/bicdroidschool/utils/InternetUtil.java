/*
 * Reports the device's connectivity as a small code by asking ConnectivityManager for the active
 * network. An instance keeps the Context it was built with and reads it on every call.
 */
package com.solmerel.bicdroidschool.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class InternetUtil {

    private final Context context;

    public InternetUtil(Context context) {
        this.context = context;
    }

    /**
     * @return 0 无网络，1 WIFI，2 移动网络（其它已连接的网络）
     */
    @SuppressWarnings("deprecation")
    public int getNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, or a network that is present but not
        // connected all give 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
