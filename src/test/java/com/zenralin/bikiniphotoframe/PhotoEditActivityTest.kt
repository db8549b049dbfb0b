/*
 * Tests PhotoEditActivity under Robolectric. Before each test a 300 by 200 green PNG is stored in
 * PhotoCaptureActivity.mEditImageBytes, and the activity is built after that. Touches are sent to
 * the parent of the photo view. Eraser and repair strokes are checked on the private srcCanvas,
 * read by reflection, through the paths and paints Robolectric records on it. Whether a sticker is
 * in edit is checked by drawing it and counting line calls.
 */
package com.zenralin.bikiniphotoframe

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoEditActivityTest {

    private lateinit var activity: PhotoEditActivity
    /**
     * Looked up on each use, since one test points the public directory elsewhere first.
     */
    private val pictures get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    private val photoArea get() = activity.findViewById<ImageView>(R.id.ivPhotoEdit).parent as ViewGroup
    private val stickers get() = activity.findViewById<FrameLayout>(R.id.stickerContainer)

    @Before
    fun openWithASnapshot() {
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.GREEN)
        val stream = ByteArrayOutputStream()
        photo.compress(Bitmap.CompressFormat.PNG, 100, stream)
        // Set before the activity is built, so the bytes are there when it starts.
        PhotoCaptureActivity.mEditImageBytes = stream.toByteArray()
        activity = Robolectric.buildActivity(PhotoEditActivity::class.java).setup().get()
    }

    private fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun stroke(fromX: Float, toX: Float, y: Float) =
        photoArea.touch(ACTION_DOWN to at(fromX, y), ACTION_MOVE to at(toX, y), ACTION_UP to at(toX, y))

    /**
     * srcCanvas is private, so reflection reads it; its shadow holds the recorded draw calls.
     */
    private fun overlayCanvas() = shadowOf(PhotoEditActivity::class.java.getDeclaredField("srcCanvas")
        .apply { isAccessible = true }.get(activity) as Canvas)

    private fun tap(x: Float, y: Float) = photoArea.touch(ACTION_DOWN to at(x, y), ACTION_UP to at(x, y))

    /** Whether the sticker draws its edit frame. */
    private fun inEdit(sticker: View): Boolean {
        // Sized like the container, since a sticker spans its container.
        val canvas = Canvas(Bitmap.createBitmap(stickers.width, stickers.height, Bitmap.Config.ARGB_8888))
        sticker.draw(canvas)
        // A StickerView draws lines only for its edit frame, so any line call means it is in edit.
        return shadowOf(canvas).linePaintHistoryCount > 0
    }

    @Test
    fun eraserDrawsWhiteAboveTheFingerAndRepairClearsIt() {
        // With these settings, the stroke's paint is 60 px wide and its first point lies 100 px
        // above the finger's start.
        activity.findViewById<SeekBar>(R.id.sbOffset).progress = 2
        activity.findViewById<SeekBar>(R.id.sbEraserBrushSize).progress = 4
        assertEquals(activity.getString(R.string.brushSizePercent, 4), activity.findViewById<TextView>(R.id.tvEraserBrushSize).text)

        stroke(50f, 90f, 150f)
        val canvas = overlayCanvas()
        // The last recorded paint belongs to the stroke just drawn.
        val erased = canvas.getDrawnPathPaint(canvas.pathPaintHistoryCount - 1)
        assertEquals(Color.WHITE, erased.color)
        assertEquals(60f, erased.strokeWidth)
        assertEquals(50f, shadowOf(canvas.getDrawnPath(0)).points[0].x)
        assertEquals(50f, shadowOf(canvas.getDrawnPath(0)).points[0].y)

        // Repair paints transparent with a transfer mode set, where the eraser paints white.
        click(R.id.btnRepair)
        stroke(50f, 90f, 150f)
        val repaired = canvas.getDrawnPathPaint(canvas.pathPaintHistoryCount - 1)
        assertEquals(Color.TRANSPARENT, repaired.color)
        assertTrue(repaired.xfermode != null)
    }

    @Test
    fun stickersAreAddedEditedOneAtATimeMovedScaledAndDeleted() {
        click(R.id.btnSticker)
        val list = activity.findViewById<RecyclerView>(R.id.rvStickers)
        assertEquals(View.VISIBLE, list.visibility)
        // Measured and laid out by hand so that its first two items exist as child views to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(72, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 72)
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Each click adds one sticker view in order, so the second is on top.
        assertEquals(2, stickers.childCount)
        val first = stickers.getChildAt(0)
        val second = stickers.getChildAt(1)

        // Both start at the same place: a drag there takes the top one away.
        val corner = BitmapFactory.decodeResource(activity.resources, R.drawable.ic_sticker_delete).width.toFloat()
        // Taken as the side of a sticker's bitmap, 64 dp in pixels.
        val size = 64 * activity.resources.displayMetrics.density
        // Stickers start translated by the delete icon's size, so (corner + 5, corner + 5) lies
        // just inside both.
        photoArea.touch(ACTION_DOWN to at(corner + 5, corner + 5), ACTION_MOVE to at(corner + 105, corner + 5), ACTION_UP to at(corner + 105, corner + 5))
        assertTrue(inEdit(second))
        // The second sticker has moved 100 px right, so this tap hits only the first, which goes
        // into edit and is raised to the top.
        tap(corner + 5, corner + 5)
        assertTrue(inEdit(first))
        assertFalse(inEdit(second))
        assertEquals(first, stickers.getChildAt(1))

        // The corner handle doubles the first sticker about its centre, so that it reaches further.
        val end = corner + size
        // The handle starts half a side from the centre on each axis and ends a full side away,
        // giving scale 2 and no turn. The sticker then spans from corner - size/2 to corner + 1.5
        // size. The up's position does not matter.
        photoArea.touch(ACTION_DOWN to at(end, end), ACTION_MOVE to at(end + size / 2, end + size / 2), ACTION_UP to at(0f, 0f))
        // The second sticker now starts at corner + 100 in x, so this tap hits it.
        tap(corner + 110, corner + 5)
        assertTrue(inEdit(second))
        // end + 10 lies inside the doubled first sticker but outside its old size.
        tap(end + 10, end + 10)
        assertTrue(inEdit(first))

        // The doubled sticker's top-left corner, where its delete handle sits, is now at corner -
        // size/2; a tap one pixel inside removes it.
        tap(corner - size / 2 + 1, corner - size / 2 + 1)
        assertEquals(listOf(second), (0 until stickers.childCount).map { stickers.getChildAt(it) })

        // A stroke beside the sticker goes on to the eraser under it.
        click(R.id.btnEraser)
        stroke(20f, 60f, 250f)
        assertTrue(overlayCanvas().hasDrawnPath())
    }

    @Test
    fun saveWritesPhotoOverlayAndStickersThenFinishesWithOk() {
        click(R.id.btnSave)
        // Nothing here waits, so the file must exist once the click's posted work has run.
        val saved = pictures.listFiles()!!.single()
        val image = BitmapFactory.decodeFile(saved.path)
        // The saved image keeps the snapshot's 300 by 200 size.
        assertEquals(300, image.width)
        assertEquals(200, image.height)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareSendsTheSavedFileThroughTheProviderAndStaysOpen() {
        // As on a device, where Pictures lies under external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        click(R.id.btnShare)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content uri whose authority is the package name plus .provider.
        assertEquals("${activity.packageName}.provider", uri.authority)
        assertTrue(uri.path!!.endsWith(pictures.listFiles()!!.single().name))
        // Share leaves the screen open, while save finishes it.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cancelFinishesWithoutWriting() {
        click(R.id.btnCancel)
        assertTrue(activity.isFinishing)
        // isNullOrEmpty also passes when the folder does not exist yet.
        assertTrue(pictures.listFiles().isNullOrEmpty())
    }
}
