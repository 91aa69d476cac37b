/*
 * Robolectric tests of PatternLockActivity verifying, setting and changing a pattern. Patterns
 * live in SpUtil under SP_USER_PATTERN as one JSON object keyed by user name, and setUp writes
 * "student" as the current user before any activity is built. open(set) builds the activity with
 * the SET_PATTERN extra. draw feeds touches to the lock view and then advances the clock, so every
 * draw is complete before err or hint read the activity's texts.
 */
package com.solmerel.bicdroidschool

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.mvp.view.PatternLockActivity
import com.solmerel.bicdroidschool.utils.PATTERN_SET_INTEN_CALLBACK_KEY
import com.solmerel.bicdroidschool.utils.SP_USER_NAME_KEY
import com.solmerel.bicdroidschool.utils.SP_USER_PATTERN
import com.solmerel.bicdroidschool.utils.SpUtil
import org.json.JSONObject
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PatternLockTest {
    /**
     * A new SpUtil over the application on every access, used both to seed patterns and to read
     * back what the activity stored.
     */
    private val sp get() = SpUtil(RuntimeEnvironment.getApplication())
    /**
     * Assigned by open; draw, err, hint and assertSavedAndOk all read it, so open must run before
     * them.
     */
    private lateinit var act: PatternLockActivity

    @Before fun setUp() {
        // Clears the RetrofitHelper and ToastUtils static fields and FileProvider's cache, so an
        // earlier test's application is not reused.
        TestSupport.resetSingletons()
        sp[SP_USER_NAME_KEY] = "student"
    }

    private fun open(set: Boolean) {
        val intent = Intent(RuntimeEnvironment.getApplication(), PatternLockActivity::class.java)
        act = Robolectric.buildActivity(PatternLockActivity::class.java, intent.putExtra(PatternLockActivity.SET_PATTERN, set)).setup().get()
    }

    /** Draws the dots (0..8, row * 3 + column) on the input view with touches. */
    private fun draw(dots: String) {
        val v = act.findViewById<View>(R.id.pattern_lock_view)
        // An explicit 300×300 measure and layout fix the view's size, so each cell of the 3×3 grid
        // is 100 px and the touch coordinates below land on known dots.
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 300, 300)
        // Dot d sits at column d % 3 and row d / 3, touched at its cell centre; for '5' that is x
        // = 2*100+50 = 250, y = 1*100+50 = 150.
        fun touch(action: Int, d: Char) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                ((d - '0') % 3) * 100 + 50f, ((d - '0') / 3) * 100 + 50f, 0))
        // Down on the first dot, a move through every dot including the first, then up on the
        // last, which is one complete gesture.
        touch(MotionEvent.ACTION_DOWN, dots[0])
        dots.forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, dots.last())
        // Advances the main looper by 1 s so that delayed work posted after the gesture runs
        // before the next assertion or draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    private fun err() = act.findViewById<TextView>(R.id.tv_err).text.toString()
    private fun hint() = act.findViewById<TextView>(R.id.tv).text.toString()

    /**
     * A success means the pattern is stored under "student", and the activity finishes with
     * RESULT_OK and the callback extra set to true.
     */
    private fun assertSavedAndOk(pattern: String) {
        assertEquals(pattern, JSONObject(sp[SP_USER_PATTERN, ""]).getString("student"))
        assertTrue(act.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertTrue(shadowOf(act).resultIntent.getBooleanExtra(PATTERN_SET_INTEN_CALLBACK_KEY, false))
    }

    @Test
    fun verifyWrongThenRightOpensMain() {
        // "036" belongs to another user, so drawing it for student must fail, which shows the
        // check is made per user.
        sp[SP_USER_PATTERN] = """{"student":"0124","user":"036"}"""
        open(false)
        draw("036")
        assertEquals("密码错了", err())
        // A wrong pattern starts no activity.
        assertNull(shadowOf(act).nextStartedActivity)
        draw("0124")
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
    }

    @Test
    fun setDrawsTwiceAndStartsOverOnMismatch() {
        val other = """{"teacher":"678"}""" // another user's pattern on this device stays
        sp[SP_USER_PATTERN] = other
        // Student has no stored pattern here, so set mode goes straight to the first drawing
        // prompt.
        open(true)
        assertEquals("请绘制解锁图案", hint())
        draw("012")
        assertEquals("请再次绘制解锁图案", hint())
        draw("345")
        assertEquals("两次图案不一致", err())
        // After the mismatch the flow returns to the first prompt without finishing and leaves the
        // stored JSON untouched.
        assertEquals("请绘制解锁图案", hint())
        assertFalse(act.isFinishing)
        assertEquals(other, sp[SP_USER_PATTERN, ""])
        // The mismatch reset the flow, so this draw counts as a new first drawing and the next one
        // confirms it.
        draw("345")
        draw("345")
        assertSavedAndOk("345")
        // The teacher entry survives, so saving adds to the stored object instead of replacing it.
        assertEquals("678", JSONObject(sp[SP_USER_PATTERN, ""]).getString("teacher"))
    }

    @Test
    fun changeChecksOldPatternFirst() {
        // Student already has a pattern, so open(true) enters change mode and asks for the old
        // pattern first.
        sp[SP_USER_PATTERN] = """{"student":"0124"}"""
        open(true)
        assertEquals("请输入原手势密码", hint())
        draw("258")
        assertEquals("密码错了", err())
        assertEquals("请输入原手势密码", hint())
        // Only the correct old pattern moves on to the drawing prompts of set mode.
        draw("0124")
        assertEquals("请绘制解锁图案", hint())
    }
}
