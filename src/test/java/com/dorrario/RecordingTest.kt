/*
 * Starts classroom recordings and voice memos through the module, with RECORD_AUDIO granted and
 * the host driving the clock. A classroom recording returns a .m4a path in the root and exposes
 * its scope until stopRecording. Then recordings lists the saved segment with its scope fields,
 * path and duration. Only one recording runs at a time. A voice memo stops when the app pauses and
 * appears in voiceJobs.
 */
package com.dorrario

import android.Manifest
import com.dorrario.stubs.ReactHost
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val host = ReactHost().apply { shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO) }
    private val module = host.module
    private val voice = """{"id":"0b5e7c1a-2f4d-4e6b-9a8c-1d2e3f405162"}"""

    private fun scope(vararg fields: Pair<String, Any>) = JSONObject(mapOf(*fields)).toString()

    @Test
    fun classroomRecordingSavesOneSegment() {
        // A scope needs userId, spaceId, documentId and startedAtMs, the last one checked below
        // against the time.
        val scope = scope("userId" to "u1", "spaceId" to "s1", "documentId" to "d1", "startedAtMs" to System.currentTimeMillis())
        val path = host.call { module.startRecording(scope, it.promise) }.value as String
        assertTrue(path.startsWith(LiDeviceModule.root(host.context).path) && path.endsWith(".m4a"))
        assertEquals(JSONObject(scope).toString(), host.call { module.recordingScope(it.promise) }.value)
        // While a recording runs, another start rejects with RECORDING and a voice memo with
        // DEVICE.
        assertEquals("RECORDING", host.call { module.startRecording(scope, it.promise) }.code)
        assertEquals("DEVICE", host.call { module.startVoice(voice, it.promise) }.code)

        host.pass(2_000)
        assertNull(host.call { module.stopRecording(it.promise) }.error)
        assertNull(host.call { module.recordingScope(it.promise) }.value)
        val segments = JSONArray(host.call { module.recordings(it.promise) }.value as String)
        assertEquals(1, segments.length())
        val segment = segments.getJSONObject(0)
        assertEquals(listOf("u1", "s1", "d1", path), listOf("userId", "spaceId", "documentId", "filePath").map(segment::getString))
        // Exactly 2_000 because host.pass advances the clock that durationMs is measured on.
        assertEquals(2_000L, segment.getLong("durationMs"))
        assertTrue(File(path).length() > 0)

        val later = System.currentTimeMillis() + 60_000
        // A scope without documentId is rejected, and so is startedAtMs a minute in the future.
        assertEquals("RECORDING", host.call { module.startRecording(scope("userId" to "u1", "spaceId" to "s1", "startedAtMs" to 0), it.promise) }.code)
        assertEquals("RECORDING", host.call { module.startRecording(scope("userId" to "u1", "spaceId" to "s1", "documentId" to "d1", "startedAtMs" to later), it.promise) }.code)
    }

    @Test
    fun voiceMemoRecordsAndStopsWhenTheAppPauses() {
        @Suppress("UNCHECKED_CAST")
        val started = host.call { module.startVoice(voice, it.promise) }.value as Map<String, Any?>
        assertEquals(false, started["complete"])
        assertEquals("RECORDING", host.call { module.startRecording(scope("userId" to "u", "spaceId" to "s", "documentId" to "d", "startedAtMs" to 0), it.promise) }.code)
        host.pass(1_500)
        @Suppress("UNCHECKED_CAST")
        val stopped = host.call { module.stopVoice(it.promise) }.value as Map<String, Any?>
        // Durations reach the bridge as Double.
        assertEquals(1_500.0, stopped["durationMs"])
        assertEquals(true, stopped["complete"])

        host.call { module.startVoice(voice, it.promise) }
        host.pass(500)
        // Pausing the app ends the memo, which is kept as one 500 ms job.
        host.pause()
        val jobs = JSONArray(host.call { module.voiceJobs(it.promise) }.value as String)
        assertEquals(1, jobs.length())
        assertEquals(500L, jobs.getJSONObject(0).getLong("durationMs"))
        // The id "short" is rejected with DEVICE.
        assertEquals("DEVICE", host.call { module.startVoice("""{"id":"short"}""", it.promise) }.code)
    }
}
