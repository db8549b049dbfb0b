/*
 * Tests PhotoEditActivity1 under Robolectric. Before each test it is opened with the file uri of a
 * 200 by 120 red image in the filename extra. Gestures go to the parent of the photo view, and
 * checks read the photo's image matrix or the bitmap it shows. Eraser checks read the path points
 * from the shown bitmap's shadow description and compare them with where the finger went.
 */
package com.zenralin.bikiniphotoframe

import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar

import com.zenralin.views.CustomViewPager

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoEditActivity1Test {

    private lateinit var activity: PhotoEditActivity1
    private val photo get() = activity.findViewById<ImageView>(R.id.ivPhoto)
    /**
     * The area around the photo; gestures are sent here rather than to the photo view itself.
     */
    private val area get() = photo.parent as ViewGroup
    private val shown get() = (photo.drawable as BitmapDrawable).bitmap

    @Before
    fun openWithAPhotoFile() {
        val app = RuntimeEnvironment.getApplication()
        val file = imageFile("photo.jpg", Color.RED, 200, 120)
        val intent = Intent(app, PhotoEditActivity1::class.java).putExtra("filename", Uri.fromFile(file).toString())
        activity = Robolectric.buildActivity(PhotoEditActivity1::class.java, intent).setup().get()
    }

    /**
     * The nine values of the photo's image matrix, read fresh on each call.
     */
    private fun matrix() = FloatArray(9).also { photo.imageMatrix.getValues(it) }

    /**
     * The chosen tool is marked by its button's background colour; the cast fails if that
     * background is not a plain colour.
     */
    private fun selected(id: Int) = (activity.findViewById<Button>(id).background as ColorDrawable).color

    @Test
    fun opensThePhotoUnderTheFrames() {
        // The bitmap keeps the file's full 200 by 120 size.
        assertEquals(200, shown.width)
        assertEquals(120, shown.height)
        assertTrue(near(Color.RED, shown.getPixel(100, 60)))
        assertTrue(activity.findViewById<CustomViewPager>(R.id.vpImageSlider).adapter!!.count > 0)
    }

    @Test
    fun moveDragsPinchZoomsAndTurnsThePhoto() {
        // Move is the tool already selected when the screen opens.
        assertEquals(activity.getColor(R.color.colorToolSelected), selected(R.id.btnMove))
        area.touch(ACTION_DOWN to at(50f, 50f), ACTION_MOVE to at(80f, 40f), ACTION_UP to at(80f, 40f))
        // A drag of +30 in x and -10 in y gives exactly that translation, so the photo starts with
        // none.
        assertEquals(30f, matrix()[Matrix.MTRANS_X], 0.01f)
        assertEquals(-10f, matrix()[Matrix.MTRANS_Y], 0.01f)

        area.touch(ACTION_DOWN to at(100f, 100f), POINTER_2_DOWN to at(100f, 100f, 200f, 100f),
            ACTION_MOVE to at(50f, 100f, 250f, 100f), POINTER_2_UP to at(50f, 100f, 250f, 100f))
        // Finger spacing going from 100 to 200 doubles the scale from its starting 1.
        assertEquals(2f, matrix()[Matrix.MSCALE_X], 0.01f)

        // A quarter turn of the two fingers, their spacing kept.
        area.touch(ACTION_DOWN to at(150f, 100f), POINTER_2_DOWN to at(150f, 100f, 250f, 100f),
            ACTION_MOVE to at(200f, 50f, 200f, 150f), POINTER_2_UP to at(200f, 50f, 200f, 150f))
        // After a quarter turn at scale 2, the cosine term is 0 and the sine term is 2 in size.
        // The diagonal entry is therefore 0 and the skew entry is 2, whichever its sign.
        assertEquals(0f, matrix()[Matrix.MSCALE_X], 0.01f)
        assertEquals(2f, Math.abs(matrix()[Matrix.MSKEW_X]), 0.01f)
    }

    @Test
    fun flipMirrorsAndASecondFlipRestores() {
        activity.findViewById<Button>(R.id.btnFlip).performClick()
        // Flip negates the x scale; exact equality holds because no gesture came first.
        assertEquals(-1f, matrix()[Matrix.MSCALE_X])
        activity.findViewById<Button>(R.id.btnFlip).performClick()
        assertEquals(1f, matrix()[Matrix.MSCALE_X])
    }

    @Test
    fun eraserClearsAlongTheStrokeRaisedByTheThreshold() {
        activity.findViewById<Button>(R.id.btnEraser).performClick()
        // Progress 30 lifts the stroke by 30 px, so a finger at y 100 is recorded at y 70.
        activity.findViewById<SeekBar>(R.id.sbOffset).progress = 30
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivEraser).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivEraserPointer).visibility)

        area.touch(ACTION_DOWN to at(40f, 100f), ACTION_MOVE to at(80f, 100f), ACTION_UP to at(80f, 100f))
        // With the matrix still the identity, view and bitmap coordinates agree, so the recorded
        // points are the finger's raised by 30.
        assertTrue(shadowOf(shown).description.contains("Path [Point(40.0,70.0,MOVE_TO), Point(80.0,70.0,LINE_TO)]"))
    }

    @Test
    fun eraserStrokeStaysUnderTheIconOnAZoomedTurnedFlippedPhoto() {
        // Builds a matrix with scale 2, a quarter turn and a mirror, so bitmap and view
        // coordinates differ.
        area.touch(ACTION_DOWN to at(100f, 100f), POINTER_2_DOWN to at(100f, 100f, 200f, 100f),
            ACTION_MOVE to at(50f, 100f, 250f, 100f), POINTER_2_UP to at(50f, 100f, 250f, 100f))
        area.touch(ACTION_DOWN to at(150f, 100f), POINTER_2_DOWN to at(150f, 100f, 250f, 100f),
            ACTION_MOVE to at(200f, 50f, 200f, 150f), POINTER_2_UP to at(200f, 50f, 200f, 150f))
        activity.findViewById<Button>(R.id.btnFlip).performClick()
        activity.findViewById<Button>(R.id.btnEraser).performClick()
        activity.findViewById<SeekBar>(R.id.sbOffset).progress = 30

        area.touch(ACTION_DOWN to at(40f, 100f), ACTION_MOVE to at(80f, 100f), ACTION_UP to at(80f, 100f))
        // The stroke drawn into the photo, shown through its matrix, runs 30 px above the finger.
        val stroke = Regex("Point\\(([-\\d.E]+),([-\\d.E]+),").findAll(shadowOf(shown).description.substringAfterLast("Path ["))
            .flatMap { sequenceOf(it.groupValues[1].toFloat(), it.groupValues[2].toFloat()) }.toList().toFloatArray()
        // Mapping the bitmap points through the photo's matrix gives screen points, expected at
        // the finger's x and 30 px above it.
        photo.imageMatrix.mapPoints(stroke)
        assertArrayEquals(floatArrayOf(40f, 70f, 80f, 70f), stroke, 0.01f)
    }

    @Test
    fun repairHighlightsItsButtonAndShowsTheControls() {
        activity.findViewById<Button>(R.id.btnRepair).performClick()
        // Selecting repair moves the highlight: repair gets the selected colour and move goes
        // transparent.
        assertEquals(activity.getColor(R.color.colorToolSelected), selected(R.id.btnRepair))
        assertEquals(Color.TRANSPARENT, selected(R.id.btnMove))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clToolContainer1).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivEraser).visibility)
    }
}
