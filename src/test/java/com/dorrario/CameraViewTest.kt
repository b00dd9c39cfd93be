/*
 * Mounts the module's camera view on a camera registered through CameraStandIn and checks what it
 * emits and sends. With CAMERA not granted, every open attempt reports topCameraError and photos
 * reject CAMERA. With it granted, the tests check the ready event, capture, zoom clamping, session
 * closing on drop, QR scanning emitting one topCode, and tap-to-focus. ready waits on host.events
 * and code renders a QR picture for CameraStandIn.picture to show.
 */
package com.dorrario

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.SystemClock
import android.view.MotionEvent
import com.dorrario.stubs.CameraStandIn
import com.dorrario.stubs.ReactHost
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraViewTest {
    /**
     * The camera is registered before any view or module call needs it.
     */
    private val host = ReactHost().apply { CameraStandIn.addCamera(context) }
    private val module = host.module

    private fun grant() = shadowOf(host.activity.application).grantPermissions(Manifest.permission.CAMERA)
    private fun ready(view: LiCameraView): Map<String, Any?> {
        // Waits until the event arrives; single then also fails if it came more than once.
        host.until { host.events.any { it.first == "topCameraReady" } }
        return host.events.single { it.first == "topCameraReady" }.second
    }

    /** A QR code of the text, black on white, in the middle of a 1280x720 picture. */
    private fun code(text: String): Bitmap {
        // The 400×400 code sits centred: (1280 − 400) / 2 = 440 and (720 − 400) / 2 = 160.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        return Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            for (x in 0 until 400) for (y in 0 until 400) if (matrix[x, y]) setPixel(440 + x, 160 + y, Color.BLACK)
        }
    }

    @Test
    fun mountingWithoutPermissionReportsAnError() {
        host.mount(2, mapOf("devicePosition" to "back"))
        host.until { host.events.isNotEmpty() }
        // Each attempt to open (on resume, on the surface) reports the missing permission.
        assertTrue(host.events.all { it.first == "topCameraError" && it.second["message"] == "请在系统设置中允许相机访问" })
        // No camera is open, so capture rejects with CAMERA.
        assertEquals("CAMERA", host.call { module.takeCameraPhoto(it.promise) }.code)
    }

    @Test
    fun previewPhotoAndZoom() {
        grant()
        // Zoom also rejects CAMERA before any view is mounted.
        assertEquals("CAMERA", host.call { module.cameraSetZoom(2.0, it.promise) }.code)
        val view = host.mount(2, mapOf("devicePosition" to "back", "flash" to "on"))
        // maxZoom reaches the ready event from the registered camera.
        assertEquals(10.0, ready(view)["maxZoom"])

        CameraStandIn.picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val photo = File(host.call { module.takeCameraPhoto(it.promise) }.value as String)
        assertTrue(photo.path.startsWith(host.context.cacheDir.path))
        val saved = BitmapFactory.decodeFile(photo.path)
        assertEquals(640 to 480, saved.width to saved.height)
        assertTrue(Color.red(saved.getPixel(320, 240)) > 200)
        // With flash "on", the last capture request uses FLASH_MODE_SINGLE.
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, CameraStandIn.requests.last()[CaptureRequest.FLASH_MODE])

        assertEquals(mapOf("zoom" to 3.0), host.call { module.cameraSetZoom(3.0, it.promise) }.value)
        // Zoom is clamped to maxZoom: 99 becomes 10.
        assertEquals(mapOf("zoom" to 10.0), host.call { module.cameraSetZoom(99.0, it.promise) }.value)

        // Dropping the view closes every session, after which capture rejects again.
        host.cameraManager.onDropViewInstance(view)
        host.until { CameraStandIn.sessions.all { it.closed } }
        assertEquals("CAMERA", host.call { module.takeCameraPhoto(it.promise) }.code)
    }

    @Test
    fun scanEmitsOneCodeAndTapFocuses() {
        grant()
        CameraStandIn.picture = code("student-42")
        val view = host.mount(4, mapOf("scanEnabled" to true))
        ready(view)
        // Two seconds of frames in 200 ms steps give the scanner time to read the code.
        repeat(10) { host.pass(200) }
        host.until { host.events.any { it.first == "topCode" } }
        // 2.5 more seconds of frames showing the same code must add no second topCode.
        repeat(5) { host.pass(500) }
        host.idle()
        assertEquals(listOf(mapOf("value" to "student-42")), host.events.filter { it.first == "topCode" }.map { it.second })

        // Requests are counted before the tap so only the tap's requests are checked. Down and up
        // at (10, 10) must send at least two, with exactly one AF trigger START.
        val sent = CameraStandIn.requests.size
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        host.until { CameraStandIn.requests.size >= sent + 2 }
        val triggers = CameraStandIn.requests.drop(sent).map { it[CaptureRequest.CONTROL_AF_TRIGGER] }
        assertEquals(1, triggers.count { it == CameraMetadata.CONTROL_AF_TRIGGER_START })
    }
}
