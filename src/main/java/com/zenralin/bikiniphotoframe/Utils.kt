package com.zenralin.bikiniphotoframe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    /**
     * A new JPEG file name, the prefix first and then the time to the millisecond, for a file in
     * the Pictures folder.
     */
    fun createFilePath(prefix: String = ""): String {
        return prefix + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ".jpg"
    }

    /**
     * Decodes the image file at the uri's path, scaled down to fit width by height with its aspect
     * kept, and turned by the given degrees.
     */
    fun getScaledBitmapFromFile(uri: Uri, width: Int, height: Int, degrees: Int): Bitmap {
        val bitmap = BitmapFactory.decodeFile(uri.path)
        val scale = minOf(1f, width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
