/*
 * Robolectric tests of SplashActivity's routing one second after launch, and of its fingerprint
 * dialog. The route depends on the SpUtil flags SP_FINGEPRINT_STATUS, SP_PATTERN_UNLOCK and
 * SP_IS_REMEMBER_PWD, on the "sp_cookie" value and on the bicdroidschool.loginPage system
 * property, which tearDown clears. route() times the delay against the looper's uptime clock. The
 * fingerprint tests make ShadowFingerprintManager report hardware and enrolled prints, then drive
 * its failure and success callbacks.
 */
package com.solmerel.bicdroidschool

import android.app.Activity
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.solmerel.bicdroidschool.mvp.view.LoginActivity
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.mvp.view.PatternLockActivity
import com.solmerel.bicdroidschool.mvp.view.SplashActivity
import com.solmerel.bicdroidschool.utils.SP_FINGEPRINT_STATUS
import com.solmerel.bicdroidschool.utils.SP_IS_REMEMBER_PWD
import com.solmerel.bicdroidschool.utils.SP_PATTERN_UNLOCK
import com.solmerel.bicdroidschool.utils.SpUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {
    /**
     * A getter, so each access returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = SpUtil(app)

    @Before fun setUp() = TestSupport.resetSingletons()
    /**
     * The property is JVM-wide, and clearing it keeps it from reaching later tests.
     */
    @After fun tearDown() { System.clearProperty("bicdroidschool.loginPage") }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * nextStartedActivity removes the start it returns, so a second call after a route yields
     * null.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    private fun splash(flags: Int = 0): SplashActivity {
        // An explicit ACTION_MAIN launch; the flags exist for the brought-to-front case.
        val launch = Intent(Intent.ACTION_MAIN).setClassName(app.packageName, SplashActivity::class.java.name).addFlags(flags)
        return Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    }

    /** Where a new splash goes: nothing before 1 s, then a route that closes the splash. */
    private fun route(): String? {
        // The start time is taken before the splash is built, so setup time counts toward the
        // second. If setup took 30 ms, the idle below runs 969 ms to reach start + 999, and
        // idle(1) then reaches 1000.
        val start = SystemClock.uptimeMillis()
        val s = splash()
        idle(start + 999 - SystemClock.uptimeMillis())
        assertNull(next(s))
        idle(1)
        assertTrue(s.isFinishing)
        return next(s)
    }

    @Test
    fun routesAfterOneSecond() {
        listOf(SP_FINGEPRINT_STATUS, SP_PATTERN_UNLOCK, SP_IS_REMEMBER_PWD).forEach { sp[it] = true }
        assertEquals(LoginActivity::class.java.name, route()) // flags count only with cookies
        // With a cookie present, fingerprint off and pattern unlock on, the route is the pattern
        // lock.
        sp["sp_cookie"] = "a=1; b=2"
        sp[SP_FINGEPRINT_STATUS] = false
        assertEquals(PatternLockActivity::class.java.name, route())
        sp[SP_PATTERN_UNLOCK] = false
        // With pattern unlock off and the password remembered, the route is straight to
        // MainActivity.
        assertEquals(MainActivity::class.java.name, route())
        sp[SP_IS_REMEMBER_PWD] = false
        // Even without a remembered password, loginPage set to "false" skips the login.
        System.setProperty("bicdroidschool.loginPage", "false")
        assertEquals(MainActivity::class.java.name, route())
        System.clearProperty("bicdroidschool.loginPage")
        assertEquals(LoginActivity::class.java.name, route())
        // A launch that only brings the task to the front finishes at once and starts nothing,
        // even after a full second.
        val front = splash(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        assertTrue(front.isFinishing)
        idle(1000)
        assertNull(next(front))
    }

    /**
     * Reports fingerprint hardware with enrolled prints, so the splash can use the sensor; the
     * returned shadow drives the authentication callbacks.
     */
    private fun sensor() = (Shadow.extract(app.getSystemService(FingerprintManager::class.java)) as ShadowFingerprintManager)
            .apply { setIsHardwareDetected(true); setHasEnrolledFingerprints(true) }

    private fun fingerSplash(): SplashActivity {
        sp[SP_FINGEPRINT_STATUS] = true
        sp[SP_PATTERN_UNLOCK] = true
        sp["sp_cookie"] = "a=1"
        // The second passes, so the fingerprint dialog is showing instead of a route having
        // started.
        return splash().also { idle(1000) }
    }

    @Test
    fun fingerprintMissThenSuccessOpensMain() {
        val fm = sensor()
        val s = fingerSplash()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        fm.authenticationFails()
        val again = dialog.findViewById<TextView>(R.id.tv_1)
        assertEquals(View.VISIBLE, again.visibility)
        // One miss shows a remaining count of 4, which matches the five failures that send the
        // user to login below.
        assertEquals("您还有4 次机会", again.text.toString())
        assertNull(next(s))
        fm.authenticationSucceeds()
        assertEquals(MainActivity::class.java.name, next(s))
        assertTrue(s.isFinishing)
    }

    @Test
    fun fingerprintSuccessOfflineStays() {
        val fm = sensor()
        val s = fingerSplash()
        // No active network at the moment of success.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        fm.authenticationSucceeds()
        assertEquals("当前没有网络", ShadowToast.getTextOfLatestToast())
        assertNull(next(s))
        assertFalse(s.isFinishing)
    }

    @Test
    fun fingerprintFailureOrCancelGoesToLogin() {
        val fm = sensor()
        var s = fingerSplash()
        // The fifth failure ends the attempt with a toast and a route to login.
        repeat(5) { fm.authenticationFails() }
        assertEquals("验证失败", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, next(s))
        assertTrue(s.isFinishing)
        // The new splash reuses the same sensor shadow.
        s = fingerSplash()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick()
        assertEquals(LoginActivity::class.java.name, next(s))
        assertTrue(s.isFinishing)
        runCatching { fm.authenticationSucceeds() } // the sensor session ended with the cancel
        // The login start was already taken from the queue above, so null means the late success
        // started nothing more.
        assertNull(next(s))
    }
}
