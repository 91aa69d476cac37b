/*
 * Settings screen with two mutually exclusive switches, fingerprint unlock and pattern unlock. The
 * selected state of each ImageView mirrors a Boolean preference. onCreate reads the stored flags
 * into the views, creates the fingerprint presenter and then attaches click listeners. The
 * listeners treat each view's selected state as the current value and write every change back
 * through SpUtil. Turning fingerprint on or off needs the presenter to report NORMAL, and turning
 * pattern on needs a stored pattern for the current user, which patternIsSetted checks.
 */
package com.solmerel.bicdroidschool.mvp.view

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.solmerel.bicdroidschool.R
import com.solmerel.bicdroidschool.mvp.interfaces.IFingerPrintPresenter
import com.solmerel.bicdroidschool.mvp.presenter.DISABLED_HARDWARE
import com.solmerel.bicdroidschool.mvp.presenter.DISABLED_OTHER
import com.solmerel.bicdroidschool.mvp.presenter.DISABLED_UNREGISTERED
import com.solmerel.bicdroidschool.mvp.presenter.FingerPrintPresenterImpl
import com.solmerel.bicdroidschool.mvp.presenter.NORMAL
import com.solmerel.bicdroidschool.utils.JsonUtil
import com.solmerel.bicdroidschool.utils.SP_FINGEPRINT_STATUS
import com.solmerel.bicdroidschool.utils.SP_PATTERN_UNLOCK
import com.solmerel.bicdroidschool.utils.SP_USER_NAME_KEY
import com.solmerel.bicdroidschool.utils.SP_USER_PATTERN
import com.solmerel.bicdroidschool.utils.SpUtil
import com.solmerel.bicdroidschool.utils.showToast

class UserConfigActivity :BaseActivity() {
    lateinit var mPresenter:IFingerPrintPresenter

    private lateinit var spUtil: SpUtil
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_config)
        initStatusBar()
        spUtil = SpUtil(context)
        initFingerAndPatternSwitch()
        // The presenter is created before the listeners are attached, and they call it only on
        // click.
        mPresenter = FingerPrintPresenterImpl(context)
        onClick()
    }

    private fun initFingerAndPatternSwitch(){
        // From here on, the views' selected state is what the listeners read for each flag; they
        // do not re-read the preferences.
        findViewById<ImageView>(R.id.finger_unlock).isSelected = spUtil.get(SP_FINGEPRINT_STATUS, false)
        findViewById<ImageView>(R.id.pattern_unlock).isSelected = spUtil.get(SP_PATTERN_UNLOCK, false)
    }

    private fun initStatusBar(){
        setStatusTranslucent(false)
        val root = findViewById<LinearLayout>(R.id.status_bar_root)
        setStatusBarHeight(root)
    }

    private fun onClick(){
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.finger_unlock).setOnClickListener {
            // Each switch refuses to act while the other is on, so these listeners never leave
            // both selected at once.
            if (findViewById<ImageView>(R.id.pattern_unlock).isSelected) {
                showToast(this@UserConfigActivity, "请先关闭图案解锁")
                return@setOnClickListener
            }
            val state = mPresenter.isFingerPrintEnable()
            // Turning the switch on requires NORMAL, while turning it off always proceeds. Any
            // other state leaves it off, showing a toast only for the three listed states.
            if (state == NORMAL || findViewById<ImageView>(R.id.finger_unlock).isSelected) {
                findViewById<ImageView>(R.id.finger_unlock).isSelected = !findViewById<ImageView>(R.id.finger_unlock).isSelected
                spUtil.set(SP_FINGEPRINT_STATUS, findViewById<ImageView>(R.id.finger_unlock).isSelected)
            } else if (state == DISABLED_HARDWARE) {
                showToast(this@UserConfigActivity, "您的当前硬件不支持指纹")
            } else if (state == DISABLED_UNREGISTERED) {
                showToast(this@UserConfigActivity, "您还未配置指纹")
            } else if (state == DISABLED_OTHER) {
                showToast(this@UserConfigActivity, "未知错误")
            }
        }
        findViewById<ImageView>(R.id.pattern_unlock).setOnClickListener {
            if (findViewById<ImageView>(R.id.finger_unlock).isSelected){
                showToast(this@UserConfigActivity,"请先关闭指纹解锁")
            } else {
                // Only turning the switch on needs a saved pattern, and turning it off always
                // proceeds.
                if (!findViewById<ImageView>(R.id.pattern_unlock).isSelected && !patternIsSetted()){
                    showToast(this@UserConfigActivity,"尚未设置图案密码")
                    return@setOnClickListener
                }
                findViewById<ImageView>(R.id.pattern_unlock).isSelected = !findViewById<ImageView>(R.id.pattern_unlock).isSelected
                spUtil.set(SP_PATTERN_UNLOCK,findViewById<ImageView>(R.id.pattern_unlock).isSelected)
            }
        }
        findViewById<RelativeLayout>(R.id.modifypwd).setOnClickListener {
            PatternLockActivity.openPatternPage(this,true)
        }
    }

    private fun patternIsSetted():Boolean{
        // The String defaults make both lookups below read string preferences.
        val json = spUtil.get(SP_USER_PATTERN, "")
        // If jsonToMap returns null, the elvis branch returns false.
        val map: Map<String,String>? = JsonUtil.jsonToMap(json)
        map?.let {
            // Looks up the entry keyed by the stored user name, which defaults to "user". For
            // example, JSON {"u1":"x"} with user name u1 gives true, while an unset name checks
            // the key "user" instead.
            if (map[spUtil.get(SP_USER_NAME_KEY, "user")] != null){
                return true //表示设置了图案密码
            } else {
                return false
            }
        }?:return false
    }
}
