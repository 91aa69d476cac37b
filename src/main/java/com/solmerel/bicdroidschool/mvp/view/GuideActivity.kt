/*
 * Shows a two-image BGABanner guide. The banner's enter button or skip text opens MainActivity and
 * finishes this activity, so Back does not return to the guide.
 */
package com.solmerel.bicdroidschool.mvp.view

import android.content.Intent
import android.os.Bundle

import cn.bingoogolapple.bgabanner.BGABanner

import com.solmerel.bicdroidschool.R

class GuideActivity : BaseActivity() {

    private val TAG = GuideActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initView must run first, because setListener and processLogic look up the banner in the
        // layout it sets.
        initView()
        setListener()
        processLogic()
    }

    private fun initView() {
        setContentView(R.layout.activity_guide)
    }

    private fun setListener() {
        val background = findViewById<BGABanner>(R.id.banner_guide_background)
        background.setEnterSkipViewIdAndDelegate(R.id.btn_guide_enter, R.id.tv_guide_skip, {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        })
    }

    private fun processLogic() {
        // 设置数据源
        val background = findViewById<BGABanner>(R.id.banner_guide_background)
        background.setData(R.drawable.ic_guide_1, R.drawable.ic_guide_2)
    }
}
