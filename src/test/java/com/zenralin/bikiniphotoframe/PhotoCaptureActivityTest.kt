/*
 * Drives PhotoCaptureActivity under Robolectric through its buttons, touches and activity results.
 * Checks read back views, the latest dialog and files in the Pictures folder. The controller
 * builds and sets up a fresh activity for each test. The view getters look views up again on every
 * use, so they follow the activity after it is recreated. Save tests poll for the result dialog
 * with a deadline, idling the main looper between tries.
 */
package com.zenralin.bikiniphotoframe

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.cameraview.CameraView
import com.zenralin.views.CustomViewPager

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class PhotoCaptureActivityTest {

    /**
     * Built at construction, so each test starts with an activity already created, started and
     * resumed.
     */
    private val controller = Robolectric.buildActivity(PhotoCaptureActivity::class.java).setup()
    /**
     * A getter rather than a stored value, so it returns the controller's new instance after a
     * recreate.
     */
    private val activity get() = controller.get()
    private val camera get() = activity.findViewById<CameraView>(R.id.cameraView)
    private val photo get() = activity.findViewById<ImageView>(R.id.ivPhoto)
    private val pager get() = activity.findViewById<CustomViewPager>(R.id.vpImageSlider)
    private val container get() = activity.findViewById<FrameLayout>(R.id.flEditedPhotoContainer)

    @After
    fun clearScene() {
        // Clears the scene property so one test's picture file does not carry into the next.
        System.clearProperty("camera.scene")
    }

    private fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        // Runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when the photo view shows no drawable, as after a retake.
     */
    private fun shownBitmap() = (photo.drawable as BitmapDrawable?)?.bitmap

    /**
     * Title of the most recent dialog, or null when none has been shown.
     */
    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as AlertDialog?)
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    @Test
    fun launcherOpensTheLiveCamera() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if the launcher intent resolves to no activity or to more than one.
        val found = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        assertEquals(PhotoCaptureActivity::class.java.name, found)
        assertEquals(View.VISIBLE, camera.visibility)
        assertEquals(View.INVISIBLE, photo.visibility)
    }

    @Test
    fun captureShowsTheSceneScaledAndStopsTheCamera() {
        System.setProperty("camera.scene", imageFile("scene.jpg", Color.RED, 64, 48).path)
        click(R.id.btnCapture)

        val shown = shownBitmap()!!
        // The shown bitmap is sized from the camera view, not from the 64 by 48 file.
        assertEquals(camera.width, shown.width)
        assertEquals(camera.height - 100, shown.height)
        assertTrue(near(Color.RED, shown.getPixel(shown.width / 2, shown.height / 2)))
        assertEquals(View.VISIBLE, photo.visibility)
        assertEquals(View.INVISIBLE, camera.visibility)
        // The capture button is still enabled after the picture, so a retake can follow.
        assertTrue(activity.findViewById<Button>(R.id.btnCapture).isEnabled)
        // The camera is stopped: a picture asked of it now never comes.
        camera.takePicture()
        shadowOf(Looper.getMainLooper()).idle()
        // The very same bitmap object still being shown proves no new picture replaced it.
        assertSame(shown, shownBitmap())
    }

    @Test
    fun captureAgainRetakesWithTheLiveCamera() {
        // The first press captures, the second discards the photo and returns to the live camera,
        // and the third captures again.
        click(R.id.btnCapture)
        click(R.id.btnCapture)
        assertNull(shownBitmap())
        assertEquals(View.VISIBLE, camera.visibility)
        click(R.id.btnCapture)
        assertNotNull(shownBitmap())
    }

    @Test
    fun lensAndFlashSurviveARestart() {
        click(R.id.btnSwitchCamera)
        click(R.id.btnFlashToggle)
        assertEquals(CameraView.FACING_FRONT, camera.facing)
        assertEquals(1, camera.flash)
        // Two presses stop and restart the camera; facing and flash must survive that, and the
        // buttons must still toggle from there.
        click(R.id.btnCapture)
        click(R.id.btnCapture)
        assertEquals(CameraView.FACING_FRONT, camera.facing)
        assertEquals(1, camera.flash)
        click(R.id.btnSwitchCamera)
        click(R.id.btnFlashToggle)
        assertEquals(CameraView.FACING_BACK, camera.facing)
        assertEquals(0, camera.flash)
    }

    @Test
    fun frameButtonsStepThroughTheFramesAndStopAtTheEnds() {
        val count = pager.adapter!!.count
        assertTrue(count > 1)
        // Previous on the first frame stays at index 0.
        click(R.id.btnPreviousFrame)
        assertEquals(0, pager.currentItem)
        // count presses of next from index 0 would run past the last page if not stopped, so this
        // checks the upper end.
        repeat(count) { click(R.id.btnNextFrame) }
        assertEquals(count - 1, pager.currentItem)
        click(R.id.btnPreviousFrame)
        assertEquals(count - 2, pager.currentItem)
    }

    @Test
    fun galleryPhotoReplacesTheLiveView() {
        click(R.id.btnGallery)
        val started = shadowOf(activity).nextStartedActivityForResult
        // Gallery opens a chooser that wraps a GET_CONTENT request for any image type.
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val request = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)

        val picked = Uri.fromFile(imageFile("picked.jpg", Color.GREEN, 40, 30))
        // Hands back the result as a picker would, with the file's uri as data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The shadow bitmap's description ends with the source it was loaded from, showing that
        // the picked file was decoded.
        assertTrue(shadowOf(shownBitmap()!!).description.endsWith(picked.toString()))
        assertEquals(View.VISIBLE, photo.visibility)
        // After a pick the camera is GONE, while a capture leaves it INVISIBLE.
        assertEquals(View.GONE, camera.visibility)
    }

    @Test
    fun dragMovesAndPinchZoomsThePhotoThroughTheFrames() {
        click(R.id.btnCapture)
        // Touches land on the frame pager, which passes them to the photo under it.
        container.touch(MotionEvent.ACTION_DOWN to at(50f, 50f), MotionEvent.ACTION_MOVE to at(80f, 40f), MotionEvent.ACTION_UP to at(80f, 40f))
        val moved = FloatArray(9).also { photo.imageMatrix.getValues(it) }
        container.touch(MotionEvent.ACTION_DOWN to at(100f, 100f), POINTER_2_DOWN to at(100f, 100f, 200f, 100f),
            MotionEvent.ACTION_MOVE to at(50f, 100f, 250f, 100f), POINTER_2_UP to at(50f, 100f, 250f, 100f))
        val zoomed = FloatArray(9).also { photo.imageMatrix.getValues(it) }
        // The drag from (50,50) to (80,40) gives an x translation of 30.
        assertEquals(30f, moved[Matrix.MTRANS_X], 0.01f)
        // Fingers 100 px apart spread to 200 px, so the scale doubles relative to the matrix left
        // by the drag.
        assertEquals(2f, zoomed[Matrix.MSCALE_X] / moved[Matrix.MSCALE_X], 0.01f)
    }

    @Test
    fun saveWithoutAPhotoSaysSo() {
        click(R.id.btnSave)
        assertEquals("No photo", dialogTitle())
    }

    @Test
    fun saveWritesTheShownPhotoAndFrameAndReturnsToTheCamera() {
        System.setProperty("camera.scene", imageFile("scene.jpg", Color.BLUE, 64, 48).path)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        click(R.id.btnCapture)
        click(R.id.btnSave)
        // The live camera shows again right after the click; the saved dialog comes later.
        assertEquals(View.VISIBLE, camera.visibility)

        // Idles the looper every 20 ms until the dialog appears or ten seconds pass.
        val deadline = System.currentTimeMillis() + 10000
        while (dialogTitle() != "Photo Saved" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Photo Saved", dialogTitle())
        // single() also checks that exactly one file was written.
        val saved = pictures.listFiles()!!.single()
        assertTrue(saved.name.startsWith("PUPS") && saved.name.endsWith(".jpg"))
        val image = BitmapFactory.decodeFile(saved.path)
        // The width matches the container, so the saved image is the container's view, with photo
        // and frame together.
        assertEquals(container.width, image.width)
        // The photo's pixels; the frame, stretched over it, is drawn only by name in this host.
        assertTrue(near(Color.BLUE, image.getPixel(image.width / 2, image.height / 2)))
        assertTrue(shadowOf(container.drawingCache).description.contains("drawable/frame_1"))
    }

    @Test
    fun saveToUnwritableStorageSaysItFailed() {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // The pictures folder is one that takes no new files, whoever runs the app.
        pictures.delete()
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc/self"))
        click(R.id.btnCapture)
        click(R.id.btnSave)

        val deadline = System.currentTimeMillis() + 10000
        while (dialogTitle() != "Save Failed" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Save Failed", dialogTitle())
    }

    @Test
    fun editHandsTheSnapshotOnAndRecreatesOnSuccess() {
        click(R.id.btnCapture)
        click(R.id.btnEdit)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PhotoEditActivity::class.java.name, started.intent.component!!.className)
        // The snapshot reaches the edit screen through this static byte array, not through the
        // intent.
        val bytes = PhotoCaptureActivity.mEditImageBytes!!
        assertEquals(container.width, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // The container's own snapshot stays usable for a later save or edit.
        assertFalse(container.drawingCache.isRecycled)

        val before = activity
        // RESULT_OK from the edit screen makes the activity recreate itself: the old instance is
        // destroyed and the controller holds a new one.
        shadowOf(before).receiveResult(started.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(before.isDestroyed)
        assertTrue(controller.get() !== before)
    }
}
