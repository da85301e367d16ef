/*
 * Calls the plugin methods that the game uses on the instance that the engine registered, then
 * checks what they change: the recording, the permission prompt, the WeChat pay request, the saved
 * login, and the started screens. Results from started screens are fed back through receiveResult,
 * and what the game hears is read with godot.received and godot.argument.
 */
package com.quaratro.zpaipartner

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import model.ImageSelectionHolder
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy

/** The game's calls to AppPlugin, made on the instance that the engine registered. */
@RunWith(RobolectricTestRunner::class)
class AppPluginTest {
    private val phone = "13900139000"

    private fun dictionary(vararg entries: Pair<String, Any>) = Dictionary().apply { putAll(entries) }

    /**
     * The first launch only saves the login; the second launch reads it, so that activity starts
     * down the logged-in path.
     */
    private fun launchLoggedIn(): ZPAIPartner {
        launchApp().saveLoginInfo(phone, true)
        return launchApp()
    }

    @Test
    fun recordsWhatTheMicrophoneDelivers() {
        // One second of 16 kHz 16-bit mono audio. Each byte differs from the one before it, so a
        // dropped or reordered chunk breaks the comparison.
        val samples = ByteArray(32000) { (it * 7).toByte() }
        val microphone = ByteArrayInputStream(samples)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
                synchronized(microphone) { microphone.read(data, offset, size).coerceAtLeast(0) }
        })
        launchApp()
        appPlugin().startRecordAudio()
        // Waits until the source is drained so that stopping does not cut off the last chunk.
        idleUntil { synchronized(microphone) { microphone.available() == 0 } }
        appPlugin().stopRecordAudio()
        assertArrayEquals(samples, appPlugin().getRecordAudio()["data"] as ByteArray)
    }

    @Test
    fun recordPermissionIsAskedOnlyWhenMissing() {
        val app = launchLoggedIn()
        shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Taken before the call so that the granted case can be shown to open no new dialog.
        val shownBefore = latestDialog()
        appPlugin().checkRecordPermission()
        assertSame(shownBefore, latestDialog())

        shadowOf(app.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        appPlugin().checkRecordPermission()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(app.mainLooper).idle()
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(app).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun statusBarHeightIsThePlatformDimension() {
        val app = launchApp()
        val id = app.resources.getIdentifier("status_bar_height", "dimen", "android")
        assertEquals(app.resources.getDimensionPixelSize(id), appPlugin().getStatusBarHeight())
    }

    @Test
    fun backMovesTheTaskToTheBack() {
        val app = launchApp()
        appPlugin().ZPOnBack()
        assertTrue(shadowOf(app).isTaskMovedToBack)
    }

    @Test
    fun payRequestSentToWeChatFinishesOnResume() {
        // The controller is kept so the test can drive pause and resume as leaving for WeChat and
        // coming back would.
        val controller = Robolectric.buildActivity(ZPAIPartner::class.java).setup()
        val app = controller.get()
        val order = dictionary("prepayid" to "wx201", "nonceStr" to "n0nce", "timestamp" to "1700000000", "sign" to "S1GN")

        // No WeChat on this device: the send fails and the game hears nothing.
        appPlugin().ZPWXPay(order)
        controller.pause().resume()
        assertTrue(app.godot.received("WXPayFinish").isEmpty())

        val sent = mutableListOf<BaseReq>()
        // The proxy records each sendReq and returns true from add; every other IWXAPI method
        // returns null.
        app.wxApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent.add(args[0] as BaseReq) else null
        } as IWXAPI
        appPlugin().ZPWXPay(order)
        val request = sent.single() as PayReq
        // packageValue is always "Sign=WXPay"; the other four fields come straight from the game's
        // dictionary.
        assertEquals(listOf("wx201", "n0nce", "1700000000", "S1GN", "Sign=WXPay"),
            listOf(request.prepayId, request.nonceStr, request.timeStamp, request.sign, request.packageValue))
        controller.pause().resume()
        // A second round trip with no new pay request must not report again.
        controller.pause().resume()
        assertEquals(1, app.godot.received("WXPayFinish").size)
    }

    @Test
    fun savedLoginIsKept() {
        val app = launchApp()
        appPlugin().saveLoginInfo(dictionary("userId" to phone, "isLoggedIn" to true))
        assertEquals(LoginInfo(phone, true), app.loginInfo)
    }

    @Test
    fun startWithSavedLoginGoesToTheGame() {
        val app = launchLoggedIn()
        // No login screen view exists because the saved login skipped it.
        assertNull(app.findViewById(R.id.phone_edit_text))
        assertEquals(phone, app.godot.argument("ZPLoginVerify")["phoneNumber"])
    }

    @Test
    fun logoutShowsTheLoginScreen() {
        val app = launchLoggedIn()
        appPlugin().userLogout()
        // The fragment commit runs on a later looper pass, so the looper is idled first.
        shadowOf(app.mainLooper).idle()
        assertNotNull(app.findViewById(R.id.phone_edit_text))
    }

    @Test
    fun deletedLoginIsGone() {
        val app = launchLoggedIn()
        appPlugin().deleteLoginInfo()
        assertEquals(LoginInfo("", false), app.loginInfo)
    }

    @Test
    fun documentsOpenAndReportTheirReturn() {
        val app = launchLoggedIn()
        val plugin = appPlugin()
        // Each entry gives the plugin call, the docType it opens and the request code it reports
        // back.
        for ((call, docType, requestCode) in listOf(Triple(plugin::displayPrivateDoc, "PRIVATE", 101),
                Triple(plugin::displayAgreementDoc, "AGREEMENT", 102), Triple(plugin::displayAgreementDocInMine, "AGREEMENT", 103))) {
            call()
            val started = shadowOf(app).nextStartedActivityForResult
            assertEquals(docType, started.intent.getStringExtra("docType"))
            // Closing the screen with RESULT_CANCELED still reports, with the request code that
            // started it.
            shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            assertEquals(requestCode, app.godot.argument("ZPDisplayPrivateFinish")["requestCode"])
        }
    }

    @Test
    fun documentScreenShowsTheNamedDocument() {
        for ((docType, text) in listOf("PRIVATE" to R.string.privacy_policy, "AGREEMENT" to R.string.user_agreement)) {
            val intent = android.content.Intent(RuntimeEnvironment.getApplication(), PrivacyPolicyActivity::class.java).putExtra("docType", docType)
            val screen = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
            // The only child of the content view is the ScrollView, whose one child is the
            // TextView.
            val scroll = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
            assertEquals(screen.getString(text), (scroll.getChildAt(0) as TextView).text.toString())
        }
    }

    @Test
    fun captureScreenResultsReachTheGame() {
        val app = launchLoggedIn()
        // The engine hands the game's integers over as 64-bit values.
        appPlugin().getImagesByCameraHistory(dictionary("ImageNum" to 2L, "CameraMode" to "DIALOG", "isMultiSelectMode" to true))
        var request = shadowOf(app).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        // Filled in by hand, since no photo is taken before confirm is pressed.
        ImageSelectionHolder.photoBytes = byteArrayOf(1, 2, 3)
        var capture = Robolectric.buildActivity(MainActivity::class.java, request.intent).setup().get()
        capture.viewBinding.confirmButton.performClick()
        // Hands the capture screen's own result code and Intent back, as the system would.
        shadowOf(app).receiveResult(request.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        val done = app.godot.argument("ZPGetImageDone")
        // The 2L sent in arrives back as the Int 2.
        assertEquals(listOf("DIALOG", true, 2, true), listOf(done["CameraMode"], done["isMultiSelectMode"], done["ImageNum"], done["isFinish"]))

        appPlugin().getImagesByCamera()
        request = shadowOf(app).nextStartedActivityForResult
        capture = Robolectric.buildActivity(MainActivity::class.java, request.intent).setup().get()
        // Cancel ends the screen without RESULT_OK, so the game hears ZPGetImageCancel.
        capture.viewBinding.cancelButton.performClick()
        shadowOf(app).receiveResult(request.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        assertEquals("Cancel", app.godot.argument("ZPGetImageCancel")["action"])
    }
}
