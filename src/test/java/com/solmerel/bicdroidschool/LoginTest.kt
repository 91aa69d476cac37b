/*
 * Robolectric tests of LoginActivity's form: input and network checks before anything is sent, the
 * login request against a local HTTP server from TestSupport.startSchoolServer, and what success
 * or failure leaves behind. Success stores the session cookie and the remember-password choice,
 * starts MainActivity and finishes. Failures show a toast, hide the progress dialog and keep the
 * screen open. Any server started by a test is stopped afterwards.
 */
package com.solmerel.bicdroidschool

import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import com.solmerel.bicdroidschool.mvp.view.LoginActivity
import com.solmerel.bicdroidschool.mvp.view.MainActivity
import com.solmerel.bicdroidschool.utils.SP_IS_REMEMBER_PWD
import com.solmerel.bicdroidschool.utils.SpUtil
import com.sun.net.httpserver.HttpServer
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private var server: HttpServer? = null
    /**
     * Built fresh on each read, so it reflects what the activity has written.
     */
    private val sp get() = SpUtil(RuntimeEnvironment.getApplication())
    private lateinit var login: LoginActivity

    @Before fun setUp() {
        TestSupport.resetSingletons()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /**
     * server is null when a test started no server.
     */
    @After fun tearDown() { server?.stop(0) }

    private fun type(user: String, pwd: String) {
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.pwd).setText(pwd)
    }

    private fun click() = login.findViewById<android.view.View>(R.id.btn_login).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun serverAnswersWrongPasswordThenLogsIn() {
        server = TestSupport.startSchoolServer().first
        login.findViewById<CheckBox>(R.id.cb_remeberPwd).isChecked = true
        type("student", "nope")
        // The IME done action on the password field submits the form just as the button does.
        login.findViewById<EditText>(R.id.pwd).onEditorAction(EditorInfo.IME_ACTION_DONE)
        TestSupport.waitUntil { toast() == "用户名或密码错误" }
        assertFalse(login.progressDialog!!.isShowing)
        assertFalse(login.isFinishing)
        // A failed login does not keep the remember-password choice, even though the box was
        // ticked.
        assertFalse(sp[SP_IS_REMEMBER_PWD, false])
        type("student", "123456")
        click()
        TestSupport.waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(sp[SP_IS_REMEMBER_PWD, false])
        // The stored cookie joins the session id the server issued (32 uppercase hex digits) with
        // the user cookie.
        assertTrue(sp["sp_cookie", ""].matches(Regex("JSESSIONID=[0-9A-F]{32}; user=student")))
        assertFalse(login.progressDialog!!.isShowing)
    }

    @Test
    fun oneHardwareEnterLogsInOnce() {
        server = TestSupport.startSchoolServer().first
        type("student", "123456")
        login.findViewById<EditText>(R.id.pwd).requestFocus()
        // A full Enter key press, down then up, must submit only once.
        login.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        login.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        TestSupport.waitUntil { login.isFinishing }
        // Waits and drains the looper, so a second submission would have started its activity by
        // now.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // A second started activity would mean that Enter submitted twice.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun nothingSentWithoutInputOrNetwork_unreachableServerIsBusy() {
        val pwd = login.findViewById<EditText>(R.id.pwd)
        type("", "123456")
        // Enter on the password field also submits, and an empty user name is reported before the
        // password is checked.
        pwd.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("用户名不能为空", toast())
        type("student", "")
        click()
        assertEquals("密码不能为空", toast())
        val cm = shadowOf(login.getSystemService(ConnectivityManager::class.java))
        val net = login.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the no-network check stops the request before any progress dialog
        // is created.
        cm.setActiveNetworkInfo(null)
        type("student", "123456")
        click()
        assertEquals("当前没有网络", toast())
        assertNull(login.progressDialog)
        cm.setActiveNetworkInfo(net)
        // With the network back but no server started, the request fails and reports the server as
        // busy.
        click()
        assertTrue(login.progressDialog!!.isShowing)
        TestSupport.waitUntil { toast() == "服务器忙，请稍后重试" }
        assertFalse(login.progressDialog!!.isShowing)
        assertFalse(login.isFinishing)
        // A failed request stores no cookie.
        assertEquals("", sp["sp_cookie", ""])
    }
}
