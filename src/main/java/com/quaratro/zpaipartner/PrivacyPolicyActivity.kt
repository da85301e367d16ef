/*
 * Chooses the title and the text from the docType extra, then shows the text in a scrolling view
 * that is built in code, with no layout file.
 */
package com.quaratro.zpaipartner

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Document screen: shows the privacy policy (docType "PRIVATE") or the user agreement (docType
 * "AGREEMENT"). Back returns to the caller, which is told in onActivityResult.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the exact string "AGREEMENT" selects the agreement; any other value, or a missing
        // extra (null), shows the privacy policy.
        val isAgreement = intent.getStringExtra("docType") == "AGREEMENT"
        setTitle(if (isAgreement) R.string.user_agreement_title else R.string.privacy_policy_title)
        val textView = TextView(this).apply {
            setText(if (isAgreement) R.string.user_agreement else R.string.privacy_policy)
            setPadding(48, 48, 48, 48)
        }
        // The ScrollView is the whole content view, so text longer than the screen can scroll.
        setContentView(ScrollView(this).apply { addView(textView) })
    }
}
