package com.zenralin.bikiniphotoframe

import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.view.View

import org.robolectric.RuntimeEnvironment

import java.io.File

/**
 * Sends a user's gesture to a view: each step is one event, with one (x, y) pair a finger.
 */
fun View.touch(vararg steps: Pair<Int, FloatArray>) {
    for ((action, xy) in steps) {
        val count = xy.size / 2
        val ids = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        val event = MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
}

fun at(vararg xy: Float) = xy

/** The second finger's down and up, as MotionEvent codes them with its index. */
const val POINTER_2_DOWN = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
const val POINTER_2_UP = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

/** Whether two colours match within what JPEG keeps of them. */
fun near(expected: Int, actual: Int) =
    Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual)) +
        Math.abs(Color.blue(expected) - Color.blue(actual)) < 30

/** A JPEG file of one colour in the app's cache folder, as a photo on the device. */
fun imageFile(name: String, color: Int, width: Int, height: Int): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    return file
}
