package com.zenralin.bikiniphotoframe

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

/**
 * The eraser of PhotoEditActivity1: its path is drawn with mPaint onto the photo's bitmap through
 * mCanvas, clearing the pixels along it, so the background is removed. threshold raises the path
 * above the finger.
 */
class BackgroundRemover {
    val mCanvas = Canvas()
    val drawPath = Path()
    var threshold = 0f

    val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 40f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
}
