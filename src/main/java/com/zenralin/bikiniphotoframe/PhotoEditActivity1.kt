/*
 * Shows a photo in an ImageView whose bitmap is a mutable ARGB_8888 copy owned by bgRemover's
 * canvas. The user can pan, pinch-zoom, rotate or flip it through a shared image matrix, or draw
 * bgRemover's path straight into that bitmap. onCreate sets up the slider, then the canvas, then
 * the UI, so the bitmap exists before any touch can draw on it. Move gestures update imageMatrix
 * on every event, but only a finger lift copies its translation, scale and skew into translateX1
 * and its siblings, and a flip mirrors those copies. eraseImage reads those copies, so erase
 * strokes map through the transform of the last finished gesture. selectTool keeps exactly one
 * tool button highlighted and shows the eraser overlays only for erase and repair.
 */
package com.zenralin.bikiniphotoframe

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenralin.bikiniphotoframe.adapters.ImageSliderAdapter
import com.zenralin.views.CustomViewPager

import kotlin.math.atan2
import kotlin.math.sqrt

class PhotoEditActivity1 : AppCompatActivity() {

    companion object {
        //Action
        const val ACTION_NONE = -1
        /**
         * Tool codes stored in action. The touch listener acts only on ACTION_MOVE and
         * ACTION_ERASE, and selectTool uses all four to pick which button to highlight.
         */
        const val ACTION_MOVE = 0
        const val ACTION_ERASE = 1
        const val ACTION_REPAIR = 2
        const val ACTION_FLIP = 3

        //Input mode
        const val INPUT_MODE_NONE = -1
        /**
         * Gesture states for the move tool. DRAG follows the first finger down, ZOOM follows a
         * second finger landing more than 10 px away, and NONE follows any finger lift.
         */
        const val INPUT_MODE_DRAG = 0
        const val INPUT_MODE_ZOOM = 1
    }

    private var mFileUri: Uri? = null

    private var imageSliderAdapter: ImageSliderAdapter? = null
    private var mBitmapPhoto: Bitmap? = null

    /**
     * Starts as NONE, so the first selectTool call clears no button highlight.
     */
    private var action = ACTION_NONE

    // Remember some things for zooming
    private val imageMatrix = Matrix()
    /**
     * Snapshot of imageMatrix at gesture start. Each ACTION_MOVE resets to it and applies the
     * total change since the start, so changes never compound event by event.
     */
    private val saveImageMatrix = Matrix()
    private val startPoint = PointF()
    private val midPoint = PointF()
    /**
     * Finger spacing when the second finger landed. Zoom scale is newDist / oldDist, so spreading
     * from 100 px to 150 px gives 1.5.
     */
    private var oldDist = 0f
    private var oldRotation = 0f
    private var inputMode = 0
    private var lastEvent: FloatArray? = null
    /**
     * Record the last rotation delta and pivot, drag offset, pinch ratio and midpoint of a move
     * gesture.
     */
    private var newRotation: Float = 0f
    private var pointX: Float = 0f
    private var pointY: Float = 0f
    private var midpointX: Float = 0f
    private var midpointY: Float = 0f
    private var deltaRotate: Float = 0f
    private var translateX: Float = 0f
    private var translateY: Float = 0f

    /**
     * Holds the canvas, path, paint and threshold shared by setupCanvas, the seek bar listener and
     * eraseImage.
     */
    private val bgRemover = BackgroundRemover()

    /**
     * The last pinch ratio relative to gesture start, not the total scale held in the matrix.
     */
    private var scaleX = 1.0f
    private var scaleY = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_edit1)

        setupSlider()

        getFileUri()
        setupCanvas()
        setupUI()
    }

    // Reads the photo URI passed in the intent
    private fun getFileUri() {
        mFileUri = Uri.parse(intent.getStringExtra("filename"))
    }

    private fun setupCanvas() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        //Setting up image fetched from camera or gallery
        val windowDefaultDisplay = windowManager.defaultDisplay
        val windowPoint = Point()
        windowDefaultDisplay.getSize(windowPoint)
        val bitmap = Utils.getScaledBitmapFromFile(mFileUri!!, windowPoint.x, windowPoint.y, 0)

        //Setting mutable bitmap of above format
        mBitmapPhoto =
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // Canvas.setBitmap needs a mutable bitmap, which is why the loaded image is drawn onto a
        // fresh createBitmap copy rather than attached directly.
        bgRemover.mCanvas.setBitmap(mBitmapPhoto)

        //This is just to display the canvas bitmap
        findViewById<ImageView>(R.id.ivPhoto).setImageBitmap(mBitmapPhoto)

        //This is actually to draw on the canvas after setting the base image
        bgRemover.mCanvas.drawBitmap(bitmap, 0f, 0f, null)

        //Draw the first path for the threshold
        bgRemover.mCanvas.drawPath(bgRemover.drawPath, bgRemover.mPaint)
    }

    private fun setupUI() {
        setupSeekBar()

        findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.GONE
        // The screen opens in move mode with btnMove highlighted.
        selectTool(ACTION_MOVE)

        findViewById<Button>(R.id.btnMove).setOnClickListener { selectTool(ACTION_MOVE) }
        findViewById<Button>(R.id.btnEraser).setOnClickListener { selectTool(ACTION_ERASE) }
        findViewById<Button>(R.id.btnRepair).setOnClickListener { selectTool(ACTION_REPAIR) }
        findViewById<Button>(R.id.btnFlip).setOnClickListener {
            // Mirrors horizontally about the view centre on top of the current transform, so a
            // second press restores the image. The selected tool is left unchanged.
            imageMatrix.postScale(-1f, 1f, findViewById<ImageView>(R.id.ivPhoto).width / 2f, findViewById<ImageView>(R.id.ivPhoto).height / 2f)
            findViewById<ImageView>(R.id.ivPhoto).imageMatrix = imageMatrix
            // eraseImage's copies take the same mirror, so strokes stay under the finger.
            translateX1 = findViewById<ImageView>(R.id.ivPhoto).width - translateX1
            scaleX1 = -scaleX1
            skewX1 = -skewX1
        }

        findViewById<ImageView>(R.id.ivPhoto).setOnTouchListener { _, event ->
            if (action == ACTION_ERASE)
                // Erase bypasses gesture handling, and eraseImage's result decides whether the
                // event is consumed.
                return@setOnTouchListener eraseImage(event)
            if (action != ACTION_MOVE)
                // Repair, flip and no tool return false, so the view does not receive the rest of
                // the gesture.
                return@setOnTouchListener false

            when (event.action and MotionEvent.ACTION_MASK) {

                MotionEvent.ACTION_DOWN -> {
                    saveImageMatrix.set(imageMatrix)
                    startPoint.set(event.x, event.y)
                    inputMode = INPUT_MODE_DRAG
                    lastEvent = null
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    oldDist = spacing(event)
                    // Zoom starts only when the fingers are more than 10 px apart, which keeps
                    // oldDist, the later divisor, away from near zero.
                    if (oldDist > 10f) {
                        saveImageMatrix.set(imageMatrix)
                        midPoint(midPoint, event)
                        inputMode = INPUT_MODE_ZOOM
                    }
                    // Only whether lastEvent is null is checked later. It is non-null only between
                    // a second finger down and the next down or lift, and while non-null it
                    // enables rotation.
                    lastEvent = FloatArray(4)
                    lastEvent!![0] = event.getX(0)
                    lastEvent!![1] = event.getX(1)
                    lastEvent!![2] = event.getX(0)
                    lastEvent!![3] = event.getX(1)
                    // Starting angle of the two fingers, from which each move measures rotation.
                    oldRotation = rotation(event)
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    // Any lift ends the gesture, so later moves change nothing until a new
                    // ACTION_DOWN.
                    inputMode = INPUT_MODE_NONE
                    lastEvent = null

                    //For bitmap translations
                    val matrixValues = FloatArray(9)
                    // Indices 2 and 5 hold the translation and 0, 1, 3 and 4 the scale and turn.
                    // These copies are what eraseImage uses to turn screen touches into bitmap
                    // coordinates.
                    imageMatrix.getValues(matrixValues)
                    translateX1 = matrixValues[2]
                    translateY1 = matrixValues[5]
                    scaleX1 = matrixValues[0]
                    scaleY1 = matrixValues[4]
                    skewX1 = matrixValues[1]
                    skewY1 = matrixValues[3]
                }

                MotionEvent.ACTION_MOVE -> {

                    if (inputMode == INPUT_MODE_DRAG) {

                        // Resets to the snapshot, then translates by the total offset. A start at
                        // (50,50) with the finger now at (80,40) gives (30,-10).
                        imageMatrix.set(saveImageMatrix)
                        val dx = event.x - startPoint.x
                        val dy = event.y - startPoint.y
                        imageMatrix.postTranslate(dx, dy)

                        translateX = dx
                        translateY = dy
                    }
                    else if (inputMode == INPUT_MODE_ZOOM) {
                        val newDist = spacing(event)
                        if (newDist > 10f) {
                            imageMatrix.set(saveImageMatrix)
                            val scale = newDist / oldDist
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y) // setting the scaling of the
                            // matrix...if scale > 1 means zoom in...if scale < 1 means zoom out

                            scaleX = scale
                            scaleY = scale

                            midpointX = midPoint.x
                            midpointY = midPoint.y
                        }
                        // Rotation is added on top of the scale set just above in the same event,
                        // because the matrix is not reset between the two steps.
                        if (lastEvent != null && event.pointerCount == 2) {
                            newRotation = rotation(event)
                            // Degrees turned since the second finger landed. Moving from 10° to
                            // 40° rotates by 30°.
                            val r = newRotation - oldRotation
                            // use arrayOfFloats for matrix:
                            // MSCALE_X = 0; MSKEW_X = 1; MTRANS_X = 2;
                            // MSKEW_Y = 3; MSCALE_Y = 4; MTRANS_Y = 5;
                            val matrixValues = FloatArray(9)
                            imageMatrix.getValues(matrixValues)
                            val scale = matrixValues[Matrix.MSCALE_X]
                            val tx = matrixValues[Matrix.MTRANS_X]
                            val ty = matrixValues[Matrix.MTRANS_Y]
                            // The pivot is the translation plus half the view size times MSCALE_X,
                            // and width / 2 is integer division. A width of 400, scale 2 and tx 10
                            // give 410.
                            val dRX = tx + findViewById<ImageView>(R.id.ivPhoto).getWidth() / 2 * scale
                            val dRY = ty + findViewById<ImageView>(R.id.ivPhoto).getHeight() / 2 * scale
                            imageMatrix.postRotate(r, dRX, dRY)

                            deltaRotate = r
                            pointX = dRX
                            pointY = dRY
                        }
                    }
                }
            }

            // The matrix is applied after every handled event, including events that change
            // nothing.
            findViewById<ImageView>(R.id.ivPhoto).imageMatrix = imageMatrix

            // Returning true consumes the event, so later MOVE and UP events keep arriving.
            true
        }
    }

    private fun setupSlider() {
        findViewById<CustomViewPager>(R.id.vpImageSlider).setPagingEnabled(false)
        imageSliderAdapter = ImageSliderAdapter(this)
        findViewById<CustomViewPager>(R.id.vpImageSlider).adapter = imageSliderAdapter
    }

    /**
     * Matrix translation, scale and skew copied at the end of each move gesture and read only by
     * eraseImage. Until a move gesture ends they hold the matrix's start: no translation or skew,
     * scale 1.
     */
    private var translateX1 = 0f
    private var translateY1 = 0f
    private var scaleX1 = 1f
    private var scaleY1 = 1f
    private var skewX1 = 0f
    private var skewY1 = 0f

    private fun setupSeekBar() {
        // Threshold ranges from 0 to 200 px.
        findViewById<SeekBar>(R.id.sbOffset).max = 200
        findViewById<SeekBar>(R.id.sbOffset).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The threshold is a vertical offset: strokes land this many pixels above the
                // finger.
                bgRemover.threshold = progress.toFloat()

                // Places the eraser icon threshold px above the pointer's centre. A zero duration
                // makes it jump at once.
                findViewById<ImageView>(R.id.ivEraser)
                    .animate()
                    .y(findViewById<ImageView>(R.id.ivEraserPointer).y + findViewById<ImageView>(R.id.ivEraserPointer).height / 2 - findViewById<ImageView>(R.id.ivEraser).height / 2 - bgRemover.threshold)
                    .setDuration(0)
                    .start()

                findViewById<TextView>(R.id.tvOffsetValue).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    private fun eraseImage(event: MotionEvent?): Boolean {

        if (event == null)
            return false

        // Map the point threshold px above the touch, where the eraser icon sits, into bitmap
        // coordinates
        val dx = event.x - translateX1
        val dy = event.y - bgRemover.threshold - translateY1
        val det = scaleX1 * scaleY1 - skewX1 * skewY1
        val x = (scaleY1 * dx - skewX1 * dy) / det
        val y = (scaleX1 * dy - skewY1 * dx) / det

        // x and y undo the translation, then the scale and turn, recorded at the last lift: a
        // touch at 300 with translation 100, scale 2 and no turn maps to 100. The event action is
        // compared unmasked, so second-finger events fall to else.
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                bgRemover.drawPath.moveTo(x, y)
            }

            MotionEvent.ACTION_MOVE -> {
                Log.d("MASOOM", "Drawing lines")

                // Centres the pointer icon on the raw screen touch. The eraser icon below uses the
                // same x but sits threshold px higher.
                findViewById<ImageView>(R.id.ivEraserPointer)
                    .animate()
                    .x(event.rawX - findViewById<ImageView>(R.id.ivEraserPointer).width / 2)
                    .y(event.rawY - findViewById<ImageView>(R.id.ivEraserPointer).height / 2)
                    .setDuration(0)
                    .start()

                findViewById<ImageView>(R.id.ivEraser)
                    .animate()
                    .x(event.rawX - findViewById<ImageView>(R.id.ivEraser).width / 2)
                    .y(event.rawY - findViewById<ImageView>(R.id.ivEraser).height / 2 - bgRemover.threshold)
                    .setDuration(0)
                    .start()

                bgRemover.drawPath.lineTo(x, y)

                // Redraws the whole accumulated path into mBitmapPhoto on every move, so strokes
                // become part of the bitmap.
                bgRemover.mCanvas.drawPath(bgRemover.drawPath, bgRemover.mPaint)
            }

            // Resetting keeps the next stroke from joining this one. Strokes already drawn stay in
            // the bitmap.
            MotionEvent.ACTION_UP -> bgRemover.drawPath.reset()

            else -> return false
        }

        // Needed because the bitmap changed in place and the ImageView would not redraw by itself.
        findViewById<ImageView>(R.id.ivPhoto).invalidate()

        return true
    }

    private fun selectTool(toolType: Int) {

        // Clears the previous tool's highlight, which works because action still holds the old
        // tool here.
        when (action) {

            ACTION_MOVE -> findViewById<Button>(R.id.btnMove).setBackgroundColor(Color.TRANSPARENT)
            ACTION_ERASE -> findViewById<Button>(R.id.btnEraser).setBackgroundColor(Color.TRANSPARENT)
            ACTION_REPAIR -> findViewById<Button>(R.id.btnRepair).setBackgroundColor(Color.TRANSPARENT)
            ACTION_FLIP -> findViewById<Button>(R.id.btnFlip).setBackgroundColor(Color.TRANSPARENT)
        }

        // Overlays are hidden by default, and only erase and repair show them again.
        findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.GONE
        findViewById<ImageView>(R.id.ivEraser).visibility = View.GONE
        findViewById<ImageView>(R.id.ivEraserPointer).visibility = View.GONE

        when (toolType) {

            ACTION_MOVE -> {

                findViewById<Button>(R.id.btnMove).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
            }

            ACTION_ERASE, ACTION_REPAIR -> {

                toolType.let {

                    when (it) {

                        ACTION_ERASE -> findViewById<Button>(R.id.btnEraser).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
                        ACTION_REPAIR -> findViewById<Button>(R.id.btnRepair).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
                    }
                }

                findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivEraser).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivEraserPointer).visibility = View.VISIBLE
            }

            ACTION_FLIP -> findViewById<Button>(R.id.btnFlip).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
        }

        // Updated last, so the clearing step above sees the previous tool.
        action = toolType
    }

    // Rotate the Image
    private fun rotation(event: MotionEvent): Float {
        // Angle in degrees, from -180 to 180 via atan2, of the line from finger 1 to finger 0. A
        // dx of 0 and dy of 10 gives 90.
        val delta_x = (event.getX(0) - event.getX(1)).toDouble()
        val delta_y = (event.getY(0) - event.getY(1)).toDouble()
        val radians = atan2(delta_y, delta_x)
        return Math.toDegrees(radians).toFloat()
    }

    /**
     * Writes into the given PointF instead of returning a value. Fingers at (0,0) and (100,50)
     * give (50,25).
     */
    private fun midPoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    // Determine the space between the first two fingers
    private fun spacing(event: MotionEvent): Float {
        // Euclidean distance between the first two pointers: a dx of 30 and dy of 40 give 50.
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt(x * x + y * y)
    }

    /**
     * Returns -90 for a wider-than-tall bitmap in portrait, 90 for a taller-than-wide one in
     * landscape, and 0 otherwise. For example, 800x600 in portrait gives -90, and a square always
     * gives 0.
     */
    private fun fixOrientation(bitmap: Bitmap, isPortrait: Boolean): Int {
        if (isPortrait) {
            if (bitmap.width > bitmap.height) {
                return -90
            }
        } else {
            if (bitmap.width < bitmap.height) {
                return 90
            }
        }
        return 0
    }

    /**
     * Shows a cancelable dialog with the given title and message and no buttons.
     */
    private fun alertDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .create().show()
    }
}
