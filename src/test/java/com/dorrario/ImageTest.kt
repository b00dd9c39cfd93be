/*
 * Checks the module's image work on decoded pixels. photo writes a JPEG split red and blue with an
 * EXIF orientation, and uri wraps it for the FileProvider. chooseImages is started with
 * host.start, answered through host.answer, which returns the launched intent, and then awaited.
 * The tests check upright sizes, picture content, single-selection limits, cancelling, cropping by
 * fractions and drawing strokes.
 */
package com.dorrario

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import androidx.core.content.FileProvider
import com.dorrario.stubs.ReactHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageTest {
    private val host = ReactHost()
    private val module = host.module

    /** A JPEG, red on its left half and blue on its right, with an EXIF orientation. */
    private fun photo(name: String, width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Red left of width / 2 and blue from there on, so rotations and crops can be read from
        // colours.
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (x < width / 2) Color.RED else Color.BLUE)
        val file = File(host.context.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The orientation is set in EXIF after compression, so the pixels stay unrotated.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file
    }

    /**
     * Content URIs from the app's FileProvider authority, as a picker would hand back.
     */
    private fun uri(file: File) = FileProvider.getUriForFile(host.context, "com.dorrario.files", file)

    @Test
    fun chooseImagesReturnsUprightCopies() {
        val call = host.start { module.chooseImages(2.0, it.promise) }
        host.idle()
        val picked = Intent().apply {
            // The 40×20 photo tagged ROTATE_90 must come back 20×40; the 30×10 one keeps its size.
            clipData = ClipData.newRawUri("", uri(photo("a.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90)))
                .apply { addItem(ClipData.Item(uri(photo("b.jpg", 30, 10)))) }
        }
        // With a limit of 2 the picker intent allows multiple selection.
        assertTrue(host.answer(Activity.RESULT_OK, picked).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        @Suppress("UNCHECKED_CAST")
        val images = host.await(call).value as List<Map<String, Any?>>
        assertEquals(listOf(20.0 to 40.0, 30.0 to 10.0), images.map { (it["width"] as Number).toDouble() to (it["height"] as Number).toDouble() })
        assertTrue(images.all { (it["path"] as String).startsWith(host.context.cacheDir.path) && it["type"] == "jpg" })
        // Turned a quarter clockwise: the red left half is now the top.
        val upright = BitmapFactory.decodeFile(images[0]["path"] as String)
        // In the 20×40 result, (10, 5) is in the top half, which must be red, and (10, 35) is in
        // the bottom half, which must be blue.
        assertTrue(Color.red(upright.getPixel(10, 5)) > 200 && Color.blue(upright.getPixel(10, 35)) > 200)

        val one = host.start { module.chooseImages(0.0, it.promise) }
        host.idle()
        // A second pick while one is open rejects with PICKER.
        assertEquals("PICKER", host.call { module.chooseImages(1.0, it.promise) }.code)
        // A limit of 0 launches a single-selection picker, and cancelling it rejects CANCELLED.
        assertFalse(host.answer(Activity.RESULT_CANCELED).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        assertEquals("CANCELLED", host.await(one).code)
    }

    @Test
    fun cropAndAnnotateWorkOnRealPixels() {
        val source = photo("c.jpg", 100, 50)
        // The fractions x 0.5, y 0, width 0.5, height 1 on 100×50 give the right 50×50, all blue.
        val cropped = BitmapFactory.decodeFile(host.call { module.cropPhoto(source.path, 0.5, 0.0, 0.5, 1.0, it.promise) }.value as String)
        assertEquals(50 to 50, cropped.width to cropped.height)
        assertTrue(Color.blue(cropped.getPixel(5, 25)) > 200)
        // 0.6 + 0.5 passes the right edge and is rejected.
        assertEquals("MEDIA", host.call { module.cropPhoto(source.path, 0.6, 0.0, 0.5, 1.0, it.promise) }.code)

        val strokes = """[{"color":"#00ff00","width":0.03,"points":[[0,0.5],[1,0.5]]}]"""
        val drawn = BitmapFactory.decodeFile(host.call { module.annotatePhoto(source.path, strokes, it.promise) }.value as String)
        assertEquals(100 to 50, drawn.width to drawn.height)
        // The stroke at height 0.5 colours row 25 green, while row 5 stays blue.
        assertTrue(Color.green(drawn.getPixel(75, 25)) > 200 && Color.blue(drawn.getPixel(75, 5)) > 200)
        // This stroke has a named colour and a single point, and is rejected with MEDIA.
        assertEquals("MEDIA", host.call { module.annotatePhoto(source.path, """[{"color":"green","points":[[0,0]]}]""", it.promise) }.code)
    }
}
