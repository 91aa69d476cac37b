/*
 * Declares a single action, onVideo, which takes no arguments and returns nothing.
 */
package com.solmerel.bicdroidschool.mvp.interfaces

interface IDownloadPresenter {
    /**
     * 下载视频
     */
    fun onVideo()
}
