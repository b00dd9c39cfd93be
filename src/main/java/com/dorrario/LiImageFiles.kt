package com.dorrario

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlin.math.max

internal object LiImageFiles {
    /**
     * Writes the image behind the URI as an upright JPEG (quality 90) in the cache, scaled down
     * only when a side exceeds 4096 pixels. An unreadable image throws; the callers reject.
     */
    fun normalize(context: Context, uri: Uri): File {
        val bytes = context.contentResolver.openInputStream(uri).use { requireNotNull(it) { "图片无法读取" }.readBytes() }
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("图片无法读取")
        val matrix = Matrix()
        when (ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { postRotate(90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { postRotate(270f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        // For example, 8000x6000 becomes 4096x3072; smaller images keep their size.
        val scale = (4096f / max(source.width, source.height)).coerceAtMost(1f)
        matrix.postScale(scale, scale)
        val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val file = File(context.cacheDir, "li-image-${UUID.randomUUID()}.jpg")
        try {
            file.outputStream().use {
                check(upright.compress(Bitmap.CompressFormat.JPEG, 90, it))
                it.fd.sync()
            }
            return file
        } finally {
            // createBitmap returns the source itself when the matrix changes nothing.
            if (upright !== source) upright.recycle()
            source.recycle()
        }
    }
}
