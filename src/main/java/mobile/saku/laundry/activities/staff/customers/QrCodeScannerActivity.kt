/*
 * Ties the camera to the screen's lifetime. onResume opens it and sets a preview callback that
 * hands every frame to decode; onPause detaches the callback, then stops and releases the camera.
 * The preview needs both the camera and the surface, so surfaceCreated starts it when the surface
 * arrives after resume, and onResume starts it itself when the surface is already valid. The first
 * frame that decodes ends the screen with its result.
 */
package mobile.saku.laundry.activities.staff.customers

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity

/**
 * Reads a QR code for the caller, which gets RESULT_OK with its text in the "value" extra.
 * Frames come from the camera's preview, shown on the layout's surface, through decode.
 */
class QrCodeScannerActivity : BaseActivity(), SurfaceHolder.Callback {
    var camera: Camera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scanner)
        findViewById<SurfaceView>(R.id.previewSurfaceView).holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        // With no back-facing camera, open gives null and nothing is shown. The preview size is
        // read once here and used as every frame's width and height.
        camera = Camera.open()?.apply {
            val size = parameters.previewSize
            setPreviewCallback { frame, _ -> decode(frame, size.width, size.height) }
        }
        val holder = findViewById<SurfaceView>(R.id.previewSurfaceView).holder
        if (holder.surface?.isValid == true) surfaceCreated(holder)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    override fun onPause() {
        super.onPause()
        camera?.apply {
            // Clearing the callback first stops frames from reaching decode before the camera is
            // released.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Looks for a QR code in one NV21 preview frame; a frame without one is skipped and the screen waits for the next.
     */
    fun decode(frame: ByteArray, width: Int, height: Int) {
        // The crop is the whole frame, and only the luminance plane is read: the first width ×
        // height bytes of the NV21 data.
        val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
        val value = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        setResult(RESULT_OK, Intent().putExtra("value", value))
        finish()
    }
}
