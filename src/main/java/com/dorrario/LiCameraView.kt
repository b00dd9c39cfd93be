/*
 * Shows a Camera2 preview for React Native in a TextureView, takes still JPEG photos and can
 * optionally read QR codes from live frames. Attach, surface availability and host resume post
 * `open()` to the `handler` thread, and detach, pause and surface loss post `close()`; camera
 * objects are created, used and closed inside tasks posted to that thread. `open()` picks a lens
 * and stream sizes and builds the image readers, then opens the device and configures a session
 * whose repeating preview request is later changed by zoom and tap-to-focus. The companion's weak
 * `active` reference lets module calls reach whichever view currently has an open camera, and
 * results go back to JavaScript as promises or as events: `topCameraReady`, `topCameraError` and
 * `topCode`.
 */
package com.dorrario

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

class LiCameraView(private val react: ThemedReactContext) :
    FrameLayout(react),
    TextureView.SurfaceTextureListener,
    LifecycleEventListener {
    private val texture = TextureView(react)
    private val thread = HandlerThread("li-camera").apply { start() }
    private val handler = Handler(thread.looper)
    // Incremented on every open/close so callbacks from an earlier camera session are ignored.
    private var generation = 0
    /**
     * Written on the UI thread by the attach, detach and dispose callbacks, and read by `open()`
     * and `restart()` on the handler thread.
     */
    private var attached = false
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * Kept so `setZoom` and tap-to-focus can change the running preview request and resubmit it.
     */
    private var previewBuilder: CaptureRequest.Builder? = null
    private var jpeg: ImageReader? = null
    private var frames: ImageReader? = null
    /**
     * True between `openCamera` and the device callback, so that repeated `open()` calls from
     * resume, attach and surface events don't open the device twice.
     */
    private var opening = false
    /**
     * At most one still capture is pending at a time; it is resolved by the JPEG reader's listener
     * or rejected on failure or close.
     */
    private var capture: Promise? = null
    private var sensor: Rect? = null
    /**
     * Sensor rotation in degrees. It defaults to 90 until `open()` reads the real value.
     */
    private var orientation = 90
    private var maxZoom = 1f
    private var zoom = 1f
    /**
     * Latched after the first decoded code so only one `topCode` is sent. Only the `scanEnabled`
     * setter resets it.
     */
    private var scanned = false
    private var lastScan = 0L
    var flash = "off"

    var position: String = "back"
        set(value) {
            if (field == value) return
            field = value
            restart()
        }

    var scanEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            scanned = false
            restart()
        }

    init {
        addView(texture, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        texture.surfaceTextureListener = this
        react.addLifecycleEventListener(this)
    }

    private fun emit(name: String, data: WritableMap = Arguments.createMap()) {
        // Events are dispatched on the UI queue thread. A view without a React tag (`NO_ID`) has
        // no event target, so the event is dropped.
        react.runOnUiQueueThread {
            if (id == View.NO_ID) return@runOnUiQueueThread
            val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(react, id) ?: return@runOnUiQueueThread
            dispatcher.dispatchEvent(object : Event<CameraEvent>(UIManagerHelper.getSurfaceId(this@LiCameraView), this@LiCameraView.id) {
                override fun getEventName(): String = name
                override fun getEventData(): WritableMap = data
            })
        }
    }

    private fun error(message: String) {
        emit("topCameraError", Arguments.createMap().apply { putString("message", message) })
    }

    private fun restart() {
        // Runs as a single task on the camera thread, so the old session is fully closed before
        // the new lens or streams are opened.
        handler.post {
            close()
            if (attached && texture.isAvailable) open()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // If the surface is not ready yet, `onSurfaceTextureAvailable` opens the camera later.
        if (texture.isAvailable) handler.post { open() }
    }

    override fun onDetachedFromWindow() {
        attached = false
        handler.post { close() }
        super.onDetachedFromWindow()
    }

    fun dispose() {
        attached = false
        react.removeLifecycleEventListener(this)
        // `quitSafely` runs in the same task after `close()`, so the queued tasks ahead of it
        // still finish first.
        handler.post {
            close()
            thread.quitSafely()
        }
    }

    override fun onHostResume() {
        // Only the `attached` flag is checked here, because `open()` itself skips opening when the
        // surface is missing or the camera is already open.
        if (attached) handler.post { open() }
    }

    override fun onHostPause() {
        handler.post { close() }
    }

    override fun onHostDestroy() = dispose()

    private fun close() {
        // Bumping `generation` makes every callback captured by an earlier `open()` compare
        // unequal and drop its result.
        generation += 1
        opening = false
        session?.close()
        session = null
        camera?.close()
        camera = null
        jpeg?.close()
        jpeg = null
        frames?.close()
        frames = null
        // The companion only forgets this view if it is the one registered, so closing an old view
        // can't unhook a newer one.
        if (active.get() == this) active.clear()
        // The JPEG reader the capture was waiting on is gone, so the pending promise is rejected
        // now instead of hanging.
        capture?.reject("CAMERA", "拍照已中断，请重新拍摄")
        capture = null
    }

    private fun open() {
        // Guards against double opens and opening without a window or surface.
        if (camera != null || opening || !attached || !texture.isAvailable) return
        if (ContextCompat.checkSelfPermission(react, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            error("请在系统设置中允许相机访问")
            return
        }
        // `run` is the token for this attempt; each callback below compares it with `generation`
        // and ignores itself if a close or reopen happened meanwhile.
        val run = generation + 1
        generation = run
        try {
            val manager = react.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val wanted = if (position == "front") CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            // Uses the first camera that faces the requested way, falls back to any camera, and
            // throws into the catch below if the device has none.
            val id = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == wanted
            } ?: manager.cameraIdList.firstOrNull() ?: throw IllegalStateException("未找到相机")
            val info = manager.getCameraCharacteristics(id)
            sensor = info.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            // The zoom limit is capped at 10 even if the sensor reports a higher digital zoom.
            maxZoom = (info.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f).coerceAtMost(10f)
            zoom = 1f
            orientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            val map = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val pictures = map.getOutputSizes(ImageFormat.JPEG).sortedByDescending { it.width.toLong() * it.height }
            // Sizes are sorted by area, largest first, so this takes the largest one with both
            // sides at most 2560: e.g. 4032x3024 is skipped and 2560x1920 is picked. If none fit,
            // it takes the smallest.
            val photoSize = pictures.firstOrNull { it.width <= 2560 && it.height <= 2560 } ?: pictures.last()
            val reader = ImageReader.newInstance(photoSize.width, photoSize.height, ImageFormat.JPEG, 2)
            reader.setOnImageAvailableListener({ images ->
                val image = runCatching { images.acquireNextImage() }.getOrNull() ?: return@setOnImageAvailableListener
                // Images from a session that has since been closed or replaced are released
                // unused.
                if (run != generation) {
                    image.close()
                    return@setOnImageAvailableListener
                }
                // The promise is taken and cleared before saving, so a second image can't resolve
                // the same promise again.
                val promise = capture
                capture = null
                try {
                    if (promise != null) {
                        try {
                            val data = image.planes[0].buffer
                            val bytes = ByteArray(data.remaining())
                            data.get(bytes)
                            // The raw JPEG goes to a uniquely named cache file and is synced to
                            // disk before `LiImageFiles.normalize` reads it. The promise is then
                            // resolved with `saved.path`, and the raw file is deleted.
                            val raw = File(react.cacheDir, "li-camera-${UUID.randomUUID()}.jpg")
                            raw.outputStream().use {
                                it.write(bytes)
                                it.fd.sync()
                            }
                            val saved = LiImageFiles.normalize(react, Uri.fromFile(raw))
                            raw.delete()
                            promise.resolve(saved.path)
                        } catch (e: Exception) {
                            promise.reject("CAMERA", "照片未能保存，请重拍")
                        }
                    }
                } finally {
                    image.close()
                }
            }, handler)
            jpeg = reader
            val previews = map.getOutputSizes(SurfaceTexture::class.java)
            // Takes the largest preview size with both sides at most 1280: 1280x720 (921600 px)
            // beats 960x720 (691200 px). If no size fits, it takes the last entry.
            val previewSize = previews.filter { it.width <= 1280 && it.height <= 1280 }.maxByOrNull { it.width * it.height } ?: previews.last()
            texture.surfaceTexture!!.setDefaultBufferSize(previewSize.width, previewSize.height)
            // The YUV stream is only added when scanning is on and a size with both sides at most
            // 1280 exists; otherwise scanning does nothing.
            if (scanEnabled) {
                val readable = map.getOutputSizes(ImageFormat.YUV_420_888)
                    .filter { it.width <= 1280 && it.height <= 1280 }
                    .maxByOrNull { it.width * it.height }
                if (readable != null) {
                    val analysis = ImageReader.newInstance(readable.width, readable.height, ImageFormat.YUV_420_888, 2)
                    analysis.setOnImageAvailableListener({ images -> decode(images) }, handler)
                    frames = analysis
                }
            }
            opening = true
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(opened: CameraDevice) {
                    // The device opened for a stale attempt is closed right away so it doesn't
                    // hold the camera.
                    if (run != generation) {
                        opened.close()
                        return
                    }
                    opening = false
                    if (!attached) {
                        opened.close()
                        return
                    }
                    camera = opened
                    // Registers this view as the target of the companion's `take` and `setZoom`.
                    active = WeakReference(this@LiCameraView)
                    val preview = Surface(texture.surfaceTexture)
                    // Every output must be declared when the session is created; the JPEG surface
                    // is included even though only `take` ever targets it.
                    val targets = mutableListOf(preview, jpeg!!.surface)
                    frames?.let { targets.add(it.surface) }
                    opened.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(next: CameraCaptureSession) {
                            // A session that finishes configuring after its device was replaced or
                            // closed is discarded.
                            if (camera != opened) {
                                next.close()
                                return
                            }
                            session = next
                            try {
                                val builder = opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                                previewBuilder = builder
                                builder.apply {
                                    // The repeating request feeds the preview and, when present,
                                    // the scanner, but never the JPEG reader, so images arrive
                                    // there only for photos.
                                    addTarget(preview)
                                    frames?.let { addTarget(it.surface) }
                                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                }
                                next.setRepeatingRequest(builder.build(), null, handler)
                                emit("topCameraReady", Arguments.createMap().apply { putDouble("maxZoom", maxZoom.toDouble()) })
                                // `post` runs on the UI thread, which `setTransform` needs.
                                post { fitPreview(previewSize.width, previewSize.height) }
                            } catch (e: Exception) {
                                error("相机预览未能启动")
                            }
                        }

                        override fun onConfigureFailed(next: CameraCaptureSession) {
                            error("相机配置失败，请重新打开")
                        }
                    }, handler)
                }

                override fun onDisconnected(opened: CameraDevice) {
                    // The device is closed even for a stale attempt; state is only cleared and
                    // reported if this attempt is still current.
                    opened.close()
                    if (run != generation) return
                    camera = null
                    opening = false
                    error("相机已断开")
                }

                override fun onError(opened: CameraDevice, code: Int) {
                    opened.close()
                    if (run != generation) return
                    camera = null
                    opening = false
                    error("相机暂不可用，请关闭其他相机后重试")
                }
            }, handler)
        } catch (e: Exception) {
            opening = false
            // `close()` bumps `generation` and releases the readers made so far, so late callbacks
            // from this failed attempt are ignored.
            close()
            error("无法打开相机，请在系统设置中检查权限")
        }
    }

    /**
     * Display rotation in degrees; 0 when no activity is available.
     */
    private fun rotation(): Int =
        when (react.currentActivity?.windowManager?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

    /**
     * Scales the buffer to cover the view with its center kept, then undoes the display rotation.
     * Example: sensor 90 and display 0 give delta 90, so a 1280x720 buffer counts as 720x1280. A
     * 1080x2340 view gives scale = max(1.5, 1.828) = 1.828, so x is stretched by 1.219 and y by 1,
     * cropping the sides.
     */
    private fun fitPreview(width: Int, height: Int) {
        val delta = ((orientation - rotation()) + 360) % 360
        val turned = delta % 180 == 90
        val w = if (turned) height else width
        val h = if (turned) width else height
        val scale = max(this.width.toFloat() / w, this.height.toFloat() / h)
        texture.setTransform(Matrix().apply {
            setScale(w * scale / this@LiCameraView.width, h * scale / this@LiCameraView.height, this@LiCameraView.width / 2f, this@LiCameraView.height / 2f)
            postRotate(-rotation().toFloat(), this@LiCameraView.width / 2f, this@LiCameraView.height / 2f)
        })
    }

    /**
     * Centered crop for the current zoom. For a 4000x3000 array at the origin with zoom 2, it
     * returns Rect(1000, 750, 3000, 2250). It returns null before any sensor has been read.
     */
    private fun crop(): Rect? {
        val active = sensor ?: return null
        val width = (active.width() / zoom).toInt()
        val height = (active.height() / zoom).toInt()
        val left = active.left + (active.width() - width) / 2
        val top = active.top + (active.height() - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    private fun setZoom(value: Double, promise: Promise) {
        handler.post {
            try {
                require(value.isFinite())
                // Values are clamped to [1, maxZoom], so 15 becomes 8 on an 8x sensor. NaN or
                // infinite input fails the `require`. With no configured session, the `!!` throws.
                // Both cases reject with ZOOM.
                zoom = value.toFloat().coerceIn(1f, maxZoom)
                val request = previewBuilder!!
                request.set(CaptureRequest.SCALER_CROP_REGION, crop())
                session!!.setRepeatingRequest(request.build(), null, handler)
                promise.resolve(Arguments.createMap().apply { putDouble("zoom", zoom.toDouble()) })
            } catch (e: Exception) {
                promise.reject("ZOOM", "相机变焦失败，请重新打开相机")
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // The tap is turned into fractions of the view on the UI thread; the work with the
            // crop is done on the camera thread.
            val x = event.x / width
            val y = event.y / height
            handler.post {
                try {
                    val active = crop() ?: return@post
                    // The sensor is rotated relative to the view, so screen axes are swapped.
                    val px = active.left + y * active.width()
                    val py = active.top + (1 - x) * active.height()
                    // The square's half-side is 1/12 of the crop's shorter side (125 here). The
                    // clamping keeps at least one pixel inside the crop.
                    val size = (min(active.width(), active.height()) / 12).coerceAtLeast(1)
                    val focus = Rect(
                        (px.toInt() - size).coerceIn(active.left, active.right - 1),
                        (py.toInt() - size).coerceIn(active.top, active.bottom - 1),
                        (px.toInt() + size).coerceIn(active.left + 1, active.right),
                        (py.toInt() + size).coerceIn(active.top + 1, active.bottom)
                    )
                    previewBuilder?.let {
                        it.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(MeteringRectangle(focus, MeteringRectangle.METERING_WEIGHT_MAX)))
                        it.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                        it.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                        // The START trigger goes out in a single capture. The repeating request is
                        // then set back to IDLE so the trigger isn't resent every frame. AUTO mode
                        // and the region stay on the builder, so later zoom requests keep them.
                        session?.capture(it.build(), null, handler)
                        it.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                        session?.setRepeatingRequest(it.build(), null, handler)
                    }
                } catch (e: Exception) {
                    // Tap-to-focus is best effort.
                }
            }
        }
        // Every event is consumed; otherwise the view would not receive the ACTION_UP that follows
        // ACTION_DOWN.
        return true
    }

    private fun take(promise: Promise) {
        handler.post {
            try {
                // Rejects a second photo while one is pending, and any photo before the session is
                // configured.
                if (capture != null || camera == null || session == null) throw IllegalStateException("相机尚未就绪")
                capture = promise
                val request = camera!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                request.addTarget(jpeg!!.surface)
                // Back camera: sensor 90 at display 90 gives 0. Front camera: the display rotation
                // is added instead, so sensor 270 at display 90 gives 0.
                val rotated = if (position == "front") (orientation + rotation()) % 360 else (orientation - rotation() + 360) % 360
                request.set(CaptureRequest.JPEG_ORIENTATION, rotated)
                request.set(CaptureRequest.SCALER_CROP_REGION, crop())
                request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                // Only the exact value "on" fires the flash; any other value leaves the flash mode
                // unset.
                if (flash == "on") request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE)
                session!!.capture(request.build(), object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                        capture?.reject("CAMERA", "拍照失败，请重试")
                        capture = null
                    }
                }, handler)
            } catch (e: Exception) {
                // The pending capture is cleared only if it is this promise, so a rejected
                // duplicate call doesn't drop an earlier capture still in progress.
                if (capture === promise) capture = null
                promise.reject("CAMERA", e.message ?: "相机尚未就绪")
            }
        }
    }

    private fun decode(images: ImageReader) {
        // Always takes the newest frame. The `finally` closes it, so the reader's two buffers are
        // never exhausted.
        val image = runCatching { images.acquireLatestImage() }.getOrNull() ?: return
        try {
            val now = SystemClock.elapsedRealtime()
            // Frames are decoded at most once every 400 ms, and not at all after a code was found.
            if (scanned || now - lastScan < 400) return
            lastScan = now
            val plane = image.planes[0]
            // Copies only the luminance plane into a tightly packed width*height array, reading
            // through `rowStride` and `pixelStride` so row padding and interleaved layouts are
            // skipped.
            val bytes = ByteArray(image.width * image.height)
            val source = plane.buffer
            for (y in 0 until image.height) {
                for (x in 0 until image.width) {
                    bytes[y * image.width + x] = source.get(y * plane.rowStride + x * plane.pixelStride)
                }
            }
            val luminance = PlanarYUVLuminanceSource(bytes, image.width, image.height, 0, 0, image.width, image.height, false)
            // Decoding is limited to QR codes. `decode` throws when no code is found, and the
            // catch ignores it.
            val reader = MultiFormatReader().apply {
                setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
            }
            val result = reader.decode(BinaryBitmap(HybridBinarizer(luminance)))
            scanned = true
            emit("topCode", Arguments.createMap().apply { putString("value", result.text) })
        } catch (e: Exception) {
            // Frames without a readable code are skipped.
        } finally {
            image.close()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Posted so `open()` runs on the camera thread like every other open and close.
        handler.post { open() }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        handler.post { close() }
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera
        // close has been queued.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    /**
     * Serves as the type argument of the anonymous events built in `emit`, which supply their own
     * event name.
     */
    private class CameraEvent : Event<CameraEvent>() {
        override fun getEventName(): String = "topCameraReady"
    }

    companion object {
        var active = WeakReference<LiCameraView>(null)

        /**
         * `take` returns Unit, so the rejection only runs when no view is registered.
         */
        fun take(promise: Promise) {
            active.get()?.take(promise) ?: promise.reject("CAMERA", "相机尚未就绪，请重新打开")
        }

        fun setZoom(value: Double, promise: Promise) {
            active.get()?.setZoom(value, promise) ?: promise.reject("CAMERA", "相机尚未就绪")
        }
    }
}
