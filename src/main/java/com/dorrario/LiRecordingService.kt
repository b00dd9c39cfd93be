/*
 * Runs one microphone recording as a foreground service and hands its results over through
 * companion fields, not a binder. onStartCommand takes the waiting startPromise, reads the JSON
 * "scope" extra, posts an ongoing notification and enters the foreground, then starts a
 * MediaRecorder writing AAC in MPEG-4 to a new file under LiDeviceModule.root. On success it
 * publishes scope and instance and resolves with the path; on any failure it clears scope, rejects
 * with code RECORDING and stops itself. finish runs at most once per segment, whether called
 * directly or from onDestroy.
 */
package com.dorrario

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import org.json.JSONObject

/**
 * Records a classroom session from the microphone in the foreground, one segment a start, into an
 * .m4a file in the module's root. startRecording sets startPromise and starts the service;
 * stopRecording calls finish, and recordings later saves pendingSegment beside its file.
 */
class LiRecordingService : Service() {
    /**
     * Non-null only while a segment runs; finish uses it as its once-only guard.
     */
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /**
     * Elapsed-realtime at start, so durationMs is now minus this: started at 10_000 and stopped at
     * 12_000 gives 2_000.
     */
    private var started = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The promise is taken and cleared before anything can fail, so it is settled once; a
        // start command without a waiting promise still records but reports to nobody.
        val promise = startPromise
        startPromise = null
        try {
            // A missing extra or malformed JSON throws into the outer catch, which rejects.
            val payload = JSONObject(intent?.getStringExtra("scope") ?: error("课堂录音信息无效"))
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel("li-recording", "课堂录音", NotificationManager.IMPORTANCE_LOW))
            val notification = Notification.Builder(this, "li-recording")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("正在课堂录音")
                .setOngoing(true)
                .build()
            // The microphone type must be given when entering the foreground before the microphone
            // is used.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            val target = File(LiDeviceModule.root(this), "class-${UUID.randomUUID()}.m4a")
            val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start.
            try {
                next.setAudioSource(MediaRecorder.AudioSource.MIC)
                next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                next.setOutputFile(target.path)
                next.prepare()
                next.start()
            } catch (error: Exception) {
                // Releases the half-set-up recorder so the microphone is freed, then rethrows so
                // the outer catch rejects.
                next.release()
                throw error
            }
            // These fields are set only once recording has started, and instance before the
            // promise resolves.
            recorder = next
            file = target
            started = SystemClock.elapsedRealtime()
            scope = payload
            instance = this
            promise?.resolve(target.path)
        } catch (error: Exception) {
            scope = null
            promise?.reject("RECORDING", error.message ?: "课堂录音未能开始", error)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Saves the running segment into pendingSegment. Scope and instance are cleared and the
     * service stops even when the recorder fails to stop, which then throws.
     */
    fun finish() {
        // The field is cleared before stop, so if stop throws, the later call from onDestroy
        // returns here instead of retrying.
        val current = recorder ?: return
        recorder = null
        try {
            // release runs even when stop throws, and that throw skips saving the segment.
            try { current.stop() } finally { current.release() }
            val target = file!!
            // Flushes the file to storage before its path is handed out.
            RandomAccessFile(target, "rw").use { it.fd.sync() }
            // Copies scope through its text, because scope is cleared in the finally below.
            pendingSegment = JSONObject(scope.toString())
                .put("filePath", target.path)
                .put("durationMs", SystemClock.elapsedRealtime() - started)
        } finally {
            scope = null
            instance = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Any exception from finish is dropped here so super.onDestroy still runs.
        try { finish() } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Process-wide fields shared with the module that starts and stops the service.
     */
    companion object {
        var scope: JSONObject? = null
        var startPromise: Promise? = null
        var instance: LiRecordingService? = null
        var pendingSegment: JSONObject? = null
    }
}
