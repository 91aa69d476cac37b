/*
 * Callback taking ids of started downloads, which AndroidDownInterface reports to its page.
 */
package com.solmerel.bicdroidschool.down.downinterface;

import java.util.List;

/**
 * 开始下载时的回调接口
 */
public interface DownStartListener {
    void start(List<String> data);
}
