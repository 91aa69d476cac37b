/*
 * Hosts the app's main web page in an AgentWeb-wrapped BridgeWebView and connects that page to
 * native features. onCreate registers a download broadcast receiver and creates the main
 * presenter, which also serves as the web chrome client. It starts crash-file upload and a version
 * check, then builds the web view with synced cookies, extra request headers and three
 * script-visible objects. File uploads go from openFileSelectType through a chooser dialog to
 * album, camera or video activities, and come back in onActivityResult, which hands the URIs to
 * whichever pending upload callback is set and then clears both. Downloads, back-key behaviour and
 * the native title bar all depend on the current URL or network state.
 */
package com.solmerel.bicdroidschool.mvp.view

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.solmerel.bicdroidschool.R
import com.solmerel.bicdroidschool.down.SendDownReceiver
import com.solmerel.bicdroidschool.down.downinterface.AndroidDownInterface
import com.solmerel.bicdroidschool.jsinterface.AndroidInterface
import com.solmerel.bicdroidschool.mvp.MyWebsettings
import com.solmerel.bicdroidschool.mvp.interfaces.ICrashFileUploadPresenter
import com.solmerel.bicdroidschool.mvp.interfaces.IMainPresenter
import com.solmerel.bicdroidschool.mvp.interfaces.IMainView
import com.solmerel.bicdroidschool.mvp.presenter.CrashFileUploadPresenterImpl
import com.solmerel.bicdroidschool.mvp.presenter.MainPresenter
import com.solmerel.bicdroidschool.mvp.presenter.MyWebClient
import com.solmerel.bicdroidschool.server.MyHttpCallBack
import com.solmerel.bicdroidschool.server.RetrofitHelper
import com.solmerel.bicdroidschool.utils.AndroidBug5497Workaround
import com.solmerel.bicdroidschool.utils.CookieUtils
import com.solmerel.bicdroidschool.utils.DialogUtils
import com.solmerel.bicdroidschool.utils.FileOperatorUtils
import com.solmerel.bicdroidschool.utils.FlavoursConfig
import com.solmerel.bicdroidschool.utils.HOME_MARK
import com.solmerel.bicdroidschool.utils.InternetUtil
import com.solmerel.bicdroidschool.utils.ProgressDiaUtil
import com.solmerel.bicdroidschool.utils.SP_JPUSH_REGISTRATION_ID
import com.solmerel.bicdroidschool.utils.SpUtil
import com.solmerel.bicdroidschool.utils.ZXingUtil
import com.solmerel.bicdroidschool.utils.rootPath
import com.solmerel.bicdroidschool.utils.showToast
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.just.library.AgentWeb
import com.just.library.BaseIndicatorView

import java.io.File

class MainActivity : BaseActivity(), IMainView {

    /**
     * Created in initWebView; the title click, key handling and error-page back logic all read its
     * current URL, so they must not run before onCreate finishes.
     */
    lateinit var mAgentWeb: AgentWeb
    /**
     * Time of the last "press again to exit" prompt on the home page, compared against the clock
     * in backOperator.
     */
    var mExitTime: Long = 0
    lateinit var mPresenter: IMainPresenter
    /**
     * Single-Uri file chooser callback; when set it takes priority over uploadMessageAboveL in
     * onActivityResult, and both are nulled after every result so a callback is answered at most
     * once.
     */
    override var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Array-based file chooser callback used when uploadMessage is null; filled from clip data or
     * the data string in onActivityResultAboveL.
     */
    override var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    private var sendDownReceiver: SendDownReceiver? = null

    private val TAKE_PHOTO = "相机拍照"
    private val RECORD_VIDEO = "录制视频"
    private val ALBUM_SELECT = "手机相册"

    /**
     * The three request codes are how onActivityResult tells camera, album or file chooser and
     * video results apart, so they must stay distinct.
     */
    private val REQUEST_CODE_TAKEPHOTO = 1
    private val FILE_CHOOSER_RESULT_CODE = 2
    private val REQUEST_CODE_RECORD_VIDEO = 3

    lateinit var mBridgeWebView: BridgeWebView
    lateinit var uploadPresenter: ICrashFileUploadPresenter

    /**
     * Read-only view of the receiver registered in onCreate; it is null only before onCreate runs.
     */
    val receiver: SendDownReceiver?
        get() = this.sendDownReceiver

    private var intentFilter: IntentFilter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The receiver is registered here and unregistered in onDestroy; the two calls must stay
        // paired or the activity leaks the registration.
        intentFilter = IntentFilter("solmerel.com.cn.zhengda.down")
        sendDownReceiver = SendDownReceiver()
        registerReceiver(sendDownReceiver, intentFilter)
        setContentView(R.layout.activity_main)
        // The presenter must exist before initJsBridgeCall and initWebView, which register bridge
        // methods on it and cast it to MainPresenter for the chrome client.
        mPresenter = MainPresenter(this)
        uploadPresenter = CrashFileUploadPresenterImpl(applicationContext)
        setStatusBarForDiffVersion()
        val statusBar = findViewById<LinearLayout>(R.id.statusbar)
        setStatusBarHeight(statusBar)
        mPresenter.initBaiduLoaction()
        // Creates mBridgeWebView, which initWebView then passes both to MyWebClient and to
        // AgentWeb as the web view, so this call must come first.
        initJsBridgeCall()

        initWebView()
        initTitle()

        AndroidBug5497Workaround.assistActivity(this)
        uploadPresenter.uploadCrashFiles()
        mPresenter.updateVersion()
    }

    private fun initTitle() {
        val iv_back = findViewById<ImageView>(R.id.iv_back)
        iv_back.setOnClickListener {
            // When the current page is a bundled asset page, errorPageGoback steps back twice
            // before this extra back call.
            errorPageGoback()
            mAgentWeb.back()
        }
    }

    private fun errorPageGoback() {
        // Asset URLs are treated as local error pages; stepping back twice skips over them to the
        // page before the one that failed.
        val url = mAgentWeb.webCreator.get().url
        if (url.contains("file:///android_asset/")){
            mAgentWeb.back()
            mAgentWeb.back()
        }
    }


    override fun onDestroy() {
        mPresenter.stopBaiduLocation()
        unregisterReceiver(sendDownReceiver)
        super.onDestroy()
    }

    private fun initJsBridgeCall() {
        // Remote debugging of web contents is switched on only when the installed app carries the
        // debuggable flag, so release builds keep it off.
        BridgeWebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        mBridgeWebView = BridgeWebView(activity)
        //向网页注入编写的js方法
        mPresenter.registerJsBridgeMethods(mBridgeWebView)
    }

    /**
     * Builds a non-cancelable dialog from the m_progress layout; the dialog is not kept in a
     * field, so nothing here dismisses it later.
     */
    fun initProgressDialog() {
        val proView = View.inflate(this, R.layout.m_progress, null)
        DialogUtils.DiaBuider(this)
                .setView(proView)
                .setCanCancel(false)
                .build()
    }


    private fun initWebView() {
        val appUrl = resources.getString(R.string.baseUrl)
        val webView = findViewById<LinearLayout>(R.id.webRoot)
        // Cookies are synced for the base URL before go() so that the first request already
        // carries them.
        CookieUtils.syncCookies(appUrl, context)
        mAgentWeb = AgentWeb.with(this)//传入Activity
                .setAgentWebParent(webView, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件
                .customProgress(initProgressBar())
                .setWebChromeClient(mPresenter as MainPresenter)
                .setWebViewClient(MyWebClient(this, mBridgeWebView))
                .setWebView(mBridgeWebView)
                .setAgentWebSettings(MyWebsettings(applicationContext))//设置 自定义的 AgentWebSettings
                .additionalHttpHeader("mobilescapp",SpUtil(context).get(SP_JPUSH_REGISTRATION_ID,""))
                .additionalHttpHeader("deviceType","android")
                .setSecutityType(AgentWeb.SecurityType.strict)
                .createAgentWeb()
                .ready()
                .go(appUrl)//开始连接
        // Page script can reach these objects under the names Download, JavaBridge and
        // AndroidScript; AndroidScript exposes downloadFile below.
        mAgentWeb.jsInterfaceHolder.addJavaObject("Download", AndroidDownInterface(this))
        mAgentWeb.jsInterfaceHolder.addJavaObject("JavaBridge", AndroidInterface(this))
        mAgentWeb.jsInterfaceHolder.addJavaObject("AndroidScript", this)
        mAgentWeb.webCreator.get().setDownloadListener { url, userAgent, contentDisposition, mimetype, l ->
            val downloadFolderName = resources.getString(R.string.app_name)
            // Downloads start at once only when networkState is 1; any other value first asks the
            // user to confirm through showNotWifiDia.
            when(InternetUtil(context).networkState){
                1->toDownload(url, downloadFolderName)
                else->{
                    showNotWifiDia(url, downloadFolderName)
                }
            }
        }
    }

    /**
     * Called from page script through the AndroidScript object; it uses the same network-state
     * rule as the web view's download listener.
     */
    @JavascriptInterface
    fun downloadFile(url:String){
        val downloadFolderName = resources.getString(R.string.app_name)
        when(InternetUtil(context).networkState){
            1->toDownload(url, downloadFolderName)
            else->{
                showNotWifiDia(url, downloadFolderName)
            }
        }
    }

    /**
     * Starts the download only from the OK button; cancelling just dismisses the dialog, so
     * nothing is fetched.
     */
    private fun showNotWifiDia(url: String, downloadFolderName: String) {
        DialogUtils.DiaBuider(this)
                .setMsg("当前是移动网络，继续下载？")
                .setOkListener { dialog, _ ->
                    dialog.dismiss()
                    toDownload(url, downloadFolderName)
                }
                .setCancelListener { dialog, _ -> dialog.dismiss() }.build()
    }

    private fun toDownload(url: String, downloadFolderName: String) {
        val progressDiaUtil = ProgressDiaUtil()
        // Files are written under rootPath in a folder named after the app, e.g. rootPath + "/" +
        // app_name.
        RetrofitHelper.getSingleton(context).downLoadFileProgress(url, rootPath+"/" + downloadFolderName, object : MyHttpCallBack {
            override fun onStart(totalLength: Long) {
                // Each callback posts its dialog work with runOnUiThread, so the progress dialog
                // is touched only on the main thread.
                runOnUiThread {
                    progressDiaUtil.initDialog(this@MainActivity, R.layout.m_progress)
                    // Both the maximum and the later progress values are narrowed to Int, so they
                    // stay on the same scale.
                    progressDiaUtil.setProgressMax(totalLength.toInt())
                }
            }

            override fun onSuccess() {
                runOnUiThread {
                    progressDiaUtil.dismiss()
                    showToast(this@MainActivity, "下载完成")
                }
            }

            override fun onProgress(progress: Long) {
                runOnUiThread {
                    progressDiaUtil.setProgress(progress.toInt())
                }
            }
        })
    }

    private fun initProgressBar(): BaseIndicatorView {
        val commonIndicator = CommonIndicator(this)
        val inflate = View.inflate(this, R.layout.progress_layout, null)
        val progressbar = inflate.findViewById<ProgressBar>(R.id.progress)
        // On API levels up to and including Lollipop the indeterminate drawable is replaced by a
        // custom style before the view is wrapped in the indicator.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            val drawable = resources.getDrawable(R.drawable.my_progressbarstyle)
            progressbar.indeterminateDrawable = drawable
        }
        commonIndicator.addView(inflate)
        return commonIndicator
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val url = mAgentWeb.webCreator.get().url
        // The status bar colour is reset on every key event, before the URL checks decide how the
        // key is handled.
        setStatusColorForOther()
        // Login pages let AgentWeb handle keys with no fallback to the default behaviour; home
        // pages use the double-press exit; other pages fall back to super when AgentWeb does not
        // consume the key.
        return if (url.contains("login")) {
            mAgentWeb.handleKeyEvent(keyCode, event)
        } else if (url.contains(HOME_MARK)) {
            backOperator(keyCode, url)
        } else {
            mAgentWeb.handleKeyEvent(keyCode, event) || super.onKeyDown(keyCode, event)
        }
    }

    private fun backOperator(keyCode: Int, url: String): Boolean {
        var consume = false
        // For example, with mExitTime at 0, a press at 10000 ms shows the prompt and stores 10000.
        // A press at 11500 ms is 1500 ms later, so the activity finishes. A press at 12500 ms
        // would be 2500 ms later, so it prompts again instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && url.contains(HOME_MARK)) {
            if (System.currentTimeMillis() - mExitTime > 2 * 1000) {
                showToast(this, "再按一次退出")
                mExitTime = System.currentTimeMillis()
            } else {
                finish()
            }
            // Only the back key on the home page is consumed; other keys return false here and are
            // not passed to AgentWeb.
            consume = true
        }
        return consume
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            // Every non-null result is first offered to the QR scan parser; on success the decoded
            // text opens a WebActivity and is also passed to the presenter.
            ZXingUtil.scanRsult(data, requestCode, this, {
                WebActivity.toWebPage(this, it)
                mPresenter.qrCallback(it)
            },
                    {
                        showToast(this, "解析失败")
                    })
        }

        // The pattern-unlock presenter sees every result, including cancelled ones, before the
        // upload handling below.
        mPresenter.patternUnlockCallback(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_CANCELED) {
            // Answers any pending upload callback with null, so the page's file input is released
            // instead of waiting for a value.
            cancelCallback()
            return
        }
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null != uploadMessage) {
                // The legacy callback gets only the single data URI; multi-select clip data
                // reaches only the array callback.
                uploadMessage?.onReceiveValue(data?.data)
            } else {
                onActivityResultAboveL(requestCode, resultCode, data)
            }
        } else if (requestCode == REQUEST_CODE_TAKEPHOTO) {
            var photoPathUri = Uri.parse(FileOperatorUtils.mPhotoPath)
            var photoFileUri = Uri.fromFile(File(FileOperatorUtils.mPhotoPath))
            if (uploadMessage!=null){
                uploadMessage?.onReceiveValue(photoPathUri)
            }else{
                uploadMessageAboveL?.onReceiveValue(arrayOf(photoFileUri))
            }
        } else if (requestCode == REQUEST_CODE_RECORD_VIDEO) {
            var videoFileUri = Uri.fromFile(File(FileOperatorUtils.videoPath))
            if (uploadMessage!=null){
                uploadMessage?.onReceiveValue(Uri.parse(FileOperatorUtils.videoPath))
            }else{
                uploadMessageAboveL?.onReceiveValue(arrayOf(videoFileUri))
            }
        }
        // Both callbacks are cleared after any non-cancelled result, even for request codes not
        // handled above.
        uploadMessage = null
        uploadMessageAboveL = null
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only file chooser results feed the array callback; any other code, or an already cleared
        // callback, returns here.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            val dataString = intent?.dataString
            val clipData = intent?.clipData
            var results: Array<Uri>? = null
            if (clipData != null) {
                // Multi-select results arrive as clip data, one Uri per item; a single pick falls
                // back to the intent's data string.
                results = Array<Uri>(clipData.itemCount, init = {
                    val item = clipData.getItemAt(it)
                    item.uri
                })
                uploadMessageAboveL?.onReceiveValue(results)
            } else if (dataString != null) {
                results = arrayOf(Uri.parse(dataString))
                uploadMessageAboveL?.onReceiveValue(results)
            }
        }
        // Cleared even when the result was not OK or carried no data, in which case the callback
        // receives no value at all.
        uploadMessageAboveL = null
    }



    /**
     * Expects two entries with the album option first. Index 0 opens album selection and index 1
     * opens capture, and strings[1] decides between photo and video. For example, ALBUM_SELECT
     * with TAKE_PHOTO gives album photo or camera, and ALBUM_SELECT with RECORD_VIDEO gives album
     * video or recording.
     */
    override fun openImageChooserActivity(strings: Array<String>) {
        DialogUtils.DiaBuider(this)
                .setTitle("上传方式选择")
                .setItems(strings)
                .setSingleSelectListener { dialogInterface, i ->
                    when (i) {
                        0 -> {
                            if (TAKE_PHOTO == strings[1]) {
                                photoSelector()
                            } else
                                videoSelector()
                            dialogInterface.dismiss()
                        }
                        1 -> {
                            if (TAKE_PHOTO == strings[1]) {
                                takePhoto()
                            } else
                                recordVideo()
                            dialogInterface.dismiss()
                        }
                    }
                }
                .setOnCancelListener { cancelCallback() }
                .setCanCancel(true)
                .build()
    }

    override fun openFileSelectType(acceptType: String) {
        // Accept types containing neither "image" nor "video" open no chooser.
        if (acceptType.contains("image")) {
            openImageChooserActivity(arrayOf<String>(ALBUM_SELECT, TAKE_PHOTO))
        } else if (acceptType.contains("video")) {
            openImageChooserActivity(arrayOf<String>(ALBUM_SELECT, RECORD_VIDEO))
        }
    }

    private fun recordVideo() {
        // Recording is written to a fixed file in the external cache directory, so each recording
        // replaces the previous one.
        val videoPath = externalCacheDir.path + "/" + "myVideo" + ".mp4"
        FileOperatorUtils.videoRecord(this, REQUEST_CODE_RECORD_VIDEO, videoPath, 10)
    }

    private fun takePhoto() {
        FileOperatorUtils.toTakePhoto(this, externalCacheDir.path, "photo.jpg", REQUEST_CODE_TAKEPHOTO)
    }

    private fun photoSelector() {
        FileOperatorUtils.toAlbumSelectImage(this, FILE_CHOOSER_RESULT_CODE)
    }

    private fun videoSelector() {
        FileOperatorUtils.toAlbumSelectVideo(this, FILE_CHOOSER_RESULT_CODE)
    }

    /**
     * Order matters only in that both callbacks are answered before being cleared; either may be
     * null and is then skipped.
     */
    private fun cancelCallback() {
        uploadMessageAboveL?.onReceiveValue(null)
        uploadMessage?.onReceiveValue(null)
        uploadMessage = null
        uploadMessageAboveL = null
    }

    fun setStatusColorForLogin() {
        val statusBar = findViewById<LinearLayout>(R.id.statusbar)
        statusBar.setBackgroundColor(resources.getColor(R.color.statusColorOther))
    }

    fun setStatusColorForOther() {
        val statusBar = findViewById<LinearLayout>(R.id.statusbar)
        statusBar.setBackgroundColor(resources.getColor(R.color.statusColorOther))
    }

    fun showTitle() {
        val title = findViewById<View>(R.id.mTitle)
        title.visibility = View.VISIBLE
    }

    private fun hideTitle() {
        val title = findViewById<View>(R.id.mTitle)
        title.visibility = View.GONE
    }
    override fun setMyTitle(url: String?, title: String?) {
        // Has an effect only for flavours with a login page; for other flavours the title bar is
        // left as it is.
        val appUrl = resources.getString(R.string.baseUrl)
        if (FlavoursConfig.haveLoginPage()) {
            val baseUrl = appUrl.replace("http://", "")
            val index = baseUrl.indexOf("/")
            val baseHost = baseUrl.substring(0, index)
            // The native title is only shown for pages that don't ask for the web page's own top bar
            if (url != null && (!url.contains("display_top=true") || url.contains("display_top=false"))) {
                // Titles that start with the host hide the native bar; any other non-null title is
                // shown in tv_title.
                if (title != null && !title.startsWith(baseHost)) {
                    showTitle()
                    findViewById<TextView>(R.id.tv_title).text = title
                } else
                    hideTitle()
            } else
                hideTitle()
        }
    }

    companion object {

        /**
         * Launches a new MainActivity with a plain explicit intent from the given activity.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
