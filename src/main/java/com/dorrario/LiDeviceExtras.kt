/*
 * Exposes device features to a React Native JavaScript caller: small named files under the
 * module's root directory, a credential encrypted with an Android Keystore key, file metadata and
 * byte ranges, an HTTPS download into the cache, the system document pickers, image cropping and
 * stroke annotation, one MediaPlayer, one MediaRecorder voice job, the clipboard, keep-screen-on
 * and window brightness. Slow file, network and image work runs on a two-thread pool through
 * background. Player, recorder and window calls run on the React UI queue through ui. Both helpers
 * settle the caller's Promise with the action's return value or a rejection. Paths that come from
 * JavaScript pass through owned, which accepts only files inside the root or cache directory. The
 * instance registers for activity results and lifecycle events when it is built, so picker results
 * arrive in onActivityResult and a running recording is stopped on pause or destroy.
 */
package com.dorrario

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.OpenableColumns
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal class LiDeviceExtras(private val context: ReactApplicationContext) :
  BaseActivityEventListener(), LifecycleEventListener {
  /**
   * Shared by background, download and the copying step of onActivityResult. At most two such jobs
   * run at once and the rest wait in the queue.
   */
  private val io = Executors.newFixedThreadPool(2)
  /**
   * Holds the promise of the open document picker. While it is non-null, both choose methods
   * refuse to open another picker. It is cleared when a result arrives or the launch fails.
   */
  private var picker: Promise? = null
  /**
   * Clamped to 1..9 by chooseImages and read later on an io thread, when the picked images are
   * returned.
   */
  private var pickerLimit = 1
  private var player: MediaPlayer? = null
  /**
   * playerId and playerSource name the caller and file that the current MediaPlayer belongs to. A
   * play call is treated as a resume only when both match.
   */
  private var playerId = ""
  private var playerState = "idle"
  private var playerSource = ""
  /**
   * Set to true only in the prepared callback. Before that, start, seek and position queries are
   * not attempted.
   */
  private var playerPrepared = false
  /**
   * Records whether the latest command asked for playback, so the asynchronous prepare and seek
   * callbacks know whether to start or to stay paused.
   */
  private var desiredPlayback = false
  private var voice: MediaRecorder? = null
  private var voiceJob: JSONObject? = null
  /**
   * Taken from elapsedRealtime, which is not affected by changes to the wall clock, so the
   * recorded duration stays correct if the user changes the time.
   */
  private var voiceStarted = 0L
  /**
   * The window's own brightness override before the first read. A negative value means the window
   * follows the system setting. setBrightness restores this value when asked for readBrightness
   * again.
   */
  private var previousBrightness: Float? = null
  private var readBrightness: Float? = null

  init {
    context.addActivityEventListener(this)
    context.addLifecycleEventListener(this)
  }

  private fun root() = LiDeviceModule.root(context)
  private fun activity(): Activity = context.currentActivity
    ?: error("请回到应用后重试")

  /**
   * A bare absolute path is taken as it stands and a URI gives its decoded path, so both forms yield
   * the same file.
   * Canonicalising resolves ".." and symbolic links before the check. The trailing slash in the
   * prefix stops a sibling directory whose name merely starts with the cache or root name from
   * matching.
   */
  private fun owned(path: String): File {
    val source = if (path.startsWith("/")) path else Uri.parse(path).path.orEmpty()
    val file = File(source).canonicalFile
    require(listOf(root(), context.cacheDir).any { file.path.startsWith("${it.canonicalPath}/") }) { "媒体路径无效" }
    return file
  }

  private fun key(name: String): File {
    // No slash is allowed, so the file is always a direct child of root. "." and ".." are excluded
    // separately because the character class would otherwise accept them.
    require(name.matches(Regex("[a-zA-Z0-9_.%\\-]+")) && name != "." && name != "..") { "存储标识无效" }
    return File(root(), name)
  }

  private fun nativeMap(value: Map<String, Any?>) = Arguments.makeNativeMap(value)

  /**
   * Copies only top-level scalar values. Numbers become doubles. Nested objects, arrays and
   * JSONObject.NULL become null.
   */
  private fun jsonMap(value: JSONObject): WritableMap = Arguments.createMap().also { result ->
    for (name in value.keys()) {
      when (val item = value.get(name)) {
        is String -> result.putString(name, item)
        is Number -> result.putDouble(name, item.toDouble())
        is Boolean -> result.putBoolean(name, item)
        else -> result.putNull(name)
      }
    }
  }

  /**
   * Every exception becomes the same MEDIA rejection, so the original message never reaches
   * JavaScript. A null result resolves the promise with null.
   */
  private fun background(promise: Promise, action: () -> Any?) {
    io.execute {
      try {
        promise.resolve(action())
      } catch (error: Exception) {
        promise.reject("MEDIA", "媒体处理未完成，请保留原件后重试")
      }
    }
  }

  /**
   * Unlike background, this passes the exception's message through, so the require and check
   * messages inside actions reach the caller.
   */
  private fun ui(promise: Promise, action: () -> Any?) {
    context.runOnUiQueueThread {
      try {
        promise.resolve(action())
      } catch (error: Exception) {
        promise.reject("DEVICE", error.message ?: "操作未完成，请重试")
      }
    }
  }

  /**
   * Returns a JSON string instead of settling a promise, so it runs on the caller's thread. A
   * missing file reads as value null. Any failure, including an invalid name or an unknown
   * operation, becomes a single error field.
   */
  fun storage(operation: String, name: String, value: String): String = try {
    val file = key(name)
    when (operation) {
      "write" -> {
        // The limit applies to UTF-8 bytes, not characters: 8 * 1024 * 1024 = 8,388,608 bytes.
        require(value.toByteArray().size <= 8 * 1024 * 1024) { "本机草稿过大，请先同步" }
        LiDeviceModule.atomic(file, value)
        JSONObject()
      }
      "read" -> JSONObject().put(
        "value",
        if (file.exists()) AtomicFile(file).openRead().use { it.readBytes().toString(Charsets.UTF_8) } else JSONObject.NULL
      )
      "remove" -> {
        // AtomicFile.delete also removes any leftover backup, so a later read cannot bring the old
        // contents back.
        AtomicFile(file).delete()
        JSONObject()
      }
      else -> error("不支持的存储操作")
    }.toString()
  } catch (error: Exception) {
    JSONObject().put("error", "本机保存失败，请检查剩余空间并保留应用数据").toString()
  }

  private fun sessionKey(): SecretKey {
    // Reuses the existing AES key when the alias is present. Otherwise it generates one that can
    // only be used with GCM and no padding, for encryption and decryption. The key material stays
    // inside the keystore and only a handle is returned.
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (store.containsAlias("cn.apopo.li.account-session")) return store.getKey("cn.apopo.li.account-session", null) as SecretKey
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        "cn.apopo.li.account-session",
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    )
    return generator.generateKey()
  }

  // Stored as Base64 of [IV length][IV][ciphertext].
  fun writeCredential(value: String, promise: Promise) = background(promise) {
    val file = File(root(), ".account-session")
    // An empty value deletes the stored credential instead of encrypting it.
    if (value.isEmpty()) {
      AtomicFile(file).delete()
      return@background null
    }
    // Longer input throws, and background turns that into its generic rejection.
    require(value.length <= 16_384)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // No IV is passed, so the provider generates a fresh one, which is read back from cipher.iv
    // below.
    cipher.init(Cipher.ENCRYPT_MODE, sessionKey())
    // The result carries GCM's 16-byte authentication tag appended to the ciphertext.
    val encrypted = cipher.doFinal(value.toByteArray())
    LiDeviceModule.atomic(
      file,
      Base64.encodeToString(byteArrayOf(cipher.iv.size.toByte()) + cipher.iv + encrypted, Base64.NO_WRAP)
    )
    null
  }

  fun readCredential(promise: Promise) = background(promise) {
    val file = File(root(), ".account-session")
    if (!file.exists()) return@background null
    try {
      val bytes = Base64.decode(AtomicFile(file).openRead().use { it.readBytes() }, Base64.NO_WRAP)
      // Requires a 12-byte IV and more than 29 bytes in total. The minimum is 1 length byte + 12
      // IV bytes + 16 tag bytes = 29, so at least one byte of ciphertext must follow.
      val ivLength = bytes[0].toInt()
      require(ivLength == 12 && bytes.size > ivLength + 17)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The 128-bit tag length matches the tag that encryption appended.
      cipher.init(Cipher.DECRYPT_MODE, sessionKey(), GCMParameterSpec(128, bytes.copyOfRange(1, 1 + ivLength)))
      cipher.doFinal(bytes.copyOfRange(1 + ivLength, bytes.size)).toString(Charsets.UTF_8)
    } catch (_: Exception) {
      AtomicFile(file).delete()
      null
    }
  }

  private fun info(file: File): Map<String, Any> {
    // Decodes only the image header. Files that cannot be decoded leave the width and height at
    // -1, which are then clamped to 0.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, options)
    return mapOf(
      "path" to file.path,
      "name" to file.name,
      "size" to file.length().toDouble(),
      "width" to options.outWidth.coerceAtLeast(0),
      "height" to options.outHeight.coerceAtLeast(0),
      "type" to when {
        // PNG is named explicitly. Any other decodable image is reported as jpg whatever its
        // actual format. Files that are not images fall back to their extension.
        options.outMimeType == "image/png" -> "png"
        options.outWidth > 0 -> "jpg"
        else -> file.extension
      },
      "owned" to file.canonicalPath.startsWith("${root().canonicalPath}/"),
    )
  }

  fun fileInfo(path: String, promise: Promise) = background(promise) { nativeMap(info(owned(path))) }

  /**
   * Position and length arrive as doubles from JavaScript. The length must be between 1 and
   * 1,048,576 bytes.
   */
  fun readFileRange(path: String, position: Double, length: Double, promise: Promise) = background(promise) {
    require(position >= 0 && length > 0 && length <= 1_048_576)
    RandomAccessFile(owned(path), "r").use {
      it.seek(position.toLong())
      val buffer = ByteArray(length.toInt())
      // A single read can return fewer bytes than requested. For example, a 100-byte file read at
      // position 90 with length 50 returns the Base64 of 10 bytes. Reading at or past the end
      // returns an empty string.
      val read = it.read(buffer)
      Base64.encodeToString(if (read < 0) ByteArray(0) else buffer.copyOf(read), Base64.NO_WRAP)
    }
  }

  /**
   * Runs on io directly instead of through background, so an unsuccessful response rejects with
   * code HTTP_<status> and every other failure rejects with DOWNLOAD.
   */
  fun download(url: String, headers: String, promise: Promise) {
    io.execute {
      var partial: File? = null
      try {
        val parsed = Uri.parse(url)
        val path = parsed.path.orEmpty()
        // Accepts only HTTPS to one fixed host on the default port, under /api/, with no user info
        // in the URL.
        require(
          parsed.scheme == "https" && parsed.host == "files.example" &&
            (parsed.port == -1 || parsed.port == 443) &&
            path.startsWith("/api/") && parsed.userInfo == null
        )
        val request = Request.Builder().url(url)
        val requestHeaders = JSONObject(headers)
        // Only these two headers are copied from the JSON. Any other header in it is ignored.
        for (name in listOf("Authorization", "X-Apopo-User")) {
          if (requestHeaders.has(name)) request.header(name, requestHeaders.getString(name))
        }
        // Redirects are not followed, so a 3xx response counts as unsuccessful and is rejected
        // with its status code.
        val client = OkHttpClient.Builder()
          .followRedirects(false)
          .followSslRedirects(false)
          .readTimeout(180, TimeUnit.SECONDS)
          .build()
        client.newCall(request.build()).execute().use { response ->
          if (!response.isSuccessful) {
            promise.reject("HTTP_${response.code}", "媒体读取失败（${response.code}）")
            return@execute
          }
          val body = requireNotNull(response.body)
          // A length of -1 (unknown) passes this check. The streaming loop then enforces the same
          // 268,435,456-byte limit.
          require(body.contentLength() <= 256 * 1024 * 1024)
          // Parameters after ';' are dropped, so "image/png; charset=x" maps to png. Unknown types
          // are saved as bin.
          val extension = when (response.header("Content-Type")?.substringBefore(';')) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "audio/mpeg" -> "mp3"
            "audio/mp4" -> "m4a"
            else -> "bin"
          }
          val final = File(context.cacheDir, "li-download-${UUID.randomUUID()}.$extension")
          // Data goes to a .part file that is synced and then renamed, so the final name exists
          // only for a complete download.
          partial = File("${final.path}.part")
          body.byteStream().use { input ->
            partial!!.outputStream().use { output ->
              val buffer = ByteArray(64 * 1024)
              var total = 0L
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read.toLong()
                require(total <= 256 * 1024 * 1024)
                output.write(buffer, 0, read)
              }
              output.fd.sync()
            }
          }
          check(partial!!.renameTo(final))
          // Cleared after the rename so that finally keeps the finished file. On any exception it
          // is still set, and finally deletes the partial file.
          partial = null
          promise.resolve(final.path)
        }
      } catch (error: Exception) {
        promise.reject("DOWNLOAD", "媒体未能下载，请重试")
      } finally {
        partial?.delete()
      }
    }
  }

  fun chooseImages(count: Int, promise: Promise) {
    context.runOnUiQueueThread {
      try {
        check(picker == null) { "选择器正在打开" }
        picker = promise
        // For example, a request for 20 images becomes 9 and a request for 0 becomes 1. Multiple
        // selection is offered only when the limit is above 1.
        pickerLimit = count.coerceIn(1, 9)
        context.currentActivity?.startActivityForResult(
          Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pickerLimit > 1)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          4191,
        ) ?: error("请回到应用后重试")
      } catch (error: Exception) {
        // Only a failed launch clears the field; a refused second call leaves the open picker's.
        if (picker === promise) picker = null
        promise.reject("PICKER", error.message)
      }
    }
  }

  fun chooseAudio(promise: Promise) {
    context.runOnUiQueueThread {
      try {
        check(picker == null) { "选择器正在打开" }
        picker = promise
        context.currentActivity?.startActivityForResult(
          Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("audio/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          4192,
        ) ?: error("请回到应用后重试")
      } catch (error: Exception) {
        // Only a failed launch clears the field; a refused second call leaves the open picker's.
        if (picker === promise) picker = null
        promise.reject("PICKER", error.message)
      }
    }
  }

  private fun image(uri: Uri): File = LiImageFiles.normalize(context, uri)

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Ignores other request codes, and results that arrive when no picker is pending.
    if (requestCode != 4191 && requestCode != 4192) return
    val promise = picker ?: return
    // Cleared before the copying starts, so a new picker can open while this result is still being
    // processed.
    picker = null
    if (resultCode != Activity.RESULT_OK) {
      promise.reject("CANCELLED", "cancel")
      return
    }
    io.execute {
      try {
        // A multiple selection arrives in clipData and a single selection in data.
        val uris = data?.clipData?.let { clip ->
          (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        } ?: listOfNotNull(data?.data)
        require(uris.isNotEmpty())
        if (requestCode == 4191) {
          // Returns at most pickerLimit images, each passed through image before info reads it.
          promise.resolve(Arguments.makeNativeArray(uris.take(pickerLimit).map { info(image(it)) }))
        } else {
          val uri = uris[0]
          var name = "recording.m4a"
          context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // Uses the display name when the provider has one, cut to 200 characters, with line
            // breaks and both slash characters replaced by underscores.
            if (it.moveToFirst()) name = it.getString(0).take(200).replace(Regex("[\\r\\n/\\\\]"), "_")
          }
          // The display name's extension must be one of these four formats. The cache copy keeps
          // that extension in lower case.
          require(name.substringAfterLast('.').lowercase() in listOf("mp3", "m4a", "aac", "wav")) { "支持 MP3、M4A、AAC、WAV 音频" }
          val file = File(context.cacheDir, "li-audio-${UUID.randomUUID()}.${name.substringAfterLast('.').lowercase()}")
          context.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input)
            file.outputStream().use { output ->
              val buffer = ByteArray(64 * 1024)
              var total = 0L
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                require(total <= 256 * 1024 * 1024) { "音频超过256 MiB" }
                output.write(buffer, 0, read)
              }
              output.fd.sync()
            }
          }
          // The pair added last replaces info's file name with the display name.
          promise.resolve(nativeMap(info(file) + ("name" to name)))
        }
      } catch (error: Exception) {
        promise.reject("PICKER", error.message ?: "文件读取失败，请重新选择")
      }
    }
  }

  fun crop(path: String, x: Double, y: Double, width: Double, height: Double, promise: Promise) = background(promise) {
    // Coordinates are fractions of the image size. The sums may exceed 1 by 0.0001 to allow for
    // floating-point rounding.
    require(x >= 0 && y >= 0 && width > 0 && height > 0 && x + width <= 1.0001 && y + height <= 1.0001)
    val source = BitmapFactory.decodeFile(owned(path).path) ?: error("图片无法读取")
    // For example, a 4000×3000 image with x 0.25 and width 0.5 gives left 1000 and width 2000. The
    // clamps keep at least one pixel and stay inside the bitmap.
    val left = (source.width * x).toInt().coerceIn(0, source.width - 1)
    val top = (source.height * y).toInt().coerceIn(0, source.height - 1)
    val target = Bitmap.createBitmap(
      source,
      left,
      top,
      (source.width * width).toInt().coerceIn(1, source.width - left),
      (source.height * height).toInt().coerceIn(1, source.height - top),
    )
    val file = File(context.cacheDir, "li-crop-${UUID.randomUUID()}.jpg")
    try {
      file.outputStream().use {
        check(target.compress(Bitmap.CompressFormat.JPEG, 90, it))
        it.fd.sync()
      }
      file.path
    } finally {
      // createBitmap can return the source itself when the region covers the whole image. The
      // identity check prevents the same bitmap from being recycled twice.
      if (target !== source) target.recycle()
      source.recycle()
    }
  }

  fun annotate(path: String, payload: String, promise: Promise) = background(promise) {
    val decoded = BitmapFactory.decodeFile(owned(path).path) ?: error("图片无法读取")
    // Limits the decoded size to 4096 pixels on each side. The copy below is a mutable ARGB_8888
    // bitmap, which Canvas needs in order to draw.
    require(decoded.width <= 4096 && decoded.height <= 4096)
    val target = decoded.copy(Bitmap.Config.ARGB_8888, true)
    decoded.recycle()
    val canvas = Canvas(target)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    val strokes = JSONArray(payload)
    require(strokes.length() <= 100)
    for (index in 0 until strokes.length()) {
      val stroke = strokes.getJSONObject(index)
      val color = stroke.getString("color")
      require(color.matches(Regex("#[0-9a-fA-F]{6}")))
      paint.color = Color.parseColor(color)
      // The stroke width is a fraction of the image width, between 0.001 and 0.03. The default of
      // 0.008 on a 2000-pixel-wide image gives 16 pixels.
      paint.strokeWidth = (target.width * stroke.optDouble("width", 0.008).coerceIn(0.001, 0.03)).toFloat()
      val points = stroke.getJSONArray("points")
      require(points.length() in 1..4000)
      val strokePath = Path()
      for (pointIndex in 0 until points.length()) {
        val point = points.getJSONArray(pointIndex)
        // Point coordinates are fractions clamped to 0..1, so strokes stay inside the image.
        val px = (target.width * point.getDouble(0).coerceIn(0.0, 1.0)).toFloat()
        val py = (target.height * point.getDouble(1).coerceIn(0.0, 1.0)).toFloat()
        if (pointIndex == 0) strokePath.moveTo(px, py) else strokePath.lineTo(px, py)
      }
      canvas.drawPath(strokePath, paint)
    }
    val file = File(context.cacheDir, "li-annotated-${UUID.randomUUID()}.jpg")
    try {
      file.outputStream().use {
        check(target.compress(Bitmap.CompressFormat.JPEG, 90, it))
        it.fd.sync()
      }
      file.path
    } finally {
      target.recycle()
    }
  }

  fun audioCommand(id: String, command: String, payload: String, promise: Promise) = ui(promise) {
    val request = JSONObject(payload)
    when (command) {
      "play" -> {
        val source = request.optString("src")
        // The same caller and file with an existing player that has not failed counts as a resume.
        // If the player is not prepared yet, only desiredPlayback is set and the prepared callback
        // starts playback.
        if (id == playerId && source == playerSource && player != null && playerState != "error") {
          desiredPlayback = true
          if (playerPrepared) {
            player?.start()
            playerState = "playing"
          }
        } else {
          // Any other request releases the old player and builds a new one.
          player?.release()
          playerId = id
          playerSource = source
          playerState = "loading"
          desiredPlayback = true
          playerPrepared = false
          val next = MediaPlayer()
          player = next
          try { next.setDataSource(owned(source).path) } catch (error: Exception) { playerState = "error"; throw error }
          // The identity checks ignore callbacks from a player that has since been replaced.
          next.setOnPreparedListener { prepared -> if (player === prepared) {
            playerPrepared = true
            // startTime is in seconds, so 12.5 becomes 12500 ms. Playback starts only after the
            // seek completes.
            val startMs = (request.optDouble("startTime", 0.0) * 1000).toInt()
            if (startMs > 0) {
              prepared.setOnSeekCompleteListener { seeked ->
                if (player === seeked) {
                  playerState = if (desiredPlayback) { seeked.start(); "playing" } else { "paused" }
                  // The listener is removed after its first use, so the later seekTo(0) from stop
                  // cannot restart playback.
                  seeked.setOnSeekCompleteListener(null)
                }
              }
              prepared.seekTo(startMs)
            } else if (desiredPlayback) { prepared.start(); playerState = "playing" } else playerState = "paused"
          } }
          next.setOnCompletionListener { completed -> if (player === completed) playerState = "ended" }
          // Returning true marks the error as handled, so MediaPlayer does not go on to call the
          // completion listener.
          next.setOnErrorListener { failed, _, _ -> if (player === failed) playerState = "error"; true }
          next.prepareAsync()
        }
      }
      "pause" -> if (id == playerId) { desiredPlayback = false; if (playerState == "playing") player?.pause(); playerState = "paused" }
      "stop" -> if (id == playerId) { desiredPlayback = false; if (playerState == "playing") player?.pause(); if (playerPrepared) player?.seekTo(0); playerState = "stopped" }
      "destroy" -> if (id == playerId) { desiredPlayback = false; player?.release(); player = null; playerState = "destroyed" }
    }
    null
  }

  fun audioStatus(id: String, promise: Promise) = ui(promise) {
    // Any caller other than the current one sees destroyed with zero times. Times are in seconds,
    // and stay 0 until the player is prepared or when the query throws.
    val active = if (id == playerId) player else null
    var current = 0.0
    var duration = 0.0
    if (active != null && playerPrepared) {
      try {
        current = active.currentPosition / 1000.0
        duration = active.duration / 1000.0
      } catch (error: Exception) {
      }
    }
    nativeMap(
      mapOf(
        "state" to if (id == playerId) playerState else "destroyed",
        "currentTime" to current,
        "duration" to duration
      )
    )
  }

  fun isVoiceRecording(): Boolean = voice != null

  fun startVoice(scope: String, promise: Promise) = ui(promise) {
    // Also refuses while LiRecordingService holds a scope or a pending start promise.
    check(voice == null && LiRecordingService.scope == null && LiRecordingService.startPromise == null) { "请先停止其他录音" }
    check(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { "请允许麦克风权限" }
    val request = JSONObject(scope)
    val id = request.getString("id")
    // Thirty-six characters of lowercase hex digits and hyphens, the length of a textual UUID.
    require(id.matches(Regex("[0-9a-f-]{36}")))
    val file = File(root(), "voice-$id.m4a")
    val job = JSONObject(request.toString())
      .put("path", file.path)
      .put("startedAtMs", System.currentTimeMillis())
      .put("durationMs", 0)
      .put("complete", false)
    // The marker is written before recording starts, so the job is on disk even if recording never
    // finishes cleanly. voiceJobs lists jobs from these markers.
    LiDeviceModule.atomic(File("${file.path}.voice.json"), job.toString())
    val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
    try {
      next.setAudioSource(MediaRecorder.AudioSource.MIC)
      next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      // 16 kHz mono AAC at 48 kbit/s in an MPEG-4 container.
      next.setAudioSamplingRate(16_000)
      next.setAudioChannels(1)
      next.setAudioEncodingBitRate(48_000)
      next.setOutputFile(file.path)
      next.setMaxDuration(60_000)
      // Reaching the 60,000 ms cap, or any recorder error, ends the recording through
      // stopVoiceNow.
      next.setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopVoiceNow() }
      next.setOnErrorListener { _, _, _ -> stopVoiceNow() }
      next.prepare()
      next.start()
      voice = next
      voiceJob = job
      voiceStarted = SystemClock.elapsedRealtime()
    } catch (error: Exception) {
      // The state fields are assigned only after a successful start, so a failed start leaves no
      // recorder recorded as running.
      next.release()
      throw error
    }
    jsonMap(job)
  }

  private fun stopVoiceNow(): JSONObject? {
    // Can be called repeatedly. With no recorder running, it returns the last job unchanged, or
    // null if there is none.
    val current = voice ?: return voiceJob
    voice = null
    // stop can throw, for example when nothing was captured. The job is then marked incomplete,
    // and the recorder is released either way.
    val stopped = try { current.stop(); true } catch (error: Exception) { false } finally { current.release() }
    val job = voiceJob ?: return null
    // For example, a start at 10,000 ms and a stop at 25,500 ms give 15,500. The value is clamped
    // to 0..60,000.
    job.put("durationMs", (SystemClock.elapsedRealtime() - voiceStarted).coerceIn(0, 60_000))
      .put("complete", stopped)
    val file = owned(job.getString("path"))
    // Flushes the audio file to storage before the marker is rewritten as final.
    if (file.exists()) RandomAccessFile(file, "rw").use { it.fd.sync() }
    LiDeviceModule.atomic(File("${file.path}.voice.json"), job.toString())
    return job
  }

  fun stopVoice(promise: Promise) = ui(promise) { stopVoiceNow()?.let(::jsonMap) }

  fun voiceJobs(promise: Promise) = background(promise) {
    JSONArray().also { jobs ->
      root().listFiles()?.filter { it.name.endsWith(".m4a.voice.json") }?.forEach { marker ->
        val job = JSONObject(marker.readText())
        if (owned(job.getString("path")).exists()) jobs.put(job)
      }
    }.toString()
  }

  fun setClipboard(value: String, promise: Promise) = ui(promise) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText("Notebook", value))
    null
  }

  fun keepScreen(enabled: Boolean, promise: Promise) = ui(promise) {
    if (enabled) activity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else activity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    null
  }

  fun brightness(promise: Promise) = ui(promise) {
    val current = activity().window.attributes.screenBrightness
    // A negative window override means no override is set, so the system setting (0..255, 128 if
    // missing) is scaled to 0..1. For example, 128 becomes about 0.502.
    val value = if (current >= 0) current else Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
    // Only the first read after a restore is remembered, so later reads cannot overwrite the
    // original value.
    if (previousBrightness == null) {
      previousBrightness = current
      readBrightness = value
    }
    value.toDouble()
  }

  fun setBrightness(value: Double, promise: Promise) = ui(promise) {
    require(value in 0.0..1.0)
    // The attributes must be assigned back to the window for the change to take effect.
    activity().window.attributes = activity().window.attributes.apply {
      val read = readBrightness
      // Setting the value that was reported, within 0.0001, restores the original override
      // instead. That may be the negative "follow the system" value. The remembered pair is then
      // cleared.
      if (read != null && kotlin.math.abs(value - read) < 0.0001) {
        screenBrightness = previousBrightness!!
        previousBrightness = null
        readBrightness = null
      } else {
        screenBrightness = value.toFloat()
      }
    }
    null
  }

  override fun onHostResume() = Unit

  override fun onHostPause() {
    // Stops any recording when the app leaves the foreground. Errors are ignored so the lifecycle
    // callback itself does not fail.
    try { stopVoiceNow() } catch (_: Exception) {}
  }

  override fun onHostDestroy() {
    // Also releases the player, which is otherwise never freed by the lifecycle.
    try { stopVoiceNow() } catch (_: Exception) {}
    player?.release()
    player = null
  }
}
