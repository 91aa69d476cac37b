/*
 * Splash screen that, after a one-second delay, sends the user to the main page, a fingerprint
 * check, the pattern-lock screen or the login screen. onCreate schedules the decision, and
 * verifyMode picks the route from stored Boolean preferences. An unlock mode counts only when
 * CookieUtils also reports cookies. The fingerprint path hands a listener to the presenter and
 * then builds the caption dialog, whose tv_again label the listener's mismatch callback writes to.
 * Every route finishes this activity, except a fingerprint success while offline or a mismatch,
 * which keep it open.
 */
package com.solmerel.bicdroidschool.mvp.view

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView

import com.solmerel.bicdroidschool.R
import com.solmerel.bicdroidschool.mvp.interfaces.IFingerPrintPresenter
import com.solmerel.bicdroidschool.mvp.presenter.FingerPrintPresenterImpl
import com.solmerel.bicdroidschool.utils.CookieUtils
import com.solmerel.bicdroidschool.utils.DialogUtils
import com.solmerel.bicdroidschool.utils.FlavoursConfig
import com.solmerel.bicdroidschool.utils.InternetUtil
import com.solmerel.bicdroidschool.utils.SP_FINGEPRINT_STATUS
import com.solmerel.bicdroidschool.utils.SP_IS_REMEMBER_PWD
import com.solmerel.bicdroidschool.utils.SP_PATTERN_UNLOCK
import com.solmerel.bicdroidschool.utils.SpUtil
import com.solmerel.bicdroidschool.utils.showToast
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint

/**
 * 启动页
 * 进行指纹解锁
 */
class SplashActivity : BaseActivity(){
    /**
     * Only assigned on API 21 and above, so startFingerIdentify relies on onCreate having taken
     * that branch.
     */
    lateinit var fingerPresenter: IFingerPrintPresenter
    lateinit var spUtil: SpUtil

    /**
     * Assigned in createCaptionDialog, so verifyAgain needs that call to have run first.
     */
    lateinit var tv_again:TextView
    lateinit var captionDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the launch only brings an existing task to the front, this instance closes without
        // inflating the layout or scheduling any routing.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {//被带到前台时直接关闭
            finish()
            return
        }
        setContentView(R.layout.activity_splash)
        setStatusTranslucent(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fingerPresenter = FingerPrintPresenterImpl(context)
        }
        spUtil = SpUtil(context)
        //启动页
        val handler = Handler()
        // Routing runs once, 1000 ms later, on the looper of the thread that created the Handler,
        // which is the main thread in onCreate.
        handler.postDelayed(object :Runnable{
            override fun run() {
                if (!FlavoursConfig.haveLoginPage()) {//如果没有登录页面，直接进入主页面
                    toMainPage()
                } else {
                    verifyMode()
                }
            }
        },1000)
    }

    private fun verifyMode(){
        // Checks run in priority order: fingerprint, then pattern, then remembered password. Each
        // also needs cookies, so with no cookies every flag is ignored and the user always lands
        // on the login screen.
        if (spUtil.get(SP_FINGEPRINT_STATUS,false) && CookieUtils.haveCookies(context)) {
            startFingerIdentify()
        } else if (spUtil.get(SP_PATTERN_UNLOCK,false) && CookieUtils.haveCookies(context)) {
            startPatterIdentify()
        } else if (spUtil.get(SP_IS_REMEMBER_PWD,false) && CookieUtils.haveCookies(context)){
            toMainPage()
        } else {
            toNormalLogin()
        }
    }

    fun toMainPage() {
        MainActivity.start(this)
        finish()
    }

    private fun startPatterIdentify(){
        val intent = Intent(this@SplashActivity,PatternLockActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun startFingerIdentify(){
        fingerPresenter.startFingerIdentify(object :BaseFingerprint.FingerprintIdentifyListener{
            override fun onSucceed() {
                val internetUtil = InternetUtil(this@SplashActivity)
                // A network state of 0 shows a toast and leaves the user on this screen, without
                // calling closeFingerIdentify or finishing.
                if (internetUtil.getNetworkState() == 0){
                    showToast(this@SplashActivity,"当前没有网络")
                } else {
                    MainActivity.start(this@SplashActivity)
                    fingerPresenter.closeFingerIdentify()
                    finish()
                }
            }

            override fun onFailed(isDeviceLocked: Boolean) {
                showToast(this@SplashActivity,"验证失败")
                toNormalLogin()
            }

            override fun onNotMatch(availableTimes: Int) {
                // Shows the remaining attempt count in tv_again; for example, availableTimes 2
                // gives "您还有2 次机会".
                verifyAgain("您还有${availableTimes} 次机会")
            }

            override fun onStartFailedByDeviceLocked() {
            }
        })
        // The dialog is built after identification starts, and building it assigns tv_again, which
        // onNotMatch writes to.
        createCaptionDialog()
    }

    private fun toNormalLogin(){
        LoginActivity.start(this)
        finish()
    }

    fun verifyAgain(msg:String){
        tv_again.visibility = View.VISIBLE
        tv_again.text = msg
    }

    fun createCaptionDialog(){
        val view = View.inflate(this,R.layout.try_again,null)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        tv_again = view.findViewById<TextView>(R.id.tv_1)
        tv_again.visibility = View.INVISIBLE
        val tv_confirm = view.findViewById<TextView>(R.id.tv_confirm)
        tv_confirm.visibility = View.GONE
        // The dialog is made non-cancelable, so back presses and outside touches cannot dismiss it
        // and only the cancel button leaves it.
        captionDialog = DialogUtils.createSelfDialog(this,null,-1,view,null,null)
        captionDialog.setCancelable(false)
        tv_cancel.setOnClickListener(object :View.OnClickListener{
            override fun onClick(it: View?) {
                captionDialog.dismiss()
                fingerPresenter.closeFingerIdentify()
                // toNormalLogin already calls finish, so the finish that follows repeats it.
                toNormalLogin()
                finish()
            }
        })
        tv_confirm.setOnClickListener(object :View.OnClickListener{
            override fun onClick(it: View?) {
                captionDialog.dismiss()
            }
        })
    }

}
