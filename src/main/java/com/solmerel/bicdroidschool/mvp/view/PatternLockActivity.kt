/*
 * Drives a gesture-lock screen as a small state machine over PatternStatus. It checks a drawn
 * pattern against the one saved per user name in shared preferences, or walks the user through
 * setting or changing that pattern. onCreate reads the launch flag, and initStatus picks the
 * starting state from that flag and from whether a pattern is stored. After that, the listener's
 * onComplete moves between states each time a drawing finishes. The input view pattern_lock_view
 * is paired with up_pattern, which mirrors the first drawing or a wrong one, while tv shows the
 * step hint and tv_err the outcome.
 */
package com.solmerel.bicdroidschool.mvp.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.solmerel.bicdroidschool.R
import com.solmerel.bicdroidschool.utils.CookieUtils
import com.solmerel.bicdroidschool.utils.JsonUtil
import com.solmerel.bicdroidschool.utils.PATTERN_SET_INTEN_CALLBACK_KEY
import com.solmerel.bicdroidschool.utils.REQUESTCODE_PATTER_SET
import com.solmerel.bicdroidschool.utils.SP_USER_NAME_KEY
import com.solmerel.bicdroidschool.utils.SP_USER_PATTERN
import com.solmerel.bicdroidschool.utils.SpUtil
import kotlinx.android.synthetic.main.activity_pattern_lock.*

/**
 * 手势密码页面:验证手势图案、首次设置手势图案以及更改手势图案
 **/
class PatternLockActivity : BaseActivity() {


    // VERIFY checks the stored pattern, CHANGE checks the old pattern before a reset, FIRST_SET
    // takes a new pattern, and SET_CONFIRM takes the repeat drawing that must match it.
    enum class PatternStatus {
        CHANGE, SET_CONFIRM, VERIFY, FIRST_SET
    }

    companion object {
        val SET_PATTERN = "isSetPattern"
        /**
         * Starts the screen for a result under REQUESTCODE_PATTER_SET; passing true enters the set
         * or change flow, while the default false enters verification.
         */
        fun openPatternPage(act: Activity, isSetPattern: Boolean = false) {
            val intent = Intent(act, PatternLockActivity::class.java)
            intent.putExtra(SET_PATTERN, isSetPattern)
            act.startActivityForResult(intent, REQUESTCODE_PATTER_SET)
        }

    }



    // Holds the pattern drawn in FIRST_SET so SET_CONFIRM can compare against it; it is reset to
    // null when the two drawings differ.
    var firstPattern:String?=null

    // Pattern saved for the current user, read once in initStatus; it is null when none is stored,
    // and that null is what selects FIRST_SET in the set flow.
    var prePattern:String?=null
    lateinit var spUtil:SpUtil
    var patternStatus= PatternStatus.VERIFY


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pattern_lock)
        spUtil=SpUtil(applicationContext)
        val isSetPattern = intent.getBooleanExtra(SET_PATTERN, false)
        // initStatus must run before setListener, because setHintMsg reads patternStatus to choose
        // the hint.
        initStatus(isSetPattern)
        setListener(isSetPattern)
        toPwdVerifyLogin()
    }

    private fun toPwdVerifyLogin() {
        val isSetPattern = intent.getBooleanExtra(SET_PATTERN, false)
        // The link out to password login appears only in verification mode; tapping it clears
        // cookies, opens MainActivity and closes this screen.
        if (isSetPattern){
            toPwdVerify.visibility=View.GONE
        }else{
            toPwdVerify.visibility=View.VISIBLE
        }
        toPwdVerify.setOnClickListener {
            CookieUtils.clearCookies(context)
            MainActivity.start(this)
            finish()
        }

    }

    private fun initStatus(changePwd : Boolean) {
        prePattern=getUserPattern()//第一次取是空
        patternStatus = if(changePwd) {
            if(prePattern == null){
                PatternStatus.FIRST_SET
            }else{
                PatternStatus.CHANGE
            }
        }else{
            PatternStatus.VERIFY
        }
    }



    private fun getUserPattern() : String? {
        // Patterns are kept as one JSON map from user name to pattern string under
        // SP_USER_PATTERN, looked up by the saved user name or "user" when none is saved; a null
        // map or a missing entry yields null.
        val patterns = JsonUtil.jsonToMap(spUtil.get(SP_USER_PATTERN,""))
        return patterns?.get(spUtil.get(SP_USER_NAME_KEY,"user"))
    }

    /**
     * 手势设置流程管理
     * 0 进来先判断初始化状态
     * 0.1 如果是设置手势进来,根据SP中保存的手势图案分流
     *      如果图案为空,走首次设置流程
     *      如果图案不为空,走更改流程
     * 0.2 不是设置手势进来,直接进入验证流程
     *
     * 1 更改流程
     * 1.1 原手势图案正确 --》进入首次设置流程
     * 1.2 原手势图案错误 --》提示错误,可重新绘制
     *
     * 2 首次设置流程
     * 2.1 绘制完成 -->进入再次绘制确认流程
     *
     * 3 再次绘制确认流程
     * 3.1 两次图案不一致 -->提示错误,回到首次设置流程
     * 3.2 两次图案一致 -->写入sp,返回结果并关闭页面
     *
     * 4 验证流程
     * 4.1 图案错误 -->提示错误,可重新绘制
     * 4.2 图案正确 -->跳入主页面
     */
    private fun setListener(changePwd : Boolean) {
        setHintMsg(changePwd)//设置提示
        pattern_lock_view.addPatternLockListener(object : PatternLockViewListener {
            override fun onComplete(pattern: MutableList<PatternLockView.Dot>?) {

                // Both the stored and the drawn patterns are strings from patternToString, so
                // plain string equality decides every comparison below.
                val checkPattern = PatternLockUtils.patternToString(pattern_lock_view, pattern)
                when(patternStatus){
                PatternStatus.VERIFY->{ //VERIFY是登录状态下的
                    if(prePattern == checkPattern){
                        MainActivity.start(this@PatternLockActivity)
                        finish()
                    }else{
                        //登录输入密码错误时
                        verifyFailed(pattern)
                        changeStatus("密码错了",PatternStatus.VERIFY)
                        setHintMsg(false)

                    }

                }
                    //首次密码设置流程
                    PatternStatus.FIRST_SET->{
                        setPatern(checkPattern,pattern)
                        // The state advances right after the first drawing is stored, so the next
                        // onComplete is treated as the confirmation.
                        patternStatus = PatternStatus.SET_CONFIRM
                        setHintMsg(true)
                    }

                    //SET_CONFIRM 再次绘制确认流程
                    PatternStatus.SET_CONFIRM -> {
                        // Example: drawing pattern A and then A again saves A and returns; drawing
                        // A and then B shows the error, drops firstPattern and goes back to
                        // FIRST_SET.
                        if (firstPattern==checkPattern){
                            val secondPatternStr = PatternLockUtils.patternToString(pattern_lock_view, pattern)
                            savePatternToSp(secondPatternStr)
                            //正常设置密码
                            val intent = Intent().putExtra(PATTERN_SET_INTEN_CALLBACK_KEY, true)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }else{
                            //两次图案不一致
                            verifyFailed(pattern)
                            changeStatus("两次图案不一致",PatternStatus.FIRST_SET)
                            firstPattern = null //清空首次密码,进入首次密码设置流程
                            setHintMsg(true)
                        }
                    }


                    //密码更改流程
                    PatternStatus.CHANGE->{
                        //需要输入原密码验证
                            if (prePattern == checkPattern){
                                //密码输入验证正确,自动进入首次密码设置流程
                                changeStatus("验证成功",PatternStatus.FIRST_SET)
                                // The state is already FIRST_SET; after the one-second delay the
                                // accepted old pattern and the success message are cleared so the
                                // new pattern can be drawn.
                                postDelay({
                                    pattern_lock_view.clearPattern()
                                    tv_err.setText("")
                                })

                            }else{
                                verifyFailed(pattern)
                                changeStatus("密码错了",PatternStatus.CHANGE)
                            }

                        // Runs in both branches so the hint follows the state: FIRST_SET after
                        // success, CHANGE again after failure.
                        setHintMsg(true)

                    }
                }




            }

            override fun onCleared() {

            }

            override fun onStarted() {

                // During SET_CONFIRM, up_pattern keeps showing the first drawing as a reference;
                // in every other state a new drawing wipes the mirrored pattern and the error
                // text.
                if (patternStatus!=PatternStatus.SET_CONFIRM) {
                    up_pattern.clearPattern()
                    tv_err.setText("")
                }
            }

            override fun onProgress(progressPattern: MutableList<PatternLockView.Dot>?) {

            }
        })


    }

    private fun postDelay(mFunc: () -> Unit , time : Long = 1000) {
        // Handler() binds to the calling thread's looper, which is the main thread here, so the
        // callback may touch views; the default delay is 1000 ms.
        Handler().postDelayed( {
            mFunc()
        } , time )
    }

     fun changeStatus(text:String, status: PatternStatus) {

        // Sets the outcome message and the next state together; callers follow with setHintMsg to
        // refresh the hint.
        tv_err.setText(text)
        patternStatus = status
    }

    /**
     * 根据状态设置提示
     */
     fun setHintMsg(changePwd : Boolean) {
        // The hint text depends only on patternStatus, and in VERIFY the hint is hidden.
        when(patternStatus){
            PatternStatus.VERIFY->{
                tv.visibility = View.GONE
            }
            PatternStatus.FIRST_SET->{
                tv.visibility = View.VISIBLE
                tv.setText("请绘制解锁图案")

            }
            PatternStatus.SET_CONFIRM->{
                tv.visibility = View.VISIBLE

                tv.setText("请再次绘制解锁图案")
            }
            PatternStatus.CHANGE->{
                tv.visibility = View.VISIBLE
                tv.setText("请输入原手势密码")
            }
        }
    }


    fun setPatern(checkPattern: String, pattern: MutableList<PatternLockView.Dot>?) {
        firstPattern = checkPattern
        // Mirrors the first drawing on up_pattern and clears the input view for the confirmation
        // drawing.
        up_pattern.setPattern(PatternLockView.PatternViewMode.CORRECT, pattern)//首次图案显示在上面的patternlock
        pattern_lock_view.clearPattern()
    }

    fun verifyFailed(pattern: MutableList<PatternLockView.Dot>?) {

        //验证失败,显示错误图案,1秒后清除

        pattern_lock_view.setViewMode(PatternLockView.PatternViewMode.WRONG)
        // The wrong pattern stays on up_pattern until onStarted clears it at the next drawing,
        // while the input view clears itself after one second.
        up_pattern.setPattern(PatternLockView.PatternViewMode.WRONG, pattern)
        postDelay({
            pattern_lock_view.clearPattern()
        })
    }


     fun savePatternToSp(secondPatternStr: String) {
        //写到sp中，其他用户的图案保留
        val patterns = HashMap(JsonUtil.jsonToMap(spUtil.get(SP_USER_PATTERN, "")) ?: emptyMap())
        patterns[spUtil.get(SP_USER_NAME_KEY,"user")] = secondPatternStr
        spUtil.set(SP_USER_PATTERN,JsonUtil.mapToJson(patterns))
    }
}
