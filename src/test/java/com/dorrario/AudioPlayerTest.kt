/*
 * Drives an audio player through audioCommand and reads it back through audioStatus, using
 * Robolectric's MediaPlayer shadow. wav writes a real WAV file so the player has a duration.
 * status and command wrap each bridge call through host.call. The tests check the state,
 * currentTime and duration maps across play, pause, stop and end, the DEVICE rejection, and that a
 * failed play can be retried.
 */
package com.dorrario

import com.dorrario.stubs.ReactHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    private val host = ReactHost()
    private val module = host.module

    /** Three seconds of 8 kHz mono 8-bit silence. */
    private fun wav(): File {
        // Data bytes = 8000 samples/s × 1 byte × 3 s = 24_000. The header gives PCM format, one
        // channel, 8000 Hz, byte rate 8000, block align 1 and 8 bits.
        val data = 24_000
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data)
        // Silence in unsigned 8-bit PCM is 128, which is -128 as a signed Kotlin byte.
        return File(host.context.cacheDir, "tone.wav").apply { writeBytes(header.array() + ByteArray(data) { -128 }) }
    }

    private fun status(id: String) = host.call { module.audioStatus(id, it.promise) }.value as Map<*, *>
    private fun command(command: String, payload: String = "{}") = host.call { module.audioCommand("a", command, payload, it.promise) }

    @Test
    fun playPauseResumeStopAndEnd() {
        val play = """{"src":"${wav().path}","startTime":1.5}"""
        command("play", play)
        host.idle()
        // startTime 1.5 seeks into the file, and the duration comes from the 3-second file.
        assertEquals(mapOf("state" to "playing", "currentTime" to 1.5, "duration" to 3.0), status("a"))
        command("pause")
        assertEquals("paused", status("a")["state"])
        command("play", play)
        assertEquals("playing", status("a")["state"])
        command("stop")
        // stop rewinds currentTime to 0 but keeps the duration.
        assertEquals(mapOf("state" to "stopped", "currentTime" to 0.0, "duration" to 3.0), status("a"))
        command("play", play)
        // Playing from 1.5 s ends after 1.5 s, so 3.5 s is enough to reach ended.
        host.pass(3_500)
        assertEquals("ended", status("a")["state"])
        // An id with no player reports destroyed with zeros rather than rejecting.
        assertEquals(mapOf("state" to "destroyed", "currentTime" to 0.0, "duration" to 0.0), status("b"))
        assertEquals("DEVICE", command("play", """{"src":"/etc/hostname"}""").code)
    }

    @Test
    fun playAgainAfterAFailureAndStatusWhilePreparing() {
        // The file is not there yet, so play fails; the same play, once it is there, plays it.
        val late = File(host.context.cacheDir, "late.wav")
        val playLate = """{"src":"${late.path}"}"""
        assertEquals("DEVICE", command("play", playLate).code)
        wav().renameTo(late)
        command("play", playLate)
        host.idle()
        assertEquals("playing", status("a")["state"])
        // As on a device, preparing takes time, and a call that its state does not allow errors the player.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val tone = wav()
        val play = """{"src":"${tone.path}"}"""
        // MediaInfo(3_000, 100) means a 3000 ms duration reached after a 100 ms preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.path), ShadowMediaPlayer.MediaInfo(3_000, 100))
        command("play", play)
        command("pause")
        // A pause during preparation reports paused, but the duration stays 0 until preparation
        // ends.
        assertEquals(mapOf("state" to "paused", "currentTime" to 0.0, "duration" to 0.0), status("a"))
        host.pass(200)
        // After 200 ms the 100 ms preparation has finished, so the duration is known and the
        // player is still paused.
        assertEquals(mapOf("state" to "paused", "currentTime" to 0.0, "duration" to 3.0), status("a"))
        command("play", play)
        assertEquals("playing", status("a")["state"])
    }
}
