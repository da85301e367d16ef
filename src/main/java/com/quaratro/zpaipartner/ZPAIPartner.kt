/*
 * On start it reads the saved login from the "LoginInfo" preferences. A saved login goes straight
 * to AppPlugin.zploginVerify with the stored number; otherwise LoginFragment is placed over the
 * content view under the tag "login". gotoGodotHome removes that fragment and passes userId to
 * AppPlugin.zploginPassed, so userId must be set before that call. For WeChat pay,
 * setWxPayPending(true) must be called before the app leaves; the next onResume clears the flag
 * and calls WXPayFinish once. Results from the capture screen (request 100) and the document
 * screens (101 to 103) come back through onActivityResult.
 */
package com.quaratro.zpaipartner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import model.ImageSelectionHolder
import org.godotengine.godot.Dictionary
import org.godotengine.godot.GodotActivity
import org.godotengine.godot.plugin.GodotPluginRegistry

/**
 * Launcher activity: hosts the Godot game and shows the login screen over it until a login is
 * saved. The native screens that AppPlugin opens report back here, and their results reach the
 * game as AppPlugin's signals.
 */
class ZPAIPartner : GodotActivity() {

    companion object {
        private const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
        private const val LOGIN_TAG = "login"
        /**
         * Request code passed to requestPermissions when the record dialog's positive button is
         * pressed.
         */
        private const val RECORD_PERMISSION_REQUEST = 200
    }

    /**
     * Mutable and public: whatever is assigned after onCreate is the object that later pay
     * requests are sent through.
     */
    var wxApi: IWXAPI? = null
    /**
     * The number the game is told about; it is taken from the saved login at start, or set by the
     * login flow before gotoGodotHome.
     */
    var userId = ""
    /**
     * True only between a pay request and the next onResume. Because onResume clears it, two
     * resumes after one request still give a single WXPayFinish.
     */
    private var wxPayPending = false

    /**
     * Looked up on every access, so it always reads the current preferences file.
     */
    private val loginPrefs get() = getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
    /**
     * Looked up on every use; the cast throws if the registry holds no plugin under "AppPlugin".
     */
    private val appPlugin get() = GodotPluginRegistry.getPluginRegistry().getPlugin("AppPlugin") as AppPlugin

    /**
     * A fresh snapshot on every read. Keys that are missing, including after clearLoginInfo, give
     * LoginInfo("", false).
     */
    val loginInfo: LoginInfo
        get() = LoginInfo(loginPrefs.getString("userId", "")!!, loginPrefs.getBoolean("isLoggedIn", false))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true).apply { registerApp(WX_APP_ID) }

        // A logged-in start skips the login screen entirely; the game then hears ZPLoginVerify
        // with the saved number.
        val savedLogin = loginInfo
        if (savedLogin.isLoggedIn) {
            userId = savedLogin.phoneNumber
            appPlugin.zploginVerify(userId)
        } else {
            showLoginScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from WeChat after a pay request: the game asks its server for the payment result.
        if (wxPayPending) {
            wxPayPending = false
            appPlugin.WXPayFinish()
        }
    }

    fun setWxPayPending(pending: Boolean) {
        wxPayPending = pending
    }

    /**
     * Explains why the microphone is needed before the system prompt appears. Only the positive
     * button asks for the permission, and the negative button just closes the dialog.
     */
    fun showRecordPermissionDialog(permission: String) {
        val dialog = AlertDialog.Builder(this).setTitle("需要录音权限")
            .setMessage("智拍需要用到麦克风来录制您的语音。点击确定后，请在弹出的系统提示中选择“允许”以开启录音功能")
            .setPositiveButton("确定") { _, _ ->
                ActivityCompat.requestPermissions(this, arrayOf(permission), RECORD_PERMISSION_REQUEST)
            }
            .setNegativeButton("取消", null).create()
        dialog.window?.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.e))
        dialog.show()
    }

    /**
     * apply() writes to disk in the background, but the in-memory values change at once, so
     * loginInfo sees them immediately.
     */
    fun saveLoginInfo(userId: String, isLoggedIn: Boolean) {
        loginPrefs.edit().putString("userId", userId).putBoolean("isLoggedIn", isLoggedIn).apply()
    }

    /**
     * Removes both keys, so loginInfo falls back to ("", false).
     */
    fun clearLoginInfo() {
        loginPrefs.edit().clear().apply()
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it from any other thread.
     * The fragment commit itself takes effect on a later main-looper pass.
     */
    fun showLoginScreen() {
        runOnUiThread {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, LoginFragment(), LOGIN_TAG).commit()
        }
    }

    /**
     * Looks the fragment up by the tag that showLoginScreen used; if no login screen is showing,
     * only the game is told.
     */
    fun gotoGodotHome() {
        supportFragmentManager.findFragmentByTag(LOGIN_TAG)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        appPlugin.zploginPassed(userId)
    }

    @Suppress("OVERRIDE_DEPRECATION") // AppPlugin starts the screens with startActivityForResult.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 is the capture screen; 101, 102 and 103 are the private document, the agreement, and
        // the agreement opened from the game's "mine" page.
        when (requestCode) {
            // Any result other than RESULT_OK with data, including the user's cancel, goes to
            // getImagesCancel.
            100 -> if (resultCode == RESULT_OK && data != null) {
                val imageInfo = Dictionary()
                // The photo is read from the shared holder rather than from the Intent; the holder
                // is not cleared here.
                imageInfo["photoBytes"] = ImageSelectionHolder.photoBytes
                imageInfo["CameraMode"] = data.getStringExtra("CameraMode")
                imageInfo["isMultiSelectMode"] = data.getBooleanExtra("isMultiSelectMode", false)
                // Defaults to 0 when the capture screen set no count.
                imageInfo["ImageNum"] = data.getIntExtra("ImageNum", 0)
                imageInfo["isFinish"] = data.getBooleanExtra("isFinish", false)
                appPlugin.sendImages(imageInfo)
            } else {
                appPlugin.getImagesCancel()
            }
            // Reported whatever the result code is; the test closes the screen with
            // RESULT_CANCELED and still expects the report.
            101, 102, 103 -> {
                val finishInfo = Dictionary()
                finishInfo["requestCode"] = requestCode
                appPlugin.sendDisplayFinish(finishInfo)
            }
        }
    }
}
