/*
 * Serves the React Native module "LiDevice". Most calls go straight to a LiDeviceExtras helper.
 * The module itself handles a keyed text store, media copy and removal, recording start and stop
 * through LiRecordingService's static fields, and photo capture through the system camera. Stored
 * data lives under a "li-capture" directory in noBackupFilesDir, and writes go through AtomicFile.
 * Photo capture has two steps: takePhoto saves the promise and a temp path, then the activity
 * listener settles and clears both when a result with request code 4187 arrives.
 */
package com.dorrario

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.AtomicFile
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

class LiDeviceModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Every delegated call below shares this one helper instance.
     */
    private val extras = LiDeviceExtras(context)
    /**
     * This is the temp file the camera app writes into. takePhoto sets it together with
     * photoPromise.
     */
    private var photoPath: String? = null
    /**
     * A non-null value means a capture is in progress, and takePhoto then refuses to start
     * another.
     */
    private var photoPromise: Promise? = null

    init {
        context.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Results with other request codes are ignored, and so is a result that arrives
                // with no pending promise.
                if (requestCode != 4187) return
                val promise = photoPromise ?: return
                // The field is cleared before the promise is settled, so each capture's promise is
                // settled at most once.
                photoPromise = null
                val path = photoPath
                // Success needs RESULT_OK and a non-empty file. An OK result that wrote nothing
                // counts as cancelled, because a missing or empty file has length 0.
                if (resultCode == Activity.RESULT_OK && path != null && File(path).length() > 0) promise.resolve(photoPath)
                else promise.reject("CANCELLED", "已取消拍照，或照片没有保存")
                photoPath = null
            }
        })
    }

    override fun getName() = "LiDevice"

    // ── 系统能力：存储、文件、凭证、剪贴板、亮度 ──
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun storageSync(operation: String, key: String, value: String) = extras.storage(operation, key, value)
    @ReactMethod fun readCredential(promise: Promise) = extras.readCredential(promise)
    @ReactMethod fun writeCredential(value: String, promise: Promise) = extras.writeCredential(value, promise)
    @ReactMethod fun fileInfo(path: String, promise: Promise) = extras.fileInfo(path, promise)
    @ReactMethod fun readFileRange(path: String, position: Double, length: Double, promise: Promise) =
        extras.readFileRange(path, position, length, promise)
    @ReactMethod fun downloadMedia(url: String, headers: String, promise: Promise) =
        extras.download(url, headers, promise)
    /**
     * The JS number arrives as a Double and is truncated toward zero, so 3.9 becomes 3.
     */
    @ReactMethod fun chooseImages(count: Double, promise: Promise) = extras.chooseImages(count.toInt(), promise)
    @ReactMethod fun chooseAudioFile(promise: Promise) = extras.chooseAudio(promise)
    @ReactMethod fun cropPhoto(path: String, x: Double, y: Double, width: Double, height: Double, promise: Promise) =
        extras.crop(path, x, y, width, height, promise)
    @ReactMethod fun annotatePhoto(path: String, strokes: String, promise: Promise) =
        extras.annotate(path, strokes, promise)
    @ReactMethod fun cameraSetZoom(value: Double, promise: Promise) = LiCameraView.setZoom(value, promise)
    @ReactMethod fun audioCommand(id: String, command: String, payload: String, promise: Promise) =
        extras.audioCommand(id, command, payload, promise)
    @ReactMethod fun audioStatus(id: String, promise: Promise) = extras.audioStatus(id, promise)
    @ReactMethod fun startVoice(scope: String, promise: Promise) = extras.startVoice(scope, promise)
    @ReactMethod fun stopVoice(promise: Promise) = extras.stopVoice(promise)
    @ReactMethod fun voiceJobs(promise: Promise) = extras.voiceJobs(promise)
    @ReactMethod fun setClipboard(value: String, promise: Promise) = extras.setClipboard(value, promise)
    @ReactMethod fun setKeepScreenOn(value: Boolean, promise: Promise) = extras.keepScreen(value, promise)
    @ReactMethod fun getScreenBrightness(promise: Promise) = extras.brightness(promise)
    @ReactMethod fun setScreenBrightness(value: Double, promise: Promise) = extras.setBrightness(value, promise)
    @ReactMethod fun takeCameraPhoto(promise: Promise) {
        context.runOnUiQueueThread { LiCameraView.take(promise) }
    }

    private fun file(key: String): File {
        // Keys may contain only letters, digits, underscore, dot, percent and hyphen, and "." and
        // ".." are rejected, so a key can name only a direct child of root. For example, "a/b"
        // fails and attempt turns the failure into a rejection.
        require(key.matches(Regex("[a-zA-Z0-9_.%\\-]+")) && key != "." && key != "..") { "本机存储标识无效" }
        return File(root(context), key)
    }
    /**
     * The promise resolves with the action's result, null included. Any exception rejects with
     * code "DEVICE", using a fixed message when the exception has none.
     */
    private fun attempt(promise: Promise, action: () -> Any?) =
        try { promise.resolve(action()) } catch (error: Exception) { promise.reject("DEVICE", error.message ?: "本机操作失败", error) }

    @ReactMethod fun read(key: String, promise: Promise) = attempt(promise) {
        // A key with no file resolves to null rather than rejecting.
        val item = file(key); if (item.exists()) item.readText() else null
    }
    @ReactMethod fun write(key: String, value: String, promise: Promise) = attempt(promise) {
        atomic(file(key), value); null
    }

    @ReactMethod fun copyMedia(path: String, id: String, promise: Promise) = attempt(promise) {
        // An absolute path is read as a file URI. Any other string, such as a content URI, is
        // parsed as given.
        val source = if (path.startsWith("/")) Uri.fromFile(File(path)) else Uri.parse(path)
        // The target name comes from id, so copying again with the same id overwrites the earlier
        // copy.
        val target = file("$id.jpg")
        context.contentResolver.openInputStream(source).use { input ->
            requireNotNull(input) { "照片不可读取" }
            // sync forces the copied bytes to storage before the path is returned.
            FileOutputStream(target).use { output -> input.copyTo(output); output.fd.sync() }
        }
        target.absolutePath
    }

    @ReactMethod fun removeMedia(path: String, promise: Promise) = attempt(promise) {
        // For a URI, only its path component is used, and a URI without one gives an empty path.
        val source = if (path.startsWith("/")) path else Uri.parse(path).path.orEmpty()
        val target = File(source).canonicalFile
        // Canonicalizing resolves ".." and symlinks first. The check's trailing slash then admits
        // only files inside root, not root itself or a sibling such as "li-capture2".
        require(target.path.startsWith("${root(context).canonicalPath}/")) { "媒体路径无效" }
        // A file that is already gone passes. An existing file that cannot be deleted fails the
        // call.
        check(!target.exists() || target.delete()) { "本机原件清理失败" }
        // The two sidecar files are removed on a best-effort basis, and their delete results are
        // ignored.
        File("${target.path}.json").delete()
        File("${target.path}.voice.json").delete()
        null
    }

    @ReactMethod fun recordings(promise: Promise) = attempt(promise) {
        // 先把服务保存的分段元数据写回。
        LiRecordingService.pendingSegment?.let {
            // The segment is stored as "<filePath>.json". It is cleared only after the write
            // succeeds, so a failed write leaves it in place for the next call.
            atomic(File(it.getString("filePath") + ".json"), it.toString())
            LiRecordingService.pendingSegment = null
        }
        val result = JSONArray()
        // If listFiles returns null, the result is an empty array. Only "*.m4a.json" sidecars are
        // read.
        root(context).listFiles()?.filter { it.name.endsWith(".m4a.json") }?.forEach {
            // A sidecar holding malformed JSON throws and rejects the whole listing.
            val item = JSONObject(it.readText())
            // 只返回有时长且原件仍在的分段。
            if (item.optLong("durationMs") > 0 && File(item.getString("filePath")).exists()) {
                result.put(item)
            }
        }
        // The result is a JSON string, not a native array.
        result.toString()
    }

    /**
     * The promise resolves to null when no recording scope is set.
     */
    @ReactMethod fun recordingScope(promise: Promise) = promise.resolve(LiRecordingService.scope?.toString())

    @ReactMethod fun startRecording(scope: String, promise: Promise) = context.runOnUiQueueThread {
        try {
            val payload = JSONObject(scope)
            // The scope must be a JSON object with userId, spaceId and documentId, and a
            // startedAtMs that is not in the future. A missing startedAtMs throws from getLong and
            // is rejected like any other failure.
            require(payload.has("userId") && payload.has("spaceId") && payload.has("documentId")
                && payload.getLong("startedAtMs") <= System.currentTimeMillis()) { "课堂录音信息无效" }
            // Only one recording may run at a time. The start is refused while a service scope
            // exists, while a start is pending, or while the helper is recording voice.
            check(LiRecordingService.scope == null &&
                LiRecordingService.startPromise == null && !extras.isVoiceRecording()) { "请先停止当前录音" }
            // On success the promise is not settled here. It is stored on
            // LiRecordingService.startPromise, and the service is then started in the foreground
            // with the raw scope string.
            LiRecordingService.startPromise = promise
            context.startForegroundService(Intent(context, LiRecordingService::class.java).putExtra("scope", scope))
        } catch (error: Exception) {
            LiRecordingService.startPromise = null
            promise.reject("RECORDING", error.message, error)
        }
    }

    @ReactMethod fun stopRecording(promise: Promise) = context.runOnUiQueueThread {
        // With no running service there is nothing to stop, so the promise resolves to null.
        val service = LiRecordingService.instance ?: return@runOnUiQueueThread promise.resolve(null)
        try { service.finish(); promise.resolve(null) } catch (error: Exception) {
            promise.reject("SAVE", "录音保存失败，请勿清理应用数据", error)
        }
    }

    @ReactMethod fun takePhoto(promise: Promise) = context.runOnUiQueueThread {
        try {
            check(photoPromise == null) { "相机正在打开" }
            val activity = context.currentActivity ?: error("请回到应用后拍照")
            // The temp file in cacheDir is shared through the FileProvider authority
            // "<packageName>.files". If that authority is not configured, getUriForFile throws and
            // the catch below handles it.
            val file = File.createTempFile("li-photo-", ".jpg", context.cacheDir)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The pending state is set only after the intent is built, so a failure above leaves
            // nothing pending.
            photoPromise = promise
            photoPath = file.path
            activity.startActivityForResult(intent, 4187)
        } catch (error: Exception) {
            // When startActivityForResult throws, for example because no camera app exists, the
            // pending promise is cleared so takePhoto can be tried again.
            photoPromise = null
            promise.reject("CAMERA", "无法打开相机，请使用有相机的真机", error)
        }
    }

    companion object {
        // 不参与备份的本机存储目录。
        fun root(context: Context) = File(context.noBackupFilesDir, "li-capture").apply { mkdirs() }

        fun atomic(file: File, value: String) {
            // AtomicFile writes to a separate file and replaces the target only in finishWrite, so
            // readers see either the old content or the new.
            val atomic = AtomicFile(file)
            val output = atomic.startWrite()
            try {
                output.write(value.toByteArray())
                atomic.finishWrite(output)
            } catch (error: Exception) {
                // failWrite discards the partial output, leaving the previous content intact, and
                // then the error is rethrown.
                atomic.failWrite(output)
                throw error
            }
        }
    }
}
