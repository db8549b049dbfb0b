/*
 * Lets the user paint over a captured photo, place stickers on it, and save or share the combined
 * image as a JPEG. The photo bytes are decoded into a read-only bottom layer, and a same-sized
 * transparent overlay bitmap sits above it: the eraser tool paints white strokes into the overlay,
 * and the repair tool clears overlay pixels again. Stickers are separate views in a container laid
 * over both layers. The tool state is held in `selectedTool`, which gates touch drawing. On
 * saving, the photo, overlay and sticker container are drawn into one bitmap in that order.
 */
package com.zenralin.bikiniphotoframe

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenralin.bikiniphotoframe.adapters.StickerAdapter
import com.zenralin.bikiniphotoframe.models.Sticker
import com.zenralin.views.StickerView
import java.io.File
import java.io.FileOutputStream

class PhotoEditActivity : AppCompatActivity() {

    /**
     * Transparent ARGB_8888 bitmap with the photo's dimensions; it receives every stroke through
     * `srcCanvas`, which is bound to it.
     */
    private lateinit var overlayBitmap: Bitmap
    private lateinit var srcCanvas: Canvas
    private var selectedTool = TOOL_ERASER
    private var brushSize = 40f
    /**
     * Side length in pixels of the small pointer image that follows the finger.
     */
    private var pointerSize = 20f
    /**
     * The sticker currently in edit mode, if any; only one sticker is kept in edit mode because
     * `onEdit` turns the previous one off.
     */
    var currentStickerView: StickerView? = null
    // Vertical offset between the touch point and the drawing point
    private var brushTopThreshold = 0
    private val stickerAdapter = StickerAdapter(Sticker.stickerList)

    private var eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Clears overlay pixels: it has a transparent color with DST_IN, so the destination keeps
     * alpha times zero where the stroke covers it, and the photo below shows through again.
     */
    private var repairPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Path of the stroke in progress, rebuilt from each ACTION_DOWN and redrawn whole on every
     * move.
     */
    private var drawPath = Path()
    /**
     * Last accepted stroke point, already shifted up by `brushTopThreshold`.
     */
    private var mX = 0f
    private var mY = 0f
    private var drawPathArray = ArrayList<Path>()

    private var fileName: String? = null
    /**
     * Absolute path of the last saved file; the share button reads it right after `saveImage` sets
     * it.
     */
    private var completeFileName: String? = null

    companion object {
        /**
         * Minimum movement in pixels on either axis before a move event extends the path.
         */
        const val TOUCH_TOLERANCE = 4f
        const val TOOL_ERASER = 0
        const val TOOL_REPAIR = 1
        const val TOOL_STICKER = 2
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_edit)

        // Must run before any touch, because it creates `srcCanvas`, which `onPhotoTouch` draws
        // with.
        getBitmapFromStaticContext()

        eraserPaint.apply {
            strokeWidth = 40f
            color = Color.WHITE
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeJoin = Paint.Join.ROUND
            isDither = true
            strokeCap = Paint.Cap.ROUND
        }

        repairPaint.apply {
            strokeWidth = 40f
            color = Color.TRANSPARENT
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            isDither = true
        }

        setupUI()
        // On this first call the old and new tools are the same, so the tool's widgets are hidden
        // and then shown again.
        selectTool(selectedTool)
    }

    private fun setupUI() {

        findViewById<ImageView>(R.id.ivEraser2).layoutParams.width = brushSize.toInt()
        findViewById<ImageView>(R.id.ivEraser2).layoutParams.height = brushSize.toInt()

        findViewById<ImageView>(R.id.ivEraserPointer2).layoutParams.width = pointerSize.toInt()
        findViewById<ImageView>(R.id.ivEraserPointer2).layoutParams.height = pointerSize.toInt()

        findViewById<SeekBar>(R.id.sbOffset).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Each seekbar step raises the drawing point 50 px above the finger; for example,
                // progress 3 draws 150 px higher.
                brushTopThreshold = (progress * 50)
                findViewById<TextView>(R.id.tvOffsetValue).text = progress.toString()
                // Moves the brush circle to half the pointer's height above the pointer, minus the
                // new offset, so the preview follows the change.
                findViewById<ImageView>(R.id.ivEraser2).animate().y(findViewById<ImageView>(R.id.ivEraserPointer2).y - findViewById<ImageView>(R.id.ivEraserPointer2).getHeight() / 2 - brushTopThreshold).setDuration(50).start()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

        // Set before the listener is attached, so it does not fire; progress 2 maps to 2*10+20 =
        // 40, which matches the paints' initial width.
        findViewById<SeekBar>(R.id.sbEraserBrushSize).progress = 2
        findViewById<SeekBar>(R.id.sbEraserBrushSize).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps progress to 20 px plus 10 px per step, so the smallest brush is 20 px.
                brushSize = (progress * 10 + 20).toFloat()
                findViewById<ImageView>(R.id.ivEraser2).layoutParams.width = brushSize.toInt()
                findViewById<ImageView>(R.id.ivEraser2).layoutParams.height = brushSize.toInt()
                findViewById<TextView>(R.id.tvEraserBrushSize).text = String.format(getString(R.string.brushSizePercent), progress)
                eraserPaint.strokeWidth = brushSize
                repairPaint.strokeWidth = brushSize
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

        findViewById<Button>(R.id.btnEraser).setOnClickListener {
            selectTool(TOOL_ERASER)
        }

        findViewById<Button>(R.id.btnRepair).setOnClickListener {
            selectTool(TOOL_REPAIR)
        }

        findViewById<Button>(R.id.btnSticker).setOnClickListener {
            selectTool(TOOL_STICKER)
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            saveImage(it)
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            finish()
        }

        findViewById<RecyclerView>(R.id.rvStickers).apply {
            adapter = stickerAdapter
            layoutManager = LinearLayoutManager(this@PhotoEditActivity, RecyclerView.HORIZONTAL, false)
            visibility = View.GONE
        }

        stickerAdapter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The adapter is expected to put the `Sticker` on the clicked view's tag; the
                // unchecked cast throws if the tag is null or holds another type.
                val sticker = v?.tag as Sticker
                val stickerView = StickerView(this@PhotoEditActivity)
                stickerView.setImageResource(sticker.icon)
                stickerView.setOperationListener(object : StickerView.OperationListener {
                    override fun onDeleteClick() {
                        findViewById<FrameLayout>(R.id.stickerContainer).removeView(stickerView)
                    }

                    override fun onEdit(stickerView: StickerView?) {
                        currentStickerView?.setInEdit(false)
                        currentStickerView = stickerView
                        stickerView?.setInEdit(true)
                    }

                    override fun onTop(stickerView: StickerView?) {
                        stickerView?.let {
                            it.bringToFront()
                        }
                    }
                })
                findViewById<FrameLayout>(R.id.stickerContainer).addView(stickerView)

            }

        })

        // Saves without finishing so the activity stays open, then shares the file through a
        // content URI from the app's FileProvider. The authority is the package name plus
        // ".provider".
        findViewById<Button>(R.id.btnShare).setOnClickListener {
            saveImage(findViewById<Button>(R.id.btnSave), false)
            val uri =
                FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", File(completeFileName!!))
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + this.packageName
            )
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "*/*"
            startActivity(shareIntent)

        }

    }

    /**
     * Hides the widgets of the previously selected tool, takes any sticker out of edit mode, then
     * shows the widgets for `tool` and records it. The order matters: `selectedTool` still holds
     * the old tool in the first `when`.
     */
    private fun selectTool(tool: Int) {
        findViewById<Button>(R.id.btnEraser).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.btnRepair).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.btnSticker).setBackgroundColor(Color.TRANSPARENT)
        currentStickerView?.setInEdit(false)

        when (selectedTool) {
            TOOL_ERASER, TOOL_REPAIR -> {
                findViewById<ImageView>(R.id.ivEraserPointer2).visibility = View.GONE
                findViewById<ImageView>(R.id.ivEraser2).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.GONE
            }
            TOOL_STICKER -> findViewById<RecyclerView>(R.id.rvStickers).visibility = View.GONE
        }

        when (tool) {
            TOOL_ERASER -> {
                findViewById<Button>(R.id.btnEraser).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
                findViewById<ImageView>(R.id.ivEraserPointer2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivEraser2).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.VISIBLE
            }
            TOOL_REPAIR -> {
                findViewById<Button>(R.id.btnRepair).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
                findViewById<ImageView>(R.id.ivEraserPointer2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivEraser2).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.VISIBLE
            }
            TOOL_STICKER -> {
                findViewById<RecyclerView>(R.id.rvStickers).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnSticker).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
                // Switching back to stickers puts the last edited sticker into edit mode again.
                currentStickerView?.setInEdit(true)
            }
        }

        selectedTool = tool

    }

    private fun getBitmapFromStaticContext() {
        val editImageData = PhotoCaptureActivity.mEditImageBytes
            ?: throw NullPointerException("No data available statically.")
        val bitmap = BitmapFactory.decodeByteArray(editImageData, 0, editImageData.size)
        overlayBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        srcCanvas = Canvas(overlayBitmap)
        findViewById<ImageView>(R.id.ivPhotoEdit).setImageBitmap(bitmap)
        findViewById<ImageView>(R.id.ivOverlay).setImageBitmap(overlayBitmap)
        // `saveImage` reads this tag as the array [photo, overlay], so the order fixes the drawing
        // order when the layers are combined.
        findViewById<Button>(R.id.btnSave).setTag(arrayOf(bitmap, overlayBitmap))
        findViewById<ImageView>(R.id.ivPhotoEdit).setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return onPhotoTouch(event)
            }
        })
    }

    /**
     * Returns false for the sticker tool, or for a null event, so drawing is disabled then.
     * Otherwise each gesture is built into one smoothed path.
     */
    private fun onPhotoTouch(event: MotionEvent?): Boolean {
        // A false return on ACTION_DOWN also means this view gets no further events from that
        // gesture.
        if (selectedTool != TOOL_REPAIR && selectedTool != TOOL_ERASER) return false
        val x = event?.x ?: return false
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                drawPath.reset()
                mX = x
                mY = y - brushTopThreshold
                drawPath.moveTo(mX, mY)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(x - mX)
                val dy = Math.abs(y - brushTopThreshold - mY)
                // Moves the brush circle and the pointer to 80 px below the touch; the brush
                // circle is also raised by the offset.
                findViewById<ImageView>(R.id.ivEraser2).animate().x(x - findViewById<ImageView>(R.id.ivEraser2).getWidth() / 2f).y(y - findViewById<ImageView>(R.id.ivEraser2).getHeight() / 2f + 80 - brushTopThreshold).setDuration(0).start()
                findViewById<ImageView>(R.id.ivEraserPointer2).animate().x(x - findViewById<ImageView>(R.id.ivEraserPointer2).getWidth() / 2f).y(y - findViewById<ImageView>(R.id.ivEraserPointer2).getHeight() / 2f + 80).setDuration(0).start()
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // Quadratic smoothing that uses the last point as the control point and the
                    // midpoint as the end. For example, with an offset of 0, going from (100,200)
                    // to (110,206) adds a curve ending at (105,203).
                    drawPath.quadTo(mX, mY, (x + mX) / 2, (y - brushTopThreshold + mY) / 2)
                    mX = x
                    mY = (y - brushTopThreshold)
                }
                // Draws the whole path so far on every move; the path is not reset within a
                // gesture, so earlier segments are drawn again.
                srcCanvas.drawPath(drawPath, if (selectedTool == TOOL_ERASER) eraserPaint else repairPaint)
                findViewById<ImageView>(R.id.ivOverlay).invalidate()
            }
            MotionEvent.ACTION_UP -> {
                drawPath.lineTo(mX, mY)
                // The finished path is stored and a fresh `Path` is started, so the next
                // ACTION_DOWN reset does not clear the stored one.
                drawPathArray.add(drawPath)
                drawPath = Path()
            }
        }
        return true
    }

    /**
     * Combines the layers into a new bitmap the size of the photo, writes it as a JPEG at quality
     * 90, and asks the media scanner to index the file. With the default `finishActivity`, the
     * activity returns RESULT_OK and closes.
     */
    private fun saveImage(view: View, finishActivity: Boolean = true) {
        currentStickerView?.setInEdit(false)
        val data = view.tag as Array<Bitmap>
        // The file name is created once, so repeated saves or shares in one session write to the
        // same file.
        if (fileName == null) {
            fileName = Utils.createFilePath()
        }
        val sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (!sd.exists()) {
            sd.mkdirs()
        }
        val file = File(sd, fileName!!)
        completeFileName = file.absolutePath
        val b = Bitmap.createBitmap(
            data[0].width,
            data[0].height,
            Bitmap.Config.ARGB_8888
        )
        val c = Canvas(b)
        // The sticker container is captured through its drawing cache and drawn at (0,0) over the
        // photo and overlay.
        findViewById<FrameLayout>(R.id.stickerContainer).setDrawingCacheEnabled(true)
        findViewById<FrameLayout>(R.id.stickerContainer).buildDrawingCache()
        val bitmap: Bitmap = findViewById<FrameLayout>(R.id.stickerContainer).getDrawingCache()
        c.drawBitmap(data[0], 0f, 0f, null)
        c.drawBitmap(data[1], 0f, 0f, null)
        c.drawBitmap(bitmap, 0f, 0f, null)

        // `use` closes the stream even if compression throws.
        FileOutputStream(file).use { fos -> b.compress(Bitmap.CompressFormat.JPEG, 90, fos) }
        MediaScannerConnection.scanFile(this, arrayOf(file.toString()), null
        ) { _, _ -> }

        setResult(Activity.RESULT_OK)
        if (finishActivity) {
            finish()
        }
    }
}
