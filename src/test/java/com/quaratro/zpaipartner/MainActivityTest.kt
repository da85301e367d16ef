/*
 * Starts the capture screen with the Intent that AppPlugin sends, against fake cameras, and checks
 * what it returns through ImageSelectionHolder and its result. captureScreen leaves the permission
 * as it is; cameraScreen grants CAMERA first and waits until the camera is bound. Each test shuts
 * the camera provider down so the next one binds again from scratch.
 */
package com.quaratro.zpaipartner

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import devices.CameraDevices
import model.ImageSelectionHolder
import org.godotengine.godot.Dictionary
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/** The capture screen, started as AppPlugin starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun installCameras() = CameraDevices.install()

    @After
    fun shutDownCameras() {
        // Waits up to 10 seconds for the provider and then for its shutdown, so the next test
        // never sees a half-closed camera.
        ProcessCameraProvider.getInstance(app).get(10, TimeUnit.SECONDS).shutdownAsync().get(10, TimeUnit.SECONDS)
    }

    private fun captureScreen(vararg extras: Pair<String, Any>): MainActivity {
        val partner = launchApp()
        appPlugin().getImagesByCameraHistory(Dictionary().apply { putAll(extras) })
        // The Intent is taken from the call that the plugin made, so any extras it adds are
        // included.
        val intent = shadowOf(partner).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun cameraScreen(vararg extras: Pair<String, Any>): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return captureScreen(*extras).also { screen -> idleUntil { screen.camera != null } }
    }

    /**
     * A blank bitmap of the given size, compressed as JPEG at quality 90.
     */
    private fun jpeg(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun assertJpegOfSize(width: Int, height: Int, bytes: ByteArray) {
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(width to height, bitmap.width to bitmap.height)
    }

    private fun alertTitle() = latestDialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    private fun MainActivity.pinch(fromSpan: Float, toSpan: Float) {
        val downTime = SystemClock.uptimeMillis()
        fun touch(action: Int, span: Float, fingers: Int) {
            val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // Finger 0 sits at x = 160 - span/2 and finger 1 at 160 + span/2, so they are exactly
            // span apart. For example, span 100 puts them at 110 and 210.
            val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = 160f + (it * 2 - 1) * span / 2; y = 200f; pressure = 1f; size = 1f } }
            onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            shadowOf(mainLooper).idle()
        }
        touch(MotionEvent.ACTION_DOWN, fromSpan, 1)
        // The index of the second pointer is packed into the action bits.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan, 2)
        // The spread changes in ten equal steps. For example, 100 to 900 moves by 80 each step,
        // and the looper is idled after every event.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * step / 10, 2)
    }

    @Test
    fun shutterReturnsUprightScaledJpeg() {
        val screen = cameraScreen()
        screen.viewBinding.shutterButton.performClick()
        idleUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The back sensor's 640x480 frame, turned 90 degrees, with its longer side scaled to 1000.
        assertJpegOfSize(750, 1000, ImageSelectionHolder.photoBytes!!)
    }

    @Test
    fun galleryPickReturnsScaledJpegAndCancelKeepsTheScreen() {
        val screen = captureScreen("CameraMode" to "TRANSLATE")
        screen.viewBinding.galleryButton.performClick()
        var pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A cancelled pick leaves the screen open for another try.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertFalse(screen.isFinishing)

        // No stream is registered for this URI, so it cannot be read; the screen stays open and
        // returns nothing.
        val unreadable = Uri.parse("content://media/external/images/media/6")
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(unreadable))
        assertFalse(screen.isFinishing)

        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(screen.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg(400, 300)))
        screen.viewBinding.galleryButton.performClick()
        pick = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(screen.isFinishing)
        // A 400x300 pick comes back as 800x600.
        assertJpegOfSize(800, 600, ImageSelectionHolder.photoBytes!!)
    }

    @Test
    fun missingPermissionIsExplainedRequestedAndLeadsToSettings() {
        val screen = captureScreen()
        // The first dialog explains the camera need before any system request is made.
        assertEquals("需要拍照权限", alertTitle())
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(screen.mainLooper).idle()
        val request = shadowOf(screen).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)

        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(screen.mainLooper).idle()
        // After a denial the second dialog offers the app's settings page.
        assertEquals("权限未授予", alertTitle())
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(screen.mainLooper).idle()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:com.quaratro.zpaipartner", settings.dataString)

        screen.viewBinding.flashButton.performClick()
        // With no camera bound, the flash button leaves the flash off.
        assertFalse(screen.flashEnabled)
    }

    @Test
    fun flashSwitchAndPinchDriveTheCamera() {
        val screen = cameraScreen()
        val flash = screen.viewBinding.flashButton
        flash.performClick()
        // Drawable b is the on icon and a is the off icon, and the torch follows each one.
        assertEquals(R.drawable.b, shadowOf(flash.drawable).createdFromResId)
        idleUntil { screen.camera!!.cameraInfo.torchState.value == TorchState.ON }
        flash.performClick()
        assertEquals(R.drawable.a, shadowOf(flash.drawable).createdFromResId)
        idleUntil { screen.camera!!.cameraInfo.torchState.value == TorchState.OFF }

        screen.viewBinding.switchCameraButton.performClick()
        assertEquals(CameraSelector.LENS_FACING_FRONT, screen.camera!!.cameraInfo.lensFacing)

        // Spreading far beyond the range stops at MAX_ZOOM; pinching back in stops at 1.
        screen.pinch(100f, 900f)
        assertEquals(CameraDevices.MAX_ZOOM, screen.camera!!.cameraInfo.zoomState.value!!.zoomRatio)
        screen.pinch(900f, 100f)
        assertEquals(1f, screen.camera!!.cameraInfo.zoomState.value!!.zoomRatio)
    }

    @Test
    fun modeLabelsSetTitleAndBoldLabel() {
        val screen = captureScreen()
        val views = screen.viewBinding
        // Sentence mode is the default, with title string b. Translate mode uses c and dialog mode
        // uses a.
        assertEquals(screen.getString(R.string.b), views.modeTitleText.text)
        views.translateModeText.performClick()
        assertEquals(screen.getString(R.string.c), views.modeTitleText.text)
        assertEquals(Typeface.DEFAULT_BOLD, views.translateModeText.typeface)
        assertEquals(Typeface.DEFAULT, views.sentenceModeText.typeface)
        // Multi-select is hidden in translate mode and shown in dialog mode.
        assertEquals(View.INVISIBLE, views.multiSelectButton.visibility)
        views.dialogModeText.performClick()
        assertEquals(screen.getString(R.string.a), views.modeTitleText.text)
        assertEquals(Typeface.DEFAULT_BOLD, views.dialogModeText.typeface)
        assertEquals(View.VISIBLE, views.multiSelectButton.visibility)
    }

    @Test
    fun multiSelectShowsItsViewsAndConfirmFinishes() {
        val screen = captureScreen()
        val views = screen.viewBinding
        // The three views that multi-select mode shows and hides together.
        fun shown() = listOf(views.thumbnailFrame, views.imageCountText, views.confirmButton).map { it.visibility }
        views.multiSelectButton.performClick()
        assertEquals(List(3) { View.VISIBLE }, shown())
        views.multiSelectButton.performClick()
        assertEquals(List(3) { View.INVISIBLE }, shown())
        views.multiSelectButton.performClick()
        // The third click turns multi-select back on, and confirm then finishes with isFinish
        // true.
        views.confirmButton.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("isFinish", false))
    }

    @Test
    fun callerExtrasSetModeCountAndThumbnail() {
        // An ImageNum of 3 sets the count text, and the IconImage bytes fill the thumbnail, which
        // is shown turned 90 degrees.
        val screen = captureScreen("ImageNum" to 3, "IconImage" to jpeg(300, 200), "CameraMode" to "DIALOG", "isMultiSelectMode" to true)
        val views = screen.viewBinding
        assertEquals(screen.getString(R.string.a), views.modeTitleText.text)
        assertEquals("3", views.imageCountText.text)
        assertEquals(View.VISIBLE, views.thumbnailImage.visibility)
        assertEquals(90f, views.thumbnailImage.rotation)
    }
}
