/*
 * Drives the login screen against a real LoginServer on a free local port, or against a small
 * HttpServer that answers with a chosen retCode. The app finds the server through the
 * zpaipartner.baseUrl system property, which is set before each launch and cleared after each
 * test. Network calls run off the main thread, so the tests wait with idleUntil, either for the
 * server to see the request or for the screen to show a message.
 */
package com.quaratro.zpaipartner

import android.content.Context
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.job
import loginserver.LoginServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val phone = "13800138000"
    private lateinit var server: LoginServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which server.port then reports.
        server = LoginServer(0)
        pointAt("http://127.0.0.1:${server.port}/")
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so that a later test does not reach a server that is already stopped.
        System.clearProperty("zpaipartner.baseUrl")
    }

    private fun pointAt(baseUrl: String) = System.setProperty("zpaipartner.baseUrl", baseUrl)

    /**
     * Marks the agreement as accepted before launch so that no agreement dialog covers the screen.
     * commit() writes at once, unlike apply().
     */
    private fun agree() = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        .edit().putBoolean("isAgreed", true).commit()

    private fun launchAgreed(): ZPAIPartner {
        agree()
        return launchApp()
    }

    /** Starts a server that answers each request with the retCode that [retCode] gives its body, and points the app at it. */
    private fun serve(retCode: (String) -> Int) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val reply = """{"retCode":${retCode(exchange.requestBody.reader().readText())}}""".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
        pointAt("http://127.0.0.1:${address.port}/")
    }

    /** Whether the login screen's code request has ended. */
    private fun ZPAIPartner.requestEnded() =
        supportFragmentManager.findFragmentByTag("login")!!.lifecycleScope.coroutineContext.job.children.none()

    private fun ZPAIPartner.button(id: Int) = findViewById<Button>(id)

    private fun ZPAIPartner.requestCode() {
        findViewById<TextView>(R.id.phone_edit_text).text = phone
        // The box must be ticked, or the click only shows the agree-first message.
        findViewById<CheckBox>(R.id.agreement_check_box).isChecked = true
        button(R.id.get_code_button).performClick()
    }

    /** Requests a code and reads it from the SMS that the server sent. */
    private fun ZPAIPartner.receiveCode(): String {
        requestCode()
        idleUntil { server.sentCode(phone) != null }
        return server.sentCode(phone)
    }

    /**
     * nextStartedActivity removes the Intent it returns, so each call checks only the newest
     * screen.
     */
    private fun ZPAIPartner.docTypeOpened() = shadowOf(this).nextStartedActivity?.getStringExtra("docType")

    @Test
    fun firstStartShowsLoginScreenAndAgreementDialog() {
        val app = launchApp()
        assertNotNull(app.findViewById(R.id.phone_edit_text))
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        val box = dialog.findViewById<CheckBox>(R.id.dialog_agree_check_box)
        val confirm = dialog.findViewById<Button>(R.id.dialog_confirm_button)
        // Confirm stays disabled exactly while the box is unticked.
        assertFalse(confirm.isEnabled)
        box.isChecked = true
        assertTrue(confirm.isEnabled)
        box.isChecked = false
        assertFalse(confirm.isEnabled)

        val text = dialog.findViewById<TextView>(R.id.dialog_agreement_text)
        // Spans are in text order: the first opens the agreement, the second the privacy policy.
        val spans = (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        spans[0].onClick(text)
        assertEquals("AGREEMENT", app.docTypeOpened())
        spans[1].onClick(text)
        assertEquals("PRIVATE", app.docTypeOpened())

        box.isChecked = true
        confirm.performClick()
        assertFalse(dialog.isShowing)
        launchApp()
        // The second launch opens no new dialog, because confirming saved the agreement.
        assertEquals(dialog, latestDialog())
    }

    @Test
    fun validNumberRequestsCodeAndCountsDown() {
        val app = launchAgreed()
        val getCode = app.button(R.id.get_code_button)
        // Ten digits are refused, and so is an eleven-digit number starting with 12; the test
        // number starting with 138 is accepted.
        app.findViewById<TextView>(R.id.phone_edit_text).text = "1380013800"
        assertFalse(getCode.isEnabled)
        app.findViewById<TextView>(R.id.phone_edit_text).text = "12800138000"
        assertFalse(getCode.isEnabled)
        app.findViewById<TextView>(R.id.phone_edit_text).text = phone
        assertTrue(getCode.isEnabled)

        // The box is still unticked, so the click shows a message and no SMS is sent.
        getCode.performClick()
        assertEquals("请先同意协议", timedMessage())
        assertNull(server.sentCode(phone))

        app.requestCode()
        idleUntil { getCode.text.startsWith("重新发送") }
        assertFalse(getCode.isEnabled)
        assertNotNull(server.sentCode(phone))
    }

    @Test
    fun failedCodeRequestsTellTheUser() {
        // A path the server does not serve gives the same busy message as an unreachable server.
        pointAt("http://127.0.0.1:${server.port}/missing/")
        launchAgreed().requestCode()
        idleUntil { timedMessage() == "服务器繁忙" }

        server.stop()
        pointAt("http://127.0.0.1:${server.port}/")
        val app = launchAgreed().apply { requestCode() }
        // Waits for the request to end as well, because the button is re-enabled only then.
        idleUntil { timedMessage() == "服务器繁忙" && app.requestEnded() }
        assertTrue(app.button(R.id.get_code_button).isEnabled)

        // A server reply with retCode 1 gives its own failure message.
        val refusing = serve { 1 }
        try {
            launchAgreed().requestCode()
            idleUntil { timedMessage() == "获取验证码失败" }
        } finally {
            refusing.stop(0)
        }
    }

    @Test
    fun rightCodeLogsInAndWrongCodeStays() {
        val app = launchAgreed()
        val sentCode = app.receiveCode()
        val code = app.findViewById<TextView>(R.id.code_edit_text)
        // Typing the code starts the check by itself, with no button. A wrong code is refused, and
        // the user stays logged out on the login screen.
        code.text = "0000"
        idleUntil { timedMessage() == "服务器繁忙" }
        assertFalse(app.loginInfo.isLoggedIn)
        assertNotNull(app.findViewById(R.id.code_edit_text))

        code.text = sentCode
        idleUntil { app.godot.received("ZPLoginPassed").isNotEmpty() }
        assertEquals(phone, app.godot.argument("ZPLoginPassed")["phoneNumber"])
        assertEquals(LoginInfo(phone, true), app.loginInfo)
        assertEquals(phone, app.userId)
        assertNull(app.findViewById(R.id.code_edit_text))
    }

    @Test
    fun codeWithLeadingZeroReachesTheServerAsTyped() {
        // Answers 0 only for the exact string "0123", so a code sent as a number, without its
        // leading zero, would fail.
        val checking = serve { body -> if (JSONObject(body).getString("code") == "0123") 0 else 2 }
        try {
            val app = launchAgreed()
            app.findViewById<TextView>(R.id.phone_edit_text).text = phone
            app.findViewById<CheckBox>(R.id.agreement_check_box).isChecked = true
            app.findViewById<TextView>(R.id.code_edit_text).text = "0123"
            // No code was requested first; typing the code alone is enough to start the check.
            idleUntil { timedMessage() != null }
            assertEquals("验证通过", timedMessage())
        } finally {
            checking.stop(0)
        }
    }

    @Test
    fun leavingWhileLoggingInDoesNotCrash() {
        // "asked" opens when the request reaches the server; "answer" holds the reply back until
        // the screen has been destroyed.
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        val answering = serve { asked.countDown(); answer.await(); 2 }
        agree()
        val screen = Robolectric.buildActivity(ZPAIPartner::class.java).setup()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Catches exceptions from any thread, including the one that would handle the late reply.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            screen.get().findViewById<CheckBox>(R.id.agreement_check_box).isChecked = true
            screen.get().findViewById<TextView>(R.id.code_edit_text).text = "1234"
            idleUntil { asked.count == 0L }
            screen.pause().stop().destroy()
            answer.countDown()
            // Gives the late reply time to arrive and any posted callbacks time to run on the
            // destroyed screen.
            repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            // Released again here so that the server thread is not left waiting if the test failed
            // earlier.
            answer.countDown()
            answering.stop(0)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun tickingAgreementAfterTypingCodeLogsIn() {
        val app = launchAgreed()
        val sentCode = app.receiveCode()
        val box = app.findViewById<CheckBox>(R.id.agreement_check_box)
        box.isChecked = false
        app.findViewById<TextView>(R.id.code_edit_text).text = sentCode
        // With the box unticked, the typed code is held back and only the agree-first message
        // appears.
        assertEquals("请先同意协议", timedMessage())
        // Ticking the box afterwards sends the code that was already typed.
        box.isChecked = true
        idleUntil { app.godot.received("ZPLoginPassed").isNotEmpty() }
        assertTrue(app.loginInfo.isLoggedIn)
    }

    @Test
    fun loginScreenLinksOpenTheDocuments() {
        val app = launchAgreed()
        app.findViewById<TextView>(R.id.protocol_text_view).performClick()
        assertEquals("AGREEMENT", app.docTypeOpened())
        app.findViewById<TextView>(R.id.private_text_view).performClick()
        assertEquals("PRIVATE", app.docTypeOpened())
    }
}
