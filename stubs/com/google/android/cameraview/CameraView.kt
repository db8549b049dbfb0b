/*
 * Stand-in for the camera library's CameraView. A camera is a device that the machines this
 * app is built and run on lack, so this view only keeps the lens, the flash and whether it is
 * started. takePicture() hands each callback the JPEG bytes of what the lens "sees": the image
 * file that the system property camera.scene names, when set, else a plain frame of the view's
 * size.
 */
package com.google.android.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

import java.io.ByteArrayOutputStream
import java.io.File

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    abstract class Callback {
        open fun onPictureTaken(cameraView: CameraView?, data: ByteArray?) {}
    }

    var facing = FACING_BACK
    var flash = 0
    private var started = false
    private val callbacks = ArrayList<Callback>()

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun takePicture() {
        if (!started) return
        val scene = System.getProperty("camera.scene")
        val data = if (scene != null) {
            File(scene).readBytes()
        } else {
            val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            frame.eraseColor(Color.DKGRAY)
            val stream = ByteArrayOutputStream()
            frame.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.toByteArray()
        }
        // As from a camera, the picture arrives later on the main thread.
        post { callbacks.forEach { it.onPictureTaken(this, data) } }
    }

    companion object {
        const val FACING_BACK = 0
        const val FACING_FRONT = 1
    }
}
