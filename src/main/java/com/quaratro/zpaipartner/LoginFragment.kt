/*
 * Drives a phone-number login screen. A valid number enables a button that POSTs a JSON request
 * for a verification code, and typing a four-character code while the agreement box is checked
 * POSTs the number and code to a login endpoint. Both network calls run on Dispatchers.IO inside
 * lifecycleScope and return a VerificationResult, which the Main side turns into a short timed
 * message dialog. A successful login hands the number to the hosting activity and calls its
 * gotoGodotHome. Until a SharedPreferences flag is saved, a non-cancelable agreement dialog is
 * shown, and after a code request succeeds a 60-second countdown keeps the code button disabled.
 */
package com.quaratro.zpaipartner

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

/**
 * All view fields are lateinit and assigned in onCreateView, so the listeners and helpers below
 * may only run after that method has started.
 */
class LoginFragment : Fragment() {

    private lateinit var phoneEditText: TextInputEditText
    private lateinit var codeEditText: TextInputEditText
    private lateinit var getCodeButton: Button
    private lateinit var agreementCheckBox: CheckBox
    private lateinit var privateTextView: TextView
    private lateinit var protocolTextView: TextView
    /**
     * Assigned only in showAgreementDialog; onDialogAgreeClick dismisses it, and that method is
     * reachable only from this dialog's confirm button.
     */
    private lateinit var dialog :AlertDialog
    /**
     * Nullable so onDestroyView can cancel it whether or not a countdown was ever started; each
     * startCountdown call replaces the reference.
     */
    private var countdownTimer: CountDownTimer? = null

    /**
     * Shared by both login paths, the code request and onLoginSuccess; it is seeded from the
     * cached login info and overwritten from the input text before each request.
     */
    private var phoneNumber = ""
    private val countdownMillis = 60000L // 60 seconds
    private val tickIntervalMillis = 1000L // 1  second

    /**
     * The endpoint paths are appended directly to this value, so it must end with a slash; a JVM
     * system property overrides the built-in default.
     */
    private val baseUrl = System.getProperty("zpaipartner.baseUrl", "https://www.service.example/")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_login, container, false)

        // Initialize UI components
        phoneEditText = view.findViewById(R.id.phone_edit_text)
        codeEditText = view.findViewById(R.id.code_edit_text)
        getCodeButton = view.findViewById(R.id.get_code_button)
        agreementCheckBox = view.findViewById(R.id.agreement_check_box)
        privateTextView = view.findViewById(R.id.private_text_view)
        protocolTextView = view.findViewById(R.id.protocol_text_view)

        //if phoneNumber cached, fill into the input
        val loginInfo = (activity as ZPAIPartner).loginInfo
        // An empty cached number means none is stored; otherwise it prefills the input and seeds
        // phoneNumber.
        if(loginInfo.phoneNumber != ""){
            phoneEditText.setText(loginInfo.phoneNumber)
            phoneNumber = loginInfo.phoneNumber
        }
        // Initialize button state
        getCodeButton.isEnabled = isValidPhone(phoneEditText.text.toString())

        // Add phone number validation listener
        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val phone = s.toString()
                // Re-evaluated on every edit, so the button tracks the current text; for example,
                // deleting one digit of an 11-digit number disables it.
                getCodeButton.isEnabled = isValidPhone(phone)
            }
        })

        // Add code validation listener
        codeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val code = s.toString()
                // Only an exact length of 4 triggers login, so a fifth character does nothing,
                // while deleting a character and retyping it sends a new request.
                if (code.length == 4) {
                    if (agreementCheckBox.isChecked) {
                        // Re-read so the login uses the current input rather than the cached
                        // value.
                        phoneNumber = phoneEditText.text.toString() //update
                        // The coroutine is tied to the view lifecycle owner's scope; the network
                        // call runs on IO, and the result is handled back on Main.
                        lifecycleScope.launch {
                            val result = withContext(Dispatchers.IO) {
                                loginByPhone(requireContext(), phoneNumber, code)
                            }
                            when (result) {
                                is VerificationResult.Success -> {
                                    Log.e("##VerificationResult", "Verification successful. Code: ${result.value}")
                                    // The 1000 ms message is shown, and onLoginSuccess runs at
                                    // once without waiting for it to close.
                                    showTimedDialog(requireContext(), "验证通过", 1000)
                                    onLoginSuccess()
                                }

                                is VerificationResult.Error -> {
                                    Log.e("##VerificationResult", "Verification failed. Message: ${result.message}")
                                    // Reached for a non-2xx status, a nonzero retCode, or any
                                    // exception caught inside loginByPhone.
                                    showTimedDialog(requireContext(), "服务器繁忙")
                                }
                            }
                        }
                    } else {
                        // No request is sent; checking the box later retries through the checkbox
                        // listener below.
                        showTimedDialog(requireContext(), "请先同意协议")
                    }
                }
            }
        })

        // Setup checkboxes and clickable texts
        agreementCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Validate the code field here too since user could enter code first
                val code = codeEditText.text.toString()
                // Covers the order in which the code is typed before the box is checked; otherwise
                // it runs the same flow as the code watcher, with a different failure message.
                if (code.length == 4) {
                    phoneNumber = phoneEditText.text.toString() //update
                    lifecycleScope.launch {
                        val result = withContext(Dispatchers.IO) {
                            loginByPhone(requireContext(), phoneNumber, code)
                        }
                        when (result) {
                            is VerificationResult.Success -> {
                                Log.e("##VerificationResult", "Verification successful. Code: ${result.value}")
                                showTimedDialog(requireContext(), "验证通过", 1000)
                                onLoginSuccess()
                            }

                            is VerificationResult.Error -> {
                                Log.e("##VerificationResult", "Verification failed. Message: ${result.message}")
                                showTimedDialog(requireContext(), "验证失败")
                            }
                        }
                    }
                }
            }
        }

        // Setup buttons with correct IDs matching the XML layout
        protocolTextView.setOnClickListener {
            // The user agreement and the privacy policy open the same activity and differ only in
            // their docType extra.
            openUserAgreementScreen()
        }

        privateTextView.setOnClickListener {
            openPrivacyPolicyScreen()
        }

        getCodeButton.setOnClickListener {
            // Gate: no code is requested until the agreement box is checked.
            if (agreementCheckBox.isChecked) {
                // Network I/O runs on IO. The countdown starts only when requestVerifyCode succeeds;
                // on an error it has already told the user.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        phoneNumber = phoneEditText.text.toString()
                        // requestVerifyCode shows its own failure messages, so only a Success
                        // needs handling here.
                        val result = requestVerifyCode(requireContext(), phoneNumber)

                        withContext(Dispatchers.Main) {
                            if (result is VerificationResult.Success) startCountdown()
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            showTimedDialog(requireContext(), "服务器繁忙")
                        }
                    }
                }
            } else {
                showTimedDialog(requireContext(), "请先同意协议")
            }
        }

        // 从共享偏好中检查是否已经同意协议
        val sharedPref = activity?.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // A missing key defaults to false, so on first run the agreement dialog is shown.
        val isAgreed = sharedPref?.getBoolean("isAgreed", false)

        // 如果没有同意过协议弹出协议弹窗
        if (!isAgreed!!) {
            showAgreementDialog()
        }

        return view
    }

    // Function to handle phone number verification with additional parameters
    private suspend fun requestVerifyCode(
        context: Context,
        phoneNumber: String,
        url: String = "${baseUrl}logic/user/getVerifyCode",
    ): VerificationResult {
        return withContext(Dispatchers.IO) {
            try {
                // Create the URL connection
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json") // Add JSON header
                    connectTimeout = 15000 // Timeout in milliseconds
                    readTimeout = 15000
                    doOutput = true // Enable output stream
                }

                // Build the JSON body
                val jsonBody = """
            {
                "zpId": "$phoneNumber",
                "phoneNumber": "$phoneNumber"
            }
        """.trimIndent()

                // Write the JSON body to the connection output stream
                OutputStreamWriter(connection.outputStream).use { outputStreamWriter ->
                    outputStreamWriter.write(jsonBody)
                    // The use block closes the writer, which completes the request body before the
                    // response code is read.
                    outputStreamWriter.flush()
                }

                // Reading responseCode sends the request and blocks until the server answers or
                // the 15-second timeouts expire.
                val responseCode = connection.responseCode
                // For a non-2xx status it shows a message on Main, and the Error built as the
                // lambda's last expression becomes the return value.
                if (responseCode !in 200..299) {
                    Log.e("login", "##Server error: ${connection.responseCode}")
                    withContext(Dispatchers.Main) {
                        showTimedDialog(requireContext(), "服务器繁忙")
                        VerificationResult.Error("Server error: ${connection.responseCode}")
                        }
                } else {
                    // Parse the response
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    withContext(Dispatchers.Main) {
                        // The parser runs on Main because it may show a dialog.
                        VerificationResult.Success(parseVerifyCodeResponse(response))
                    }
                }
            } catch (e: Exception) {
                // Also catches JSONException from a malformed body or a missing retCode, so every
                // failure becomes Error rather than a throw, told like a server error.
                withContext(Dispatchers.Main) {
                    showTimedDialog(requireContext(), "服务器繁忙")
                }
                // Built outside the withContext block, so it is the value the IO block returns.
                VerificationResult.Error("Network error: ${e.localizedMessage}")
            }
        }
    }
    /**
     * Accepts 11 digits starting with 1 and then 3 to 9: "13812345678" matches, while
     * "12812345678" fails on its second digit and a leading plus sign fails the anchor. The
     * pattern is compiled again on each call.
     */
    private fun isValidPhone(phone: String) = Pattern.compile("^1[3-9]\\d{9}$").matcher(phone).matches()

    /**
     * Returns "OK" for every retCode, so the caller always receives Success; a nonzero retCode
     * only adds a failure message.
     */
    private fun parseVerifyCodeResponse(response: String): String {
        val json = JSONObject(response)
        // getInt throws JSONException when retCode is missing or not numeric; requestVerifyCode's
        // catch turns that into an Error.
        val retCode = json.getInt("retCode")
        if(retCode == 0){
            Log.e("login", "##get verify retCode is 0")
        } else{
            showTimedDialog(requireContext(), "获取验证码失败")
        }
        return "OK"
    }

    // Function to handle phone number verification with additional parameters
    private suspend fun loginByPhone(
        context: Context,
        phoneNumber: String,
        validateCode: String,
        url: String = "${baseUrl}logic/user/loginByPhone",
    ): VerificationResult {
        // Unlike requestVerifyCode it shows no dialogs itself; each caller chooses the message
        // from the returned result.
        return withContext(Dispatchers.IO) {
            try {
                // Create the URL connection
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json") // Add JSON header
                    connectTimeout = 15000 // Timeout in milliseconds
                    readTimeout = 15000
                    doOutput = true // Enable output stream
                }

                // Build the JSON body
                val jsonBody = """
            {
                "phoneNumber": "$phoneNumber",
                "code": "$validateCode"
            }
            """.trimIndent()

                // Write the JSON body to the connection output stream
                OutputStreamWriter(connection.outputStream).use { outputStreamWriter ->
                    outputStreamWriter.write(jsonBody)
                    outputStreamWriter.flush()
                }

                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    Log.e("verifyCode", "##Server error: ${connection.responseCode}")
                    VerificationResult.Error("Server error: ${connection.responseCode}")
                } else {
                    // Parse the response
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // Logs the whole response body at error level.
                    Log.e("##verifyCode", response)
                    val json = JSONObject(response)
                    // Only retCode 0 counts as success; any other value gives Error("FAIL"), and a
                    // missing retCode throws into the catch below.
                    val retCode = json.getInt("retCode")
                    if(retCode == 0){
                        VerificationResult.Success("OK")
                    }else{
                        Log.e("verifyCode", "##Server error: FAIL")
                        VerificationResult.Error("FAIL")
                    }
                }
            } catch (e: Exception) {
                // Covers connection failures, timeouts and JSON parsing errors alike, each
                // becoming an Error with the exception's message.
                VerificationResult.Error("Network error: ${e.localizedMessage}")
            }
        }
    }

    //登录成功
    private fun onLoginSuccess() {
        // Re-read from the input so the stored number matches what was typed when login succeeded.
        phoneNumber = phoneEditText.text.toString()
        val partner = activity as ZPAIPartner
        // The cast assumes the host activity is ZPAIPartner; any other host throws
        // ClassCastException. It is given the number and true before userId is set and navigation
        // begins.
        partner.saveLoginInfo(phoneNumber, true)
        partner.userId = phoneNumber
        partner.gotoGodotHome()

    }

    /**
     * The confirm button is enabled exactly while the dialog's checkbox is checked; its state
     * before the first toggle comes from the layout.
     */
    private fun setConfirmEnabled(btnConfirm: Button, checkBox: CompoundButton, isChecked: Boolean) {
        btnConfirm.isEnabled = isChecked
    }

    private fun setupAgreementLinks(textView: TextView) {
        // The text must contain both bracketed markers: indexOf returns -1 for a missing marker,
        // which gives setSpan a negative start and makes it throw.
        val text = textView.text.toString()
        val spannableString = SpannableString(text)

        // 查找 "《用户协议》" 和 "《隐私政策》" 的位置
        val protocolStart = text.indexOf("《用户协议》")
        val protocolEnd = protocolStart + "《用户协议》".length

        // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either edge.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openUserAgreementScreen()
            }
        }, protocolStart, protocolEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyStart = text.indexOf("《隐私政策》")
        val privacyEnd = privacyStart + "《隐私政策》".length

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openPrivacyPolicyScreen()
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView.text = spannableString
        // Without LinkMovementMethod, the ClickableSpans receive no touch events.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    // 打开隐私政策页面
    private fun openPrivacyPolicyScreen() {
        val intent = Intent(activity, PrivacyPolicyActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("docType", "PRIVATE")
        }
        // Request code 101 marks the privacy policy and 102 the user agreement.
        startActivityForResult(intent, 101)
    }

    // 打开用户协议页面
    private fun openUserAgreementScreen() {
        val intent = Intent(activity, PrivacyPolicyActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("docType", "AGREEMENT")
        }
        startActivityForResult(intent, 102)
    }

    /**
     * Saves the agreement before dismissing, and the dialog is non-cancelable, so after this point
     * it is not shown on later launches.
     */
    private fun onDialogAgreeClick(view: View) {
        saveAgreementState(true)  // 保存同意状态
        dialog.dismiss() // 关闭弹窗
    }

    private fun saveAgreementState(isAgreed: Boolean) {
        val sharedPref = activity?.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // Inside this Kotlin apply block, apply() resolves to the Editor's method, which updates
        // memory at once and writes to disk asynchronously.
        sharedPref?.edit()?.apply {
            putBoolean("isAgreed", isAgreed)
            apply() // 保存到 SharedPreferences
        }
    }
    // Helper function to show dialog
    private fun showAgreementDialog() {
        // Set up LayoutInflater and Dialog
        val inflater = LayoutInflater.from(activity)
        // A null root means layout parameters on the XML root are not applied; the AlertDialog
        // supplies the container.
        val dialogView = inflater.inflate(R.layout.dialog_agreement, null)

        // Create AlertDialog
        val builder = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)  // Non-cancelable dialog

        // Stored in the field so onDialogAgreeClick can dismiss this exact instance.
        dialog = builder.create()

        // 设置背景透明，以便自定义的布局能够完整显示
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Show the dialog
        dialog.show()


        // Set up views and listeners
        val agreeCheckBox: CheckBox = dialogView.findViewById(R.id.dialog_agree_check_box)
        val confirmButton: Button = dialogView.findViewById(R.id.dialog_confirm_button)
        val agreementText: TextView = dialogView.findViewById(R.id.dialog_agreement_text)

        // Handle checkbox state and confirm button logic
        agreeCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            setConfirmEnabled(confirmButton, buttonView, isChecked)
        }

        // Clicks come through only while the button is enabled, which means only while the
        // checkbox is checked.
        confirmButton.setOnClickListener {
            onDialogAgreeClick(it)
        }

        // Set up agreement text links
        setupAgreementLinks(agreementText)
    }

    /**
     * Builds a new Dialog on each call and schedules its own dismissal on the context's main
     * looper, so callers must be on the main thread when calling it.
     */
    private fun showTimedDialog(context: Context, message: String, duration: Long = 2000) {
        val dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_timed_message)
            findViewById<TextView>(R.id.timed_message_text).text = message
        }

        // 设置对话框背景透明，去除默认的背景样式
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // 设置显示位置为屏幕中央
        dialog.window?.setGravity(Gravity.CENTER)

        // 显示对话框
        dialog.show()

        // 延时指定时间后关闭对话框
        Handler(context.mainLooper).postDelayed({
            // The dismissal runs after the delay even if the fragment's view has been destroyed in
            // the meantime.
            dialog.dismiss()
        }, duration)
    }

    private fun startCountdown() {

        // Runs for 60000 ms with 1000 ms ticks, so the button counts down once per second.
        countdownTimer = object : CountDownTimer(countdownMillis, tickIntervalMillis) {
            // Called on every tick (interval)
            override fun onTick(millisUntilFinished: Long) {
                // Update button text with the remaining seconds
                val secondsLeft = millisUntilFinished / 1000
                // Integer division truncates; for example, 59400 ms left shows 59s.
                getCodeButton.text = "重新发送(${secondsLeft}s)"
                // Re-applied on each tick, so an edit in the phone watcher can enable the button
                // for at most about one tick.
                getCodeButton.isEnabled = false  // Disable button while counting down
            }

            // Restores the label and re-checks the number, so an edit made during the countdown
            // still decides the final state.
            override fun onFinish() {
                // When countdown finishes, reset button text and enable it
                getCodeButton.text = "发送验证码"
                // Re-enabled only for a valid number, as the phone watcher does.
                getCodeButton.isEnabled = isValidPhone(phoneEditText.text.toString())  // Enable the button again
            }
        }
        countdownTimer?.start()  // Start countdown timer
    }

    override fun onDestroyView() {
        // Cancelled before super so that no tick or finish callback touches the destroyed button.
        countdownTimer?.cancel()
        super.onDestroyView()
    }
}
