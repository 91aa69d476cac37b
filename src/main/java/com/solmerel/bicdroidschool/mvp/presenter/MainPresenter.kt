/*
 * Runs the main WebView screen. It serves as the WebView's chrome client for JS alerts, file
 * choosers and titles, and registers the JS-bridge handlers the page calls to clear the cache, get
 * the location, scan QR codes, set a pattern, read headers, log out and read the version. Baidu
 * location fixes are stored in locationBean on the main thread and sent to the page as JSON when
 * it asks. callbackFunction is shared: the toLocation, qrScan and setPattern handlers store the
 * page's callback there, and qrCallback and patternUnlockCallback answer through it when the
 * activity forwards results. Two top-level helpers show error pages for failed loads and choose
 * status bar colors by URL.
 */
package com.solmerel.bicdroidschool.mvp.presenter

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.solmerel.bicdroidschool.jsinterface.AndroidInterface
import com.solmerel.bicdroidschool.mvp.interfaces.IMainPresenter
import com.solmerel.bicdroidschool.mvp.interfaces.IMainView
import com.solmerel.bicdroidschool.mvp.model.LocationBean
import com.solmerel.bicdroidschool.mvp.view.LoginActivity
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.mvp.view.PatternLockActivity
import com.solmerel.bicdroidschool.server.RetrofitHelper
import com.solmerel.bicdroidschool.update.UpdateVersionManager
import com.solmerel.bicdroidschool.utils.AppInfoUtils
import com.solmerel.bicdroidschool.utils.BaiDuUtils
import com.solmerel.bicdroidschool.utils.CacheUtils
import com.solmerel.bicdroidschool.utils.DialogUtils
import com.solmerel.bicdroidschool.utils.ERROR_PAGE_CONNECTERROR
import com.solmerel.bicdroidschool.utils.ERROR_PAGE_TIMEOUT
import com.solmerel.bicdroidschool.utils.JsonUtil
import com.solmerel.bicdroidschool.utils.PATTERN_SET_INTEN_CALLBACK_KEY
import com.solmerel.bicdroidschool.utils.REQUESTCODE_PATTER_SET
import com.solmerel.bicdroidschool.utils.SP_JPUSH_REGISTRATION_ID
import com.solmerel.bicdroidschool.utils.SpUtil
import com.solmerel.bicdroidschool.utils.VERSION_DOWNLOAD_URL
import com.solmerel.bicdroidschool.utils.ZXingUtil
import com.solmerel.bicdroidschool.utils.showToast
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainPresenter(val mView: IMainView)
    : WebChromeClient(), IMainPresenter {

    /**
     * Set only by initBaiduLoaction, so stopBaiduLocation must come after it, or reading this
     * lateinit property throws.
     */
    lateinit var locationClient: LocationClient
    /**
     * Stays null until the first fix arrives, and toLocation answers with an empty string until
     * then.
     */
    var locationBean: LocationBean? = null
    /**
     * Each toLocation, qrScan or setPattern call overwrites this, so only the latest request gets
     * a later scan or pattern result. qrCallback and patternUnlockCallback need one of those
     * handlers to have run first.
     */
    lateinit var callbackFunction: CallBackFunction

    override fun updateVersion() {
        // OK starts the version download and cancel only dismisses, so nothing is fetched unless
        // the user agrees.
        DialogUtils.DiaBuider(mView.activity)
                .setMsg("有新版本，马上更新?")
                .setOkListener { dialogInterface, i ->
                    downloadNewVersion()
                    dialogInterface.dismiss()
                }
                .setCancelListener { dialogInterface, i ->
                    dialogInterface.dismiss()
                }
                .build()
    }

    private fun downloadNewVersion() {
        // The request runs on the io scheduler and its result is handled on the main thread, so
        // the toasts and UpdateVersionManager can use the UI. On failure a toast is shown and the
        // stack trace is printed.
        RetrofitHelper.getSingleton(mView.context).getServerVersion("a")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showToast(mView.context, it.versionCode)
                    UpdateVersionManager(mView.activity)
                            .updateVersion(it.versionCode, VERSION_DOWNLOAD_URL)
                }, {
                    showToast(mView.context, "服务器忙，请稍后重试")
                    it.printStackTrace()
                })
    }

    override fun initBaiduLoaction() {
        locationClient = BaiDuUtils.initLocation(mView.context)
        locationClient.registerLocationListener(object : BDLocationListener {
            override fun onReceiveLocation(bdLocation: BDLocation) {
                // Posting to the main looper makes every write to locationBean happen on the main
                // thread, wherever the listener is called.
                android.os.Handler(Looper.getMainLooper()).post {
                    // Each fix replaces the whole bean, so readers always see one complete fix.
                    locationBean = LocationBean(
                            bdLocation.coorType,
                            bdLocation.latitude,
                            bdLocation.longitude,
                            bdLocation.time,
                            bdLocation.addrStr,
                            bdLocation.locationDescribe,
                            bdLocation.buildingName,
                            bdLocation.floor
                    )
                }
            }
        })
        // Started only after the listener is registered, so no early fix is missed.
        locationClient.start()
    }

    override fun stopBaiduLocation() {
        locationClient.stop()
    }

    /**
     * With no fix the result is an empty string, not "null", so the page can test for emptiness.
     */
    fun getLocationJson(locationBean: LocationBean?): String {
        return if (locationBean != null) {
            JsonUtil.toJson(locationBean)
        } else {
            ""
        }
    }

    override fun registerJsBridgeMethods(mBridgeWebView: BridgeWebView) {
        mBridgeWebView.registerHandler("clearCache", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // The cache and preferences are cleared off the main thread, and the answer is
                // posted back to the main looper.
                Thread(Runnable {
                    CacheUtils.clearAllCache(mView.context)
                    SpUtil(mView.context).clearSp()
                    android.os.Handler(Looper.getMainLooper()).post {
                        function.onCallBack("清除成功")
                    }
                }).start()
            }
        })

        mBridgeWebView.registerHandler("toLocation", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // This request is answered at once but still stored, so it receives later scan or
                // pattern results until another handler replaces it.
                callbackFunction = function
                val locationJson = getLocationJson(locationBean)
                callbackFunction.onCallBack(locationJson)
            }
        })
        mBridgeWebView.registerHandler("qrScan", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                callbackFunction = function
                // The page gets no answer here; the scan text comes back later through qrCallback.
                ZXingUtil.startScan(mView.activity)
            }
        })
        mBridgeWebView.registerHandler("setPattern", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                callbackFunction = function
                // The answer arrives later through patternUnlockCallback when the activity
                // forwards the result.
                PatternLockActivity.openPatternPage(mView.activity, true)
            }
        })
        mBridgeWebView.registerHandler("setHeaders", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                val map = HashMap<String, String>()

                // If no registration id is stored, the default is used, giving
                // {"mobilescapp":"","deviceType":"android"}.
                map["mobilescapp"] = SpUtil(mView.context).get(SP_JPUSH_REGISTRATION_ID, "")
                map["deviceType"] = "android"
                val json = JsonUtil.mapToJson(map)
                function.onCallBack(json)
            }
        })

        mBridgeWebView.registerHandler("logout", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // Clears the stored cookie, opens the login screen, answers the page, then closes
                // this page.
                SpUtil(mView.context).set("sp_cookie", "")
                LoginActivity.start(mView.activity)
                function.onCallBack("")
                mView.finishPage()
            }
        })

        mBridgeWebView.registerHandler("getVersionCode", object : BridgeHandler {
            override fun handler(data: String?, function: CallBackFunction) {
                // String concatenation turns the version name into text, whatever its type.
                function.onCallBack("" + AppInfoUtils.getAppVersionName())
            }
        })
    }

    override fun patternUnlockCallback(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored. Null data sends no answer, so the page's callback stays
        // pending.
        if (requestCode == REQUESTCODE_PATTER_SET) {
            if (data != null) {
                val booleanExtra = data.getBooleanExtra(PATTERN_SET_INTEN_CALLBACK_KEY, false)
                // A missing extra counts as false and is reported as {"status":"err"}.
                callbackFunction.onCallBack(if (booleanExtra) "{\"status\":\"ok\"}" else "{\"status\":\"err\"}")
            }
        }
    }

    override fun qrCallback(result: String) {
        // The raw scan text goes to whichever callback was stored last.
        callbackFunction.onCallBack(result)
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // Returning true tells the WebView the alert is handled, so the page's script stays
        // blocked until OK calls result.confirm.
        DialogUtils.DiaBuider(mView.activity)
                .setMsg(message)
                .setOkListener { dialogInterface, i ->
                    result?.confirm()
                    dialogInterface.dismiss()
                }
                .build()
        return true
    }

    /**
     * Overrides WebChromeClient's hidden file chooser hook that older WebViews call, and it
     * routes the single-Uri callback to the view.
     */
    override fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
        // Stored so the view can hand the chosen file back to the page.
        mView.uploadMessage = valueCallback
        mView.openFileSelectType(acceptType)
    }

    @TargetApi(21)
    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // The API 21+ callback takes an array of Uris and is kept apart from the single-Uri one.
        mView.uploadMessageAboveL = filePathCallback
        val acceptTypes = fileChooserParams.acceptTypes
        // Only the first accept type picks the chooser. Returning true means the stored callback
        // must be answered later.
        mView.openFileSelectType(acceptTypes[0])
        return true
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // The URL and title are read from the view, not from the title argument.
        mView.setMyTitle(view?.url, view?.title)
    }
}

fun showErrorPage(view: WebView, errorCode: Int) {
    // Loading the blank page first puts it in history before the error page. This lets the two
    // goBack calls below step back past both pages.
    view.loadUrl("about:blank")
    // Host lookup and connect failures get the connection-error page, and any other code gets the
    // timeout page.
    when (errorCode) {
        ERROR_HOST_LOOKUP -> view.loadUrl(ERROR_PAGE_CONNECTERROR)
        ERROR_CONNECT -> view.loadUrl(ERROR_PAGE_CONNECTERROR)
        else -> view.loadUrl(ERROR_PAGE_TIMEOUT)
    }
    // Leave the error page and the blank page when the error page calls back
    AndroidInterface.callback = {
        android.os.Handler(Looper.getMainLooper()).post {
            // Posted to the main looper so the WebView is called on the main thread.
            view.goBack()
            view.goBack()
        }
    }
}

fun setStatusColor(url: String, context: Context) {
    // Any other context is ignored. A case-sensitive match, such as ".../login.html", gets login
    // colors, and every other URL gets the other colors.
    if (context is MainActivity) {
        if (url.contains("login")) {
            context.setStatusColorForLogin()
        } else {
            context.setStatusColorForOther()
        }
    }
}
