/*
 * Bridges the Godot game and the Android host activity. Methods marked @UsedByGodot are called
 * from GDScript to record audio, start a WeChat Pay request, open the camera or document screens,
 * check the record permission and store or clear login state. The unannotated methods are called
 * from the Kotlin side and report results back to GDScript as signals, each carrying one
 * Dictionary. Every signal emitted here must also be returned by getPluginSignals. Most calls cast
 * the current activity to ZPAIPartner, so the plugin expects to run inside that activity.
 */
package com.quaratro.zpaipartner

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.tencent.mm.opensdk.modelpay.PayReq
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import recorder.AudioRecorderManager

class AppPlugin(godot: Godot) : GodotPlugin(godot)
{
    companion object
    {
        // These signal declarations are shared by all plugin instances. Each name is the one
        // GDScript connects to, and each signal takes a single Dictionary argument.
        private val Get_Image_Done_SIGNAL = SignalInfo("ZPGetImageDone", Dictionary::class.java)
        private val Get_Image_Cancel_SIGNAL = SignalInfo("ZPGetImageCancel", Dictionary::class.java)
        private val Display_private_Finish_SIGNAL = SignalInfo("ZPDisplayPrivateFinish", Dictionary::class.java)
        private val WXPay_Finish = SignalInfo("WXPayFinish", Dictionary::class.java)
        private val Login_Verify = SignalInfo("ZPLoginVerify", Dictionary::class.java)
        private val Login_Passed = SignalInfo("ZPLoginPassed", Dictionary::class.java)
    }

    /**
     * One recorder per plugin, so the start, stop and get methods all act on this same instance
     * and share whatever state it keeps.
     */
    val audioRecorderManager = AudioRecorderManager()

    @UsedByGodot
    fun startRecordAudio() {
        // 调用 AudioRecorderManager 开始录音
        audioRecorderManager.startRecording()
    }

    @UsedByGodot
    fun stopRecordAudio() {
        // 停止录音
        audioRecorderManager.stopRecording()
    }

    @UsedByGodot
    fun getRecordAudio(): Dictionary {
        // 获取录制的音频数据并返回
        val audioBytes = audioRecorderManager.getRecordedAudio()

        // 将音频二进制数据返回给 GDScript，封装在 Dictionary 中
        val result = Dictionary()
        // The bytes reach GDScript under the key "data", so the script side must read that key.
        result["data"] = audioBytes

        return result
    }

    fun sendImages(imageInfo: Dictionary)
    {
        // Forwards the caller's Dictionary unchanged, so its keys are whatever the caller built.
        emitSignal(Get_Image_Done_SIGNAL.name, imageInfo)
    }

    fun getImagesCancel()
    {
        val feedback = Dictionary()
        // Listeners see a fixed "action" value of "Cancel" rather than any image data.
        feedback["action"] = "Cancel"

        emitSignal(Get_Image_Cancel_SIGNAL.name, feedback)
    }

    fun sendDisplayFinish(finishInfo: Dictionary)
    {
        emitSignal(Display_private_Finish_SIGNAL.name, finishInfo)
    }

    fun WXPayFinish()
    {
        // Carries an empty Dictionary, so listeners learn only that payment finished, not its
        // outcome.
        emitSignal(WXPay_Finish.name, Dictionary())
    }

    fun zploginVerify(phoneNumber : String)
    {
        val param = Dictionary()
        param["phoneNumber"] = phoneNumber

        emitSignal(Login_Verify.name, param)
    }

    fun zploginPassed(phoneNumber : String)
    {
        val param = Dictionary()
        param["phoneNumber"] = phoneNumber

        emitSignal(Login_Passed.name, param)
    }

    @UsedByGodot
    fun ZPOnBack()
    {
        // The cast throws if the activity is null or of another type. moveTaskToBack(true) sends
        // the whole task to the background instead of finishing the activity.
        val activity = getActivity() as ZPAIPartner
        activity.moveTaskToBack(true)
    }

    @UsedByGodot
    fun ZPWXPay(requestInfo: Dictionary)
    {
        val activity = getActivity() as ZPAIPartner
        // All four keys must be present and hold strings, otherwise a cast throws before any
        // request is built.
        val prepayId = requestInfo["prepayid"] as String
        val nonceStr = requestInfo["nonceStr"] as String
        val timeStamp = requestInfo["timestamp"] as String
        val signValue = requestInfo["sign"] as String

        val request = PayReq()
        request.appId = "YOUR_WECHAT_APP_ID" // 替换为您的微信支付中注册的 app_id
        request.partnerId = "YOUR_MERCHANT_ID" // 替换为您的微信支付中商户 id
        request.prepayId = prepayId // 预支付 id
        request.packageValue = "Sign=WXPay"
        request.nonceStr = nonceStr // 使用随机数
        request.timeStamp = timeStamp// 时间戳
        request.sign = signValue // 签名

        // When wxApi is null the safe call yields null. That fails the true check and takes the
        // error branch, just like a false return.
        val result = activity.wxApi?.sendReq(request)
        if (result == true)
        {
            Log.d("WeChat", "##微信 SDK send 成功")

            // The pending flag is set only when the SDK accepted the request.
            activity.setWxPayPending(true)
        }
        else
        {
            Log.e("WeChat", "##微信 SDK send 失败")
        }
    }

    @UsedByGodot
    fun checkRecordPermission()
    {
        // The let chain yields true only when an activity exists and the permission is not
        // granted. A null activity gives null, which is not true, so no dialog is shown.
        if(activity?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED } == true)
        {
            //权限没有获取到,重新获取
            runOnUiThread {
                (activity as ZPAIPartner).showRecordPermissionDialog(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    @UsedByGodot
    @SuppressLint("InternalInsetResource")
    fun getStatusBarHeight(): Int
    {
        val resources = activity?.resources
        val resourceId = resources?.getIdentifier("status_bar_height", "dimen", "android")
        // Returns the status-bar height in pixels looked up from the system dimension. With no
        // activity every step is null and the result is -1.
        return resourceId?.let { resources?.getDimensionPixelSize(it) }
            ?: resources?.let {
                (24 * it.displayMetrics.density).toInt()
            } ?: -1
    }

    @UsedByGodot
    fun saveLoginInfo(loginInfo: Dictionary)
    {
        // Both keys must be present with exactly these types, or the cast throws.
        val userId = loginInfo["userId"] as String
        val flag = loginInfo["isLoggedIn"] as Boolean

        val activity = getActivity() as ZPAIPartner

        activity.saveLoginInfo(userId, flag)
    }

    @UsedByGodot
    fun userLogout()
    {
        val activity = getActivity() as ZPAIPartner

        activity.showLoginScreen()
    }

    @UsedByGodot
    fun deleteLoginInfo()
    {
        val activity = getActivity() as ZPAIPartner

        activity.clearLoginInfo()
    }

    @UsedByGodot
    fun displayPrivateDoc()
    {
        val intent = Intent(activity, PrivacyPolicyActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("docType", "PRIVATE")
        // Request code 101 marks the privacy document. Codes 102 and 103 below both open the
        // agreement but stay distinct, so a result can be told apart by entry point.
        activity?.startActivityForResult(intent, 101)
    }

    @UsedByGodot
    fun displayAgreementDoc()
    {
        val intent = Intent(activity, PrivacyPolicyActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("docType", "AGREEMENT")
        activity?.startActivityForResult(intent, 102)
    }

    @UsedByGodot
    fun displayAgreementDocInMine()
    {
        val intent = Intent(activity, PrivacyPolicyActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("docType", "AGREEMENT")
        activity?.startActivityForResult(intent, 103)
    }

    @UsedByGodot
    fun getImagesByCamera()
    {
        // Opens the camera screen with request code 100 and no options. The "data" extra is a
        // fixed string.
        val intent = Intent(activity, MainActivity::class.java)
        intent.action = Intent.ACTION_VIEW

        // 设置Intent传递参数（如果需要）
        intent.putExtra("data", "Hello, MainActivity!")

        // 启动MainActivity
        activity?.startActivityForResult(intent, 100)
    }

    @UsedByGodot
    fun getImagesByCameraHistory(intentInfo: Dictionary)
    {
        val intent = Intent(activity, MainActivity::class.java)
        intent.action = Intent.ACTION_VIEW

        // 设置Intent传递参数（如果需要）
        if(intentInfo.containsKey("ImageNum"))
        {
            // ImageNum may arrive from GDScript as any Number type, so it is converted with toInt
            // rather than cast to Int.
            intent.putExtra("ImageNum", (intentInfo["ImageNum"] as Number).toInt())
        }

        if(intentInfo.containsKey("IconImage"))
        {
            // Each option is copied only when its key is present. A key that is present with the
            // wrong type makes the cast throw.
            val imageBytes = intentInfo["IconImage"] as ByteArray
            intent.putExtra("IconImage", imageBytes)
        }

        if(intentInfo.containsKey("CameraMode"))
        {
            intent.putExtra("CameraMode", intentInfo["CameraMode"] as String)
        }

        if(intentInfo.containsKey("isMultiSelectMode"))
        {
            intent.putExtra("isMultiSelectMode", intentInfo["isMultiSelectMode"] as Boolean)
        }

        intent.putExtra("data", "Hello, MainActivity!")

        // 启动MainActivity
        activity?.startActivityForResult(intent, 100)
    }

    override fun getPluginSignals(): Set<SignalInfo>
    {
        // Must list every SignalInfo emitted above. A signal left out here is not registered with
        // Godot.
        return setOf(Get_Image_Done_SIGNAL, Get_Image_Cancel_SIGNAL, Display_private_Finish_SIGNAL, WXPay_Finish, Login_Verify, Login_Passed)
    }

    /**
     * The name GDScript uses to look up this plugin.
     */
    override fun getPluginName() = "AppPlugin"
}
