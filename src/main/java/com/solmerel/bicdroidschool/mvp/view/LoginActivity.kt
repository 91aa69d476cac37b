/*
 * The login screen. It checks connectivity and that both fields are filled, then sends the
 * credentials through RetrofitHelper. The request runs on an IO thread, and the LoginStatusBean
 * reply is handled on the main thread so the consumers can touch views and show toasts. A progress
 * dialog covers the request. On success the activity hands over to MainActivity and removes itself
 * from the back stack.
 */
package com.solmerel.bicdroidschool.mvp.view

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import com.solmerel.bicdroidschool.R
import com.solmerel.bicdroidschool.mvp.model.LoginStatusBean
import com.solmerel.bicdroidschool.server.RetrofitHelper
import com.solmerel.bicdroidschool.utils.InternetUtil
import com.solmerel.bicdroidschool.utils.SP_IS_REMEMBER_PWD
import com.solmerel.bicdroidschool.utils.SpUtil
import com.solmerel.bicdroidschool.utils.showToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    // The running login request, disposed with the screen so that no answer reaches it after.
    private var loginDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setStatusBarForDiffVersion()
        edittextSet()
        login()
    }

    /**
     * 显示隐藏密码
     */
    private fun edittextSet() {
        iv_viewPwd.setOnClickListener {
            // Toggling the selection switches the password between plain and masked text, so the
            // icon's selected state always matches what is shown.
            iv_viewPwd.isSelected = !iv_viewPwd.isSelected
            if (iv_viewPwd.isSelected) {
                pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        //监听回车提交
        pwd.setOnKeyListener { v, keyCode, event -> if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) btn_login.performClick() ; keyCode == KeyEvent.KEYCODE_ENTER }
        pwd.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> btn_login.performClick()
            }
            false
        }
    }

    // Only attaches the click handler; the checks and the network request run each time btn_login
    // is tapped.
    private fun login() {
        btn_login.setOnClickListener {
            // A network state of 0 stops here with a toast and sends nothing.
            if (InternetUtil(applicationContext).getNetworkState() == 0) {
                showToast(this, "当前没有网络", Toast.LENGTH_LONG)
            } else {
                val username = username.text.toString()
                val password = pwd.text.toString()

                if (TextUtils.isEmpty(username)) {
                    showToast(this, "用户名不能为空")
                } else if (TextUtils.isEmpty(password)) {
                    showToast(this, "密码不能为空")
                } else {
                    // The dialog is shown before subscribing. The success and error consumers both
                    // hide it, so it is dismissed whether the call succeeds, fails or returns a
                    // null body.
                    showProgress()
                    loginDisposable = RetrofitHelper.getSingleton(applicationContext)
                            .login(username, password)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    Consumer<LoginStatusBean?> { json ->
                                        if (json != null) {
                                            // An e of 0 is the only success path: the
                                            // remember-password checkbox state is saved and
                                            // MainActivity opens. Any other value keeps the user
                                            // here and shows the server's message m.
                                            when (json.e) {
                                                0 -> {
                                                    SpUtil(context).set(SP_IS_REMEMBER_PWD, cb_remeberPwd.isChecked)
                                                    toMainPage()
                                                }
                                                else -> showToast(this, json.m)
                                            }
                                        }
                                        hideProgress()
                                    },
                                    Consumer<Throwable> { err ->
                                        hideProgress()
                                        showToast(this, "服务器忙，请稍后重试")
                                        err.printStackTrace()
                                    })
                }
            }
        }
    }

    override fun onDestroy() {
        loginDisposable?.dispose()
        hideProgress()
        super.onDestroy()
    }

    // finish() removes the login screen from the back stack, so Back from MainActivity does not
    // return to it.
    internal fun toMainPage() {
        MainActivity.start(this)
        finish()
    }

    companion object {
        /**
         * Lets any Activity open the login screen without building the intent itself.
         */
        fun start(activity: android.app.Activity) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
        }
    }
}
