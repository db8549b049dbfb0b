/*
 * Runs a camera screen where a photo, taken live or picked from the gallery, is shown under a
 * slider of frame images and can be saved or sent on for editing. The isCameraRunning flag
 * switches the capture and save buttons between live mode and still-photo mode. A taken picture
 * arrives through the CameraView callback, which stops the camera and passes the bytes to
 * processImage, which scales and shows them. Saves run on a lazily created HandlerThread that
 * onDestroy quits. The edit screen is given its image through the shared companion byte array, and
 * a successful edit result recreates the activity.
 */
package com.zenralin.bikiniphotoframe

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.zenralin.bikiniphotoframe.adapters.ImageSliderAdapter
import com.zenralin.bikiniphotoframe.utils.ImageViewHandler
import com.zenralin.views.CustomViewPager
import com.google.android.cameraview.CameraView

import kotlinx.android.synthetic.main.activity_photo_capture.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class PhotoCaptureActivity : AppCompatActivity() {
    /**
     * Starts true so onResume opens the live camera on first show; startPhotoPreview and the
     * gallery result set it false, and only a successful startCamera sets it true again.
     */
    private var isCameraRunning = true

    /**
     * Created on the first save by getBackgroundHandler and released in onDestroy.
     */
    private var mBackgroundHandler: Handler? = null

    private lateinit var imageSliderAdapter: ImageSliderAdapter
    private lateinit var imageHandler: ImageViewHandler

    /**
     * Facing and flash last chosen by the user, starting at 0; startCamera reapplies them after
     * each stop.
     */
    private var cameraFacing = 0
    private var cameraFlash = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_capture)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setupUI()
        setupSlider()
        // Built after setContentView because it wraps ivPhoto; the same handler becomes the touch
        // listener whenever a new photo is shown.
        imageHandler = ImageViewHandler(ivPhoto)

        cameraView.addCallback(object : CameraView.Callback() {
            override fun onPictureTaken(cameraView: CameraView?, data: ByteArray?) {
                cameraView?.stop()
                processImage(data)
            }
        })
    }

    private fun processImage(data: ByteArray?) {
        if (data == null) {
            return
        }
        var bitmap = BitmapFactory.decodeByteArray(data, 0, data.count())
        // Stretches the decoded image to the preview's width and its height minus 100 pixels,
        // without keeping aspect ratio; a 1080x1920 view gives a 1080x1820 bitmap.
        bitmap = Bitmap.createScaledBitmap(bitmap, cameraView.width, cameraView.height-100, false)

        startPhotoPreview(bitmap)

        ivPhoto.setOnTouchListener(imageHandler)
        // Re-enables the button that the capture click disabled, which now acts as the
        // return-to-camera button.
        btnCapture.isEnabled = true
    }

    private fun setupSlider() {
        vpImageSlider.setPagingEnabled(false)
        imageSliderAdapter = ImageSliderAdapter(this)
        vpImageSlider.setAdapter(imageSliderAdapter)
    }

    private fun setupUI() {
        btnSwitchCamera.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                toggleCameraFace(view)
            }
        })

        btnCapture.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // In live mode the button stays disabled until processImage finishes; in still
                // mode it discards the shown photo and restarts the camera.
                if (isCameraRunning) {
                    view.isEnabled = false
                    cameraView.takePicture()
                } else {
                    startCamera()
                }
            }

        })
        btnPreviousFrame.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    // Any exception thrown by the page change is ignored.
                    vpImageSlider.currentItem = vpImageSlider.currentItem - 1
                } catch (ex: Exception) {

                }
            }
        })

        btnNextFrame.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    vpImageSlider.currentItem = vpImageSlider.currentItem + 1
                } catch (ex: Exception) {

                }
            }
        })

        btnEdit.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Snapshots the container as a lossless PNG into the companion field
                // mEditImageBytes before the edit screen is launched.
                flEditedPhotoContainer.isDrawingCacheEnabled = true
                flEditedPhotoContainer.buildDrawingCache()
                val bitmap = flEditedPhotoContainer.drawingCache
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                mEditImageBytes = stream.toByteArray()
                try {
                    flEditedPhotoContainer.destroyDrawingCache()
                } catch (ex: Exception) {

                }
                val intent = Intent(this@PhotoCaptureActivity, PhotoEditActivity::class.java)
                // When the editor answers RESULT_OK, onActivityResult recreates this activity.
                startActivityForResult(intent, EDIT_REQUEST_CODE)
            }
        })

        btnSave.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Saving needs a still photo; the camera restarts at once while the write
                // continues on the background thread.
                if (isCameraRunning) {
                    alertDialog("No photo", "Please capture a photo first.")
                } else {
                    saveImage()
                    startCamera()
                }
            }
        })

        btnGallery.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.setType("image/*")
                startActivityForResult(Intent.createChooser(intent, "Select a photo"), GALLERY_REQUEST_CODE)
            }
        })

        btnFlashToggle.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                cameraView.flash = if (cameraView.flash == 0) 1 else 0
                // Remembered so startCamera reapplies the same flash.
                cameraFlash = cameraView.flash
            }
        })
    }

    private fun saveImage() {
        // The file name and a copy of the snapshot of the shown photo and frame are taken on the
        // UI thread before the write is posted, as the caller returns to the live camera right
        // after and Edit may rebuild or release the container's own snapshot.
        val file = Utils.createFilePath("PUPS")
        flEditedPhotoContainer.isDrawingCacheEnabled = true
        flEditedPhotoContainer.buildDrawingCache()
        val bitmap = flEditedPhotoContainer.drawingCache.copy(Bitmap.Config.ARGB_8888, false)
        getBackgroundHandler().post(object: Runnable {
            override fun run() {
                // The public Pictures directory, created with its parents when missing.
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val finalFile = File(dir, file)
                var os: OutputStream? = null
                try {
                    os = FileOutputStream(finalFile)
                    // Written as JPEG at quality 80, while the edit path uses PNG at 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)
                } catch (ex: Exception) {
                    // Dialogs belong to the UI thread.
                    runOnUiThread { alertDialog("Save Failed", "Can't save image to storage.") }
                    // Returning here skips the success dialog and the media scan; the finally
                    // block still closes the stream.
                    return
                } finally {
                    try {
                        os?.close()
                    } catch (ex: Exception) {
                    }
                }
                runOnUiThread { alertDialog("Photo Saved", "Photo saved successfully.") }
                // Registers the new file with the media store so gallery apps can list it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(this@PhotoCaptureActivity, arrayOf(finalFile.toString()), null) { _, _ ->
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Loads the picked image on the UI thread, stops the camera and switches to still mode, so
        // save and capture behave as after a taken picture.
        if (requestCode == GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            cameraView.stop()
            ivPhoto.setImageBitmap(bitmap)
            ivPhoto.setOnTouchListener(imageHandler)
            cameraView.visibility = View.GONE
            isCameraRunning = false
            ivPhoto.visibility = View.VISIBLE
        }
        if (requestCode == EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Recreation builds a new instance whose isCameraRunning is true and whose facing and
            // flash are 0, so onResume restarts the live camera.
            this.recreate()
        }
    }

    private fun toggleCameraFace(button: View) {
        // Disabled while the facing changes; the stored facing lets startCamera reuse it after a
        // stop.
        button.isEnabled = false
        if (cameraView.facing == CameraView.FACING_BACK) {
            cameraView.facing = CameraView.FACING_FRONT
        } else {
            cameraView.facing = CameraView.FACING_BACK
        }
        cameraFacing = cameraView.facing
        button.isEnabled = true
    }

    private fun startCamera() {
        // Clears the shown photo first; if start throws, the dialog reports it and isCameraRunning
        // keeps its old value.
        ivPhoto.setImageBitmap(null)
        ivPhoto.visibility = View.INVISIBLE
        cameraView.visibility = View.VISIBLE
        try {
            cameraView.facing = cameraFacing
            cameraView.flash = cameraFlash
            cameraView.start()
            isCameraRunning = true
        } catch (ex: Exception) {
            ex.printStackTrace()
            alertDialog("Camera Failed", "Failed to start camera.")
        }
    }

    private fun startPhotoPreview(bitmap: Bitmap) {
        ivPhoto.setImageBitmap(bitmap)
        ivPhoto.visibility = View.VISIBLE
        cameraView.stop()
        cameraView.visibility = View.INVISIBLE
        // Makes capture restart the camera and lets save proceed.
        isCameraRunning = false
    }

    private fun alertDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true).create().show()
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including while the gallery picker or editor is open; onResume
        // restarts the camera only in live mode, so a shown still photo stays.
        cameraView.stop()
    }

    override fun onResume() {
        super.onResume()
        if (isCameraRunning) startCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mBackgroundHandler != null) {
            // quitSafely lets saves already posted finish before the looper ends.
            mBackgroundHandler!!.looper.quitSafely()
        }
        mBackgroundHandler = null
    }

    private fun getBackgroundHandler(): Handler {
        if (mBackgroundHandler == null) {
            // One thread for the activity's lifetime, so saves run one after another in posting
            // order.
            val thread = HandlerThread("background")
            thread.start()
            mBackgroundHandler = Handler(thread.looper)
        }
        return mBackgroundHandler!!
    }

    companion object {
        /**
         * Kept in the companion so it is shared across instances and outlives recreate.
         */
        var mEditImageBytes: ByteArray? = null
        /**
         * Tell the two results apart in onActivityResult.
         */
        const val GALLERY_REQUEST_CODE = 0
        const val EDIT_REQUEST_CODE = 1
    }
}
