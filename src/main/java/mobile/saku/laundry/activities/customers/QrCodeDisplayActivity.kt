/*
 * Renders the value from Utils.getQrCodeValue as a square QR bitmap in the qrCode image view.
 */
package mobile.saku.laundry.activities.customers

import android.os.Bundle
import android.widget.ImageView

import mobile.saku.laundry.R
import mobile.saku.laundry.core.Utils

import net.glxn.qrgen.android.QRCode

/**
 * The user's personal QR code, built as UserSettingsActivity builds it, at most of the screen
 * width.
 */
class QrCodeDisplayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_display)

        // Four fifths of the screen width: 1080 px gives an 864 px square. Integer division drops
        // any remainder.
        val size = resources.displayMetrics.widthPixels * 4 / 5
        val qrCode = findViewById<ImageView>(R.id.qrCode)
        qrCode.setImageBitmap(QRCode.from(Utils.getQrCodeValue(this)).withSize(size, size).bitmap())
    }
}
