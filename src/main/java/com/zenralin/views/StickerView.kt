/*
 * Draws its bitmap through stickerMatrix and changes only that matrix by touch. corners() maps the
 * bitmap's corners through the matrix, both to draw the frame and handles and to hit-test the
 * handles, so the handles follow any turn or scale. A down is tested for the delete handle first,
 * then the resize handle, then the image. The listener hears onEdit and onTop before a drag or
 * transform begins.
 */
package com.zenralin.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View

import com.zenralin.bikiniphotoframe.R

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * A sticker laid over the photo. It spans its container but takes only touches on its image or
 * its handles. A touch on the image makes it the sticker in edit and the top one and drags it. In
 * edit mode a frame shows with a delete handle at the top-left corner and a handle at the
 * bottom-right corner that scales and turns it about its centre.
 */
class StickerView(context: Context) : View(context) {

    interface OperationListener {
        fun onDeleteClick()
        fun onEdit(stickerView: StickerView?)
        fun onTop(stickerView: StickerView?)
    }

    private var bitmap: Bitmap? = null
    private val stickerMatrix = Matrix()
    /**
     * The icons' sizes also set each handle's hit radius and the sticker's starting offset.
     */
    private val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_sticker_delete)
    private val resizeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_sticker_resize)
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private var operationListener: OperationListener? = null
    /**
     * Only while this is true are the frame and handles drawn and able to take touches.
     */
    private var inEdit = false
    private var mode = MODE_NONE
    private val lastPoint = PointF()

    fun setImageResource(resId: Int) {
        bitmap = BitmapFactory.decodeResource(resources, resId)
        // Starts clear of the corner, so that its delete handle can be reached.
        stickerMatrix.setTranslate(deleteIcon.width.toFloat(), deleteIcon.height.toFloat())
        invalidate()
    }

    fun setOperationListener(listener: OperationListener) {
        operationListener = listener
    }

    fun setInEdit(isInEdit: Boolean) {
        inEdit = isInEdit
        invalidate()
    }

    /**
     * The sticker's corners on the view: top-left, top-right, bottom-right, bottom-left.
     */
    private fun corners(): FloatArray {
        // With no bitmap set, all eight values are zero, so every corner lies at the origin.
        val image = bitmap ?: return FloatArray(8)
        val w = image.width.toFloat()
        val h = image.height.toFloat()
        // Indices 0 and 1 hold the top-left corner and 4 and 5 the bottom-right; the handle and
        // centre code depends on this order.
        val points = floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h)
        stickerMatrix.mapPoints(points)
        return points
    }

    override fun onDraw(canvas: Canvas) {
        val image = bitmap ?: return
        canvas.drawBitmap(image, stickerMatrix, null)
        if (inEdit) {
            val p = corners()
            for (i in 0 until 4) {
                // Wraps the last corner back to the first, so four lines close the frame.
                val j = (i + 1) % 4
                canvas.drawLine(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], framePaint)
            }
            // Each handle bitmap is centred on its corner: delete on the top-left, resize on the
            // bottom-right.
            canvas.drawBitmap(deleteIcon, p[0] - deleteIcon.width / 2, p[1] - deleteIcon.height / 2, null)
            canvas.drawBitmap(resizeIcon, p[4] - resizeIcon.width / 2, p[5] - resizeIcon.height / 2, null)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Taken before this event changes the matrix, so a transform turns about the centre as it
        // stood before the move.
        val p = corners()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Delete is tested first, so where it overlaps the image a tap deletes, and no
                // gesture mode is set.
                if (inEdit && onHandle(event, p[0], p[1], deleteIcon)) {
                    operationListener?.onDeleteClick()
                    return true
                }
                // Returning false for the down leaves the rest of that gesture to the views
                // beneath, since Android sends later events only to a view that took the down.
                mode = when {
                    inEdit && onHandle(event, p[4], p[5], resizeIcon) -> MODE_TRANSFORM
                    onImage(event) -> MODE_DRAG
                    else -> return false
                }
                operationListener?.onEdit(this)
                operationListener?.onTop(this)
                lastPoint.set(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == MODE_DRAG) {
                    // Adds only the step since the last event, because lastPoint is updated on
                    // every move.
                    stickerMatrix.postTranslate(event.x - lastPoint.x, event.y - lastPoint.y)
                } else if (mode == MODE_TRANSFORM) {
                    // The midpoint of two opposite corners stays the centre under any scale or
                    // turn.
                    val cx = (p[0] + p[4]) / 2
                    val cy = (p[1] + p[5]) / 2
                    // Example: centre (100,100), last finger (150,100), finger now (100,200). The
                    // distance goes from 50 to 100, giving a scale of 2. The angle goes from 0 to
                    // 90 degrees, a quarter turn clockwise on screen.
                    val scale = hypot(event.x - cx, event.y - cy) / hypot(lastPoint.x - cx, lastPoint.y - cy)
                    val turn = atan2(event.y - cy, event.x - cx) - atan2(lastPoint.y - cy, lastPoint.x - cx)
                    stickerMatrix.postScale(scale, scale, cx, cy)
                    stickerMatrix.postRotate(Math.toDegrees(turn.toDouble()).toFloat(), cx, cy)
                }
                lastPoint.set(event.x, event.y)
                invalidate()
            }
            // Later moves do nothing until the next accepted down.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mode = MODE_NONE
        }
        return true
    }

    /**
     * A handle counts as hit within half the icon's width of its corner, e.g. 20 px for a 40 px
     * icon.
     */
    private fun onHandle(event: MotionEvent, x: Float, y: Float, icon: Bitmap) =
        hypot(event.x - x, event.y - y) <= icon.width / 2f

    private fun onImage(event: MotionEvent): Boolean {
        val image = bitmap ?: return false
        val inverse = Matrix()
        // Maps the touch back into bitmap coordinates, so the hit test follows the sticker's turn
        // and scale, not its bounding box.
        stickerMatrix.invert(inverse)
        val point = floatArrayOf(event.x, event.y)
        inverse.mapPoints(point)
        return point[0] in 0f..image.width.toFloat() && point[1] in 0f..image.height.toFloat()
    }

    companion object {
        private const val MODE_NONE = 0
        private const val MODE_DRAG = 1
        private const val MODE_TRANSFORM = 2
    }
}
