/*
 * Answers the system audio picker and camera app intents with files written to the cache. picked
 * returns a content URI as the picker would. chooseAudioFile is expected to copy supported audio
 * into the cache with its name and size and to refuse other types. takePhoto is expected to reject
 * CANCELLED on cancel or on an empty result, and otherwise to return the file the camera app wrote
 * into EXTRA_OUTPUT.
 */
package com.dorrario

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.dorrario.stubs.ReactHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The system picker and camera app are the device's: the tests answer their intents. */
@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private val host = ReactHost()
    private val module = host.module

    private fun picked(name: String, bytes: ByteArray) =
        FileProvider.getUriForFile(host.context, "com.dorrario.files", File(host.context.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun audioPickerCopiesSupportedFormatsOnly() {
        val call = host.start { module.chooseAudioFile(it.promise) }
        host.idle()
        assertEquals("audio/*", host.answer(Activity.RESULT_OK, Intent().setData(picked("lecture.MP3", ByteArray(100)))).type)
        @Suppress("UNCHECKED_CAST")
        val info = host.await(call).value as Map<String, Any?>
        assertEquals("lecture.MP3", info["name"])
        assertEquals(100.0, info["size"])
        // The name keeps "MP3" while the copy ends in lower-case .mp3.
        assertTrue((info["path"] as String).let { it.startsWith(host.context.cacheDir.path) && it.endsWith(".mp3") })

        val text = host.start { module.chooseAudioFile(it.promise) }
        host.idle()
        host.answer(Activity.RESULT_OK, Intent().setData(picked("notes.txt", ByteArray(5))))
        // Only code and message are compared, leaving out the other error fields.
        assertEquals(mapOf("code" to "PICKER", "message" to "支持 MP3、M4A、AAC、WAV 音频"),
            host.await(text).error!!.filterKeys { it == "code" || it == "message" })
    }

    @Test
    fun takePhotoThroughTheCameraApp() {
        val photo = host.start { module.takePhoto(it.promise) }
        host.idle()
        val started = host.answer(Activity.RESULT_CANCELED)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        assertEquals("CANCELLED", host.await(photo).code)

        val empty = host.start { module.takePhoto(it.promise) }
        host.idle()
        // RESULT_OK with nothing written to the output still rejects CANCELLED.
        host.answer(Activity.RESULT_OK)
        assertEquals("CANCELLED", host.await(empty).code)

        val taken = host.start { module.takePhoto(it.promise) }
        host.idle()
        // Plays the camera app: writes 10 bytes into the URI the module passed, which must be the
        // app's FileProvider.
        host.answer(Activity.RESULT_OK) { intent ->
            @Suppress("DEPRECATION")
            val output = intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertTrue(output.toString().startsWith("content://com.dorrario.files/"))
            host.context.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(10)) }
        }
        assertEquals(10L, File(host.await(taken).value as String).length())
    }
}
