/*
 * Stand-in for the device's microphone and encoder: Robolectric's MediaRecorder writes no file, so
 * this shadow (registered in robolectric.properties) creates the output file when recording starts
 * and, on stop, fills it with silence at 48 kbit/s for the time that passed.
 */
package com.dorrario.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    private var started = 0L

    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(0))
        started = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).appendBytes(ByteArray(((SystemClock.elapsedRealtime() - started) * 6).toInt()))
    }
}
