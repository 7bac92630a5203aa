package mobile.saku.laundry.activities.staff.customers

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity

/**
 * Reads a QR code for the caller, which gets RESULT_OK with its text in the "value" extra.
 * Frames come from whatever supplies camera pictures, through decode.
 */
class QrCodeScannerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scanner)
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Looks for a QR code in one frame; a frame without one is skipped and the screen waits for the next.
     */
    fun decode(bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val value = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        setResult(RESULT_OK, Intent().putExtra("value", value))
        finish()
    }
}
