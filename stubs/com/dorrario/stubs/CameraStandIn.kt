/*
 * Stand-in for the device's camera hardware. Robolectric's camera2 shadows open a camera and
 * configure sessions, but no capture ever puts an image into an ImageReader. These shadows
 * (registered in robolectric.properties) keep every capture request, and deliver frames of the
 * picture that the run names into the ImageReaders that a request targets: a JPEG of the picture
 * for a still capture, and for the repeating request a YUV frame of it (its luminance plane, rows
 * padded) every 100 ms of the clock. addCamera registers a back camera with its characteristics.
 */
package com.dorrario.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraStandIn {
    /** What is in front of the lens. */
    @Volatile var picture: Bitmap? = null
    /** Every request that a session received, in order. */
    val requests = CopyOnWriteArrayList<CaptureRequest>()
    val sessions = CopyOnWriteArrayList<Session>()
    private val readers = ConcurrentHashMap<Surface, Frames>()

    /** A new run's back camera (4000x3000 sensor turned 90°, 12x digital zoom, its stream sizes); the last run's state goes. */
    fun addCamera(context: Context) {
        picture = null
        requests.clear()
        sessions.clear()
        readers.clear()
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 12f)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                // JPEG sizes go in under the blob format (0x21), preview sizes under 0x22.
                .addOutputSize(0x21, Size(4032, 3024)).addOutputSize(0x21, Size(2560, 1920))
                .addOutputSize(0x22, Size(1920, 1080)).addOutputSize(0x22, Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720)).addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                .build())
        }
        shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
    }

    @Implements(ImageReader::class)
    class Frames {
        @RealObject private lateinit var reader: ImageReader
        private val surface = Surface()
        private val queue = ConcurrentLinkedDeque<Image>()
        @Volatile private var listener: ImageReader.OnImageAvailableListener? = null
        @Volatile private var handler: Handler? = null
        @Volatile private var closed = false

        @Implementation
        fun getSurface(): Surface = surface.also { readers[it] = this }

        @Implementation
        fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
            this.listener = listener
            this.handler = handler
        }

        @Implementation
        fun acquireNextImage(): Image? = queue.pollFirst()

        @Implementation
        fun acquireLatestImage(): Image? = queue.pollLast().also { queue.clear() }

        @Implementation
        fun close() {
            closed = true
            readers.remove(surface)
        }

        fun deliver() {
            val scene = picture
            if (closed || scene == null) return
            queue.add(if (reader.imageFormat == ImageFormat.JPEG) jpeg(scene) else luminance(scene))
            // With no handler no listener is called, unlike ImageReader, which then uses the
            // looper of the thread that set the listener.
            handler?.post { listener?.onImageAvailable(reader) }
        }

        private fun jpeg(scene: Bitmap): Image {
            val bytes = ByteArrayOutputStream().also { scene.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
            // Sized as the picture, not as the reader, whose size a real camera's JPEG would
            // match.
            return Frame(ImageFormat.JPEG, scene.width, scene.height, bytes, 0, 0)
        }

        private fun luminance(scene: Bitmap): Image {
            val width = reader.width
            val height = reader.height
            val rowStride = width + 16
            val scaled = Bitmap.createScaledBitmap(scene, width, height, true)
            val bytes = ByteArray(rowStride * height)
            for (y in 0 until height) for (x in 0 until width) {
                val color = scaled.getPixel(x, y)
                bytes[y * rowStride + x] = ((299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000).toByte()
            }
            // One plane only, where a real YUV_420_888 image also carries U and V planes; rows are
            // padded 16 bytes past the width, so a 640-wide frame has a row stride of 656.
            return Frame(ImageFormat.YUV_420_888, width, height, bytes, rowStride, 1)
        }
    }

    private class Frame(
        private val format: Int,
        private val width: Int,
        private val height: Int,
        private val bytes: ByteArray,
        private val rowStride: Int,
        private val pixelStride: Int,
    ) : Image() {
        private val timestamp = SystemClock.elapsedRealtimeNanos()
        override fun getFormat() = format
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride(): Int = this@Frame.rowStride
            override fun getPixelStride(): Int = this@Frame.pixelStride
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        })
        /**
         * Does nothing, unlike Image.close, after which the image's planes can no longer be read.
         */
        override fun close() = Unit
    }

    @Implements(CameraCaptureSessionImpl::class)
    class Session : ShadowCameraCaptureSessionImpl() {
        @Volatile private var repeating: CaptureRequest? = null
        @Volatile var closed = false
            private set

        init {
            sessions.add(this)
        }

        @Implementation
        override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            requests.add(request)
            deliver(request)
            return super.capture(request, callback, handler)
        }

        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            requests.add(request)
            repeating = request
            // With a null handler no frames come, where a real session uses the calling thread's
            // looper; frames also keep coming after stopRepeating, since only close or a new
            // repeating request ends them.
            handler?.postDelayed(object : Runnable {
                override fun run() {
                    if (closed || repeating !== request) return
                    deliver(request)
                    handler.postDelayed(this, 100)
                }
            }, 100)
            return super.setRepeatingRequest(request, callback, handler)
        }

        @Implementation
        override fun close() {
            closed = true
            super.close()
        }

        private fun deliver(request: CaptureRequest) = request.targets.forEach { readers[it]?.deliver() }
    }
}
