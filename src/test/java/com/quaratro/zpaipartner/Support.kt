package com.quaratro.zpaipartner

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until the condition holds: network calls answer on real threads. */
fun idleUntil(condition: () -> Boolean) {
    // Each pass runs the queued main-looper tasks, tests the condition, then sleeps 20 ms; after
    // 15 s it fails with "timed out".
    val deadline = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** Starts the app as the launcher does. */
fun launchApp(): ZPAIPartner = Robolectric.buildActivity(ZPAIPartner::class.java).setup().get()

/** The plugin instance that the engine made, as the game reaches it. */
fun appPlugin() = GodotPluginRegistry.getPluginRegistry().getPlugin("AppPlugin") as AppPlugin

/** The signals the game received under that name. */
fun Godot.received(name: String) = emittedSignals.filter { it.name() == name }

/** The Dictionary that the game received with the last signal of that name. */
fun Godot.argument(name: String) = received(name).last().args()[0] as Map<*, *>

/**
 * This may be a dialog that has already been dismissed, which is why timedMessage also checks
 * isShowing.
 */
fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** The text of the timed message dialog that is showing, if any. */
fun timedMessage() = latestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.timed_message_text)?.text?.toString()
