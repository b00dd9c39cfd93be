/*
 * Calls the module's device methods directly or through host.call and checks the files, window
 * flags and clipboard they change. storageSync is synchronous and answers with a JSON string. The
 * other methods settle a promise that ReactHost records as a value or an error code. Paths are
 * accepted only inside the cache or LiDeviceModule.root. The credential file is checked for its
 * stored text, its removal and how damage is handled.
 */
package com.dorrario

import android.content.ClipboardManager
import android.content.Context
import android.view.WindowManager
import com.dorrario.stubs.ReactHost
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceModuleTest {
    private val host = ReactHost()
    private val module = host.module
    private val context = host.context

    @Test
    fun storageSyncWritesReadsAndRemoves() {
        // Success is the empty JSON object; failures come back as an "error" field, not as
        // exceptions.
        assertEquals("{}", module.storageSync("write", "draft", "hello"))
        assertEquals("hello", JSONObject(module.storageSync("read", "draft", "")).getString("value"))
        assertEquals("{}", module.storageSync("remove", "draft", ""))
        // A removed key reads as JSON null, not as a missing field.
        assertEquals(JSONObject.NULL, JSONObject(module.storageSync("read", "draft", "")).get("value"))
        assertTrue(JSONObject(module.storageSync("append", "draft", "x")).has("error"))
        // One character over 8 × 1024 × 1024 = 8_388_608 is refused.
        assertTrue(JSONObject(module.storageSync("write", "big", "x".repeat(8 * 1024 * 1024 + 1))).has("error"))
    }

    @Test
    fun writeThenRead() {
        assertNull(host.call { module.write("note", "text", it.promise) }.error)
        assertEquals("text", host.call { module.read("note", it.promise) }.value)
        assertNull(host.call { module.read("missing", it.promise) }.value)
        // A key containing a slash is rejected with DEVICE.
        assertEquals("DEVICE", host.call { module.read("a/b", it.promise) }.code)
    }

    @Test
    fun fileInfoAndRangeOnlyInsideRootOrCache() {
        val file = File(context.cacheDir, "notes.txt").apply { writeText("0123456789") }
        @Suppress("UNCHECKED_CAST")
        val info = host.call { module.fileInfo(file.path, it.promise) }.value as Map<String, Any?>
        assertEquals(file.path, info["path"])
        // The size arrives as a Double, as numbers cross the bridge.
        assertEquals(10.0, info["size"])
        assertEquals("txt", info["type"])
        assertEquals(false, info["owned"])
        // The ".." path leaves the cache after normalisation and is refused with MEDIA.
        assertEquals("MEDIA", host.call { module.fileInfo("${context.cacheDir}/../shared_prefs/x", it.promise) }.code)
        assertEquals("MEDIA", host.call { module.readFileRange("/etc/hostname", 0.0, 4.0, it.promise) }.code)

        // Offset 7 with length 50 on a 10-byte file is clipped to the last three bytes, returned
        // encoded.
        assertEquals("Nzg5", host.call { module.readFileRange(file.path, 7.0, 50.0, it.promise) }.value)
        // An offset past the end gives an empty string, while a zero length is an error.
        assertEquals("", host.call { module.readFileRange(file.path, 20.0, 4.0, it.promise) }.value)
        assertEquals("MEDIA", host.call { module.readFileRange(file.path, 0.0, 0.0, it.promise) }.code)
    }

    @Test
    fun copyMediaKeepsPhotoAndRemoveMediaDropsSidecars() {
        val photo = File(context.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val kept = File(host.call { module.copyMedia(photo.path, "p1", it.promise) }.value as String)
        // The copy is named by the id plus the source's extension, inside the root.
        assertEquals(File(LiDeviceModule.root(context), "p1.jpg").path, kept.path)
        assertEquals(3, kept.readBytes().size)
        // Sidecars named after the media file, which removeMedia must delete with it.
        File("${kept.path}.json").writeText("{}")
        File("${kept.path}.voice.json").writeText("{}")

        assertNull(host.call { module.removeMedia(kept.path, it.promise) }.error)
        assertFalse(kept.exists() || File("${kept.path}.json").exists() || File("${kept.path}.voice.json").exists())
        // A file outside the root is refused and left in place.
        assertEquals("DEVICE", host.call { module.removeMedia(photo.path, it.promise) }.code)
        assertTrue(photo.exists())
    }

    @Test
    fun clipboardKeepScreenOnAndBrightness() {
        host.call { module.setClipboard("copied", it.promise) }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text)

        val window = host.activity.window
        host.call { module.setKeepScreenOn(true, it.promise) }
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        host.call { module.setKeepScreenOn(false, it.promise) }
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val read = host.call { module.getScreenBrightness(it.promise) }.value as Double
        // Robolectric's system brightness defaults to 128 of 255, about 0.502.
        assertEquals(128 / 255.0, read, 0.0001)
        host.call { module.setScreenBrightness(0.9, it.promise) }
        assertEquals(0.9f, window.attributes.screenBrightness, 0.0001f)
        host.call { module.setScreenBrightness(read, it.promise) }
        // Setting back the value that was read lets the window follow the system again, which
        // Android marks with a negative screenBrightness.
        assertTrue(window.attributes.screenBrightness < 0)
        // Values above 1 are rejected.
        assertEquals("DEVICE", host.call { module.setScreenBrightness(1.5, it.promise) }.code)
    }

    @Test
    fun credentialIsEncryptedAndDamageReadsNull() {
        assertNull(host.call { module.writeCredential("session-token", it.promise) }.error)
        val file = File(LiDeviceModule.root(context), ".account-session")
        assertFalse(file.readText().contains("session-token"))
        assertEquals("session-token", host.call { module.readCredential(it.promise) }.value)
        // Writing an empty credential deletes the file.
        host.call { module.writeCredential("", it.promise) }
        assertFalse(file.exists())
        assertNull(host.call { module.readCredential(it.promise) }.value)

        host.call { module.writeCredential("again", it.promise) }
        // Reversing the text damages it, so reading resolves null and deletes the file.
        file.writeText(file.readText().reversed())
        assertNull(host.call { module.readCredential(it.promise) }.value)
        assertFalse(file.exists())
        // 16_385 is one over 16 × 1024, so it is rejected with MEDIA.
        assertEquals("MEDIA", host.call { module.writeCredential("x".repeat(16_385), it.promise) }.code)
    }
}
