/*
 * Callback taking a finished download's URL, which AndroidDownInterface resolves to a record.
 */
package com.solmerel.bicdroidschool.down.downinterface;

/**
 * 设置下载完成后的回调接口
 */
public interface DownFinishListener {
    void finish(String data);
}
