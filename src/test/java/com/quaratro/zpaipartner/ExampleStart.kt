/*
 * Starts the app once and prints its view tree to standard output, indented two spaces per level,
 * followed by any dialog showing over it. The login server address printed is whatever the
 * zpaipartner.baseUrl system property holds.
 */
package com.quaratro.zpaipartner

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (tools/start.sh, not part of the test run): starts ZPAIPartner as the Android
 * launcher would and prints what the screen shows: each visible view with its id and text.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleStart {

    @Test
    fun start() {
        val app = launchApp()
        println("== ZPAIPartner started, login server ${System.getProperty("zpaipartner.baseUrl")}")
        printView(app.findViewById(android.R.id.content), "")
        // On a first start this is the agreement dialog; if nothing is showing, nothing more is
        // printed.
        latestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog over it")
            printView(it.window!!.decorView, "")
        }
    }

    private fun printView(view: View, indent: String) {
        // An invisible view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Only positive ids are printed. View.NO_ID is -1, and getResourceEntryName needs a real
        // resource id.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        // Empty text falls back to the hint, so empty input fields still show what they ask for.
        val text = (view as? TextView)?.let { " \"${it.text.ifEmpty { it.hint ?: "" }}\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
        }
    }
}
