/*
 * Robolectric tests of UserConfigActivity's fingerprint and pattern unlock switches, which refuse
 * to turn on while the other one is on. Preferences are seeded through SpUtil, and each click is
 * judged by the view's selected state, the stored flag and the latest toast. Fingerprint is
 * refused without hardware, then without enrolled prints, and accepted once the shadowed
 * FingerprintManager reports both; switching it off needs neither.
 */
package com.solmerel.bicdroidschool

import android.hardware.fingerprint.FingerprintManager
import android.view.View
import com.solmerel.bicdroidschool.mvp.view.PatternLockActivity
import com.solmerel.bicdroidschool.mvp.view.UserConfigActivity
import com.solmerel.bicdroidschool.utils.REQUESTCODE_PATTER_SET
import com.solmerel.bicdroidschool.utils.SP_FINGEPRINT_STATUS
import com.solmerel.bicdroidschool.utils.SP_PATTERN_UNLOCK
import com.solmerel.bicdroidschool.utils.SP_USER_PATTERN
import com.solmerel.bicdroidschool.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserConfigTest {
    /**
     * Getters: each access builds a fresh SpUtil over the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = SpUtil(app)
    private lateinit var act: UserConfigActivity

    @Before fun setUp() = TestSupport.resetSingletons()

    private fun open() { act = Robolectric.buildActivity(UserConfigActivity::class.java).setup().get() }
    private fun view(id: Int) = act.findViewById<View>(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun fingerprintSwitchNeedsSensorAndBlocksPattern() {
        val fm = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sp[SP_FINGEPRINT_STATUS] = true
        // A stored pattern is seeded too, so the pattern switch's refusal below comes from
        // fingerprint being on, not from a missing pattern.
        sp[SP_USER_PATTERN] = """{"user":"012"}"""
        open()
        val finger = view(R.id.finger_unlock)
        assertTrue(finger.isSelected)
        view(R.id.pattern_unlock).performClick()
        assertEquals("请先关闭指纹解锁", toast())
        assertFalse(view(R.id.pattern_unlock).isSelected)
        // no fingerprint sensor left: switching off still works
        finger.performClick()
        assertFalse(finger.isSelected)
        // The default given is true, so false proves the switch wrote false rather than leaving
        // the key unset; later checks pick the opposite default for the same reason.
        assertFalse(sp[SP_FINGEPRINT_STATUS, true])
        finger.performClick()
        assertEquals("您的当前硬件不支持指纹", toast())
        fm.setIsHardwareDetected(true)
        finger.performClick()
        assertEquals("您还未配置指纹", toast())
        assertFalse(finger.isSelected)
        fm.setHasEnrolledFingerprints(true)
        finger.performClick()
        assertTrue(finger.isSelected)
        assertTrue(sp[SP_FINGEPRINT_STATUS, false])
    }

    @Test
    fun patternSwitchNeedsStoredPatternAndModifyOpensSetFlow() {
        open()
        val pattern = view(R.id.pattern_unlock)
        pattern.performClick()
        assertEquals("尚未设置图案密码", toast())
        assertFalse(pattern.isSelected)
        // Written with the activity open, and the next click succeeds, so the pattern is read at
        // click time.
        sp[SP_USER_PATTERN] = """{"user":"012"}"""
        pattern.performClick()
        assertTrue(pattern.isSelected)
        assertTrue(sp[SP_PATTERN_UNLOCK, false])
        view(R.id.finger_unlock).performClick()
        assertEquals("请先关闭图案解锁", toast())
        // With pattern unlock on, the fingerprint click is refused and writes no flag.
        assertFalse(sp[SP_FINGEPRINT_STATUS, false])
        pattern.performClick()
        assertFalse(sp[SP_PATTERN_UNLOCK, true])
        view(R.id.modifypwd).performClick()
        // Modify starts PatternLockActivity for a result in set-pattern mode, with the set-pattern
        // request code.
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(PatternLockActivity::class.java.name, started.intent.component!!.className)
        assertTrue(started.intent.getBooleanExtra(PatternLockActivity.SET_PATTERN, false))
        assertEquals(REQUESTCODE_PATTER_SET, started.requestCode)
    }
}
