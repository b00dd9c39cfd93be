/*
 * Stand-in for the device's media decoder: tells Robolectric's MediaPlayer, which decodes nothing,
 * how long each file that is played lasts, worked out from the file's WAV header. Files of other
 * kinds stay unknown, and the player refuses them. ReactHost installs it.
 */
package com.dorrario.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object MediaDecoderStandIn {
    fun install() = ShadowMediaPlayer.setMediaInfoProvider { source ->
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        wavMillis(File(path))?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
    }

    /** A RIFF/WAVE file's length: its data chunk's size over the byte rate in its fmt chunk. */
    private fun wavMillis(file: File): Int? {
        val bytes = if (file.isFile) file.readBytes() else return null
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        fun name(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
        if (bytes.size < 12 || name(0) != "RIFF" || name(8) != "WAVE") return null
        var at = 12
        var byteRate = 0
        while (at + 8 <= bytes.size) {
            val size = header.getInt(at + 4)
            if (name(at) == "fmt ") byteRate = header.getInt(at + 16)
            if (name(at) == "data" && byteRate > 0) return (size * 1000L / byteRate).toInt()
            at += 8 + size + (size and 1)
        }
        return null
    }
}
