/*
 * Keeps its own copy of the image matrix and writes it to the view after every event. savedMatrix
 * holds the matrix as it was when a gesture began, and each move rebuilds the matrix from it.
 * Offsets and scales are therefore measured from the gesture's start rather than summed event by
 * event. mode separates a drag, a two-finger zoom and no gesture.
 */
package com.zenralin.bikiniphotoframe.utils

import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import kotlin.math.hypot

/**
 * Touch listener of a photo: one finger drags it and two fingers pinch-zoom it, through the image
 * view's matrix.
 */
class ImageViewHandler(private val imageView: ImageView) : View.OnTouchListener {

    private val matrix = Matrix()
    private val savedMatrix = Matrix()
    private val startPoint = PointF()
    private val midPoint = PointF()
    private var oldDist = 0f
    private var mode = MODE_NONE

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The first touch takes over the image's current placement.
                if (imageView.scaleType != ImageView.ScaleType.MATRIX) {
                    matrix.set(imageView.imageMatrix)
                    imageView.scaleType = ImageView.ScaleType.MATRIX
                }
                savedMatrix.set(matrix)
                startPoint.set(event.x, event.y)
                mode = MODE_DRAG
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                oldDist = spacing(event)
                // Fingers 10 px apart or closer give no spacing worth dividing by, so no zoom
                // starts and the gesture stays a drag.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix)
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2)
                    mode = MODE_ZOOM
                }
            }
            // Once any finger lifts, moves change nothing until the next first-finger down, even
            // while another finger stays on the screen.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> mode = MODE_NONE
            MotionEvent.ACTION_MOVE -> {
                if (mode == MODE_DRAG) {
                    matrix.set(savedMatrix)
                    matrix.postTranslate(event.x - startPoint.x, event.y - startPoint.y)
                } else if (mode == MODE_ZOOM) {
                    val newDist = spacing(event)
                    if (newDist > 10f) {
                        matrix.set(savedMatrix)
                        // Example: fingers 100 px apart at the start and 200 px apart now give a
                        // scale of 2 about the midpoint taken at the start.
                        matrix.postScale(newDist / oldDist, newDist / oldDist, midPoint.x, midPoint.y)
                    }
                }
            }
        }
        imageView.imageMatrix = matrix
        return true
    }

    private fun spacing(event: MotionEvent) = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    companion object {
        private const val MODE_NONE = 0
        private const val MODE_DRAG = 1
        private const val MODE_ZOOM = 2
    }
}
