/*
 * Extends the base view with title setting, file and image chooser launching and page finishing.
 * It also adds two mutable holders for file chooser callbacks, one taking a single Uri and one
 * taking a Uri array.
 */
package com.solmerel.bicdroidschool.mvp.interfaces

import android.net.Uri
import android.webkit.ValueCallback

interface IMainView : IBaseView {
    /**
     * 设置Title
     *
     * @param url   链接
     * @param title 标题
     */
    fun setMyTitle(url: String?, title: String?)

    var uploadMessage: ValueCallback<Uri>?
    var uploadMessageAboveL: ValueCallback<Array<Uri>>?

    fun openImageChooserActivity(strings: Array<String>)

    fun openFileSelectType(acceptType : String)

    fun finishPage()
}
