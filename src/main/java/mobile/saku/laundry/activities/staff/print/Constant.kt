/*
 * Keeps one Bluetooth printer connection as process-wide state. A screen sets device,
 * openBluetoothPrinter connects and keeps the socket, the print methods write to its output
 * stream, and disconnectBT closes it. Printing before a connect, or after disconnectBT, throws
 * IOException from bluetoothSocket.
 */
package mobile.saku.laundry.activities.staff.print

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.IOException
import java.util.UUID

/* The Bluetooth receipt printer (ESC/POS) shared by the print screens */
object Constant {

    var device: BluetoothDevice? = null

    private var socket: BluetoothSocket? = null

    val bluetoothSocket: BluetoothSocket
        get() = socket ?: throw IOException("Printer is not connected")

    /* Connects to device over RFCOMM (serial port profile) */
    fun openBluetoothPrinter(context: Context) {
        val printer = device ?: throw IOException("No printer selected")
        val newSocket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // connect blocks until the link is up or fails. On failure it throws, and any earlier
        // socket stays in place.
        newSocket.connect()
        socket = newSocket
    }

    /* size 0 normal, 1 bold, 2 medium, 3 large; align 0 left, 1 center, 2 right */
    fun printCustom(message: String, size: Int, align: Int) {
        val modes = byteArrayOf(0x03, 0x08, 0x20, 0x10)
        val output = bluetoothSocket.outputStream
        // size is clamped, so 7 prints as large and -1 as normal. align is sent as the byte given,
        // without a check.
        output.write(byteArrayOf(0x1B, 0x21, modes[size.coerceIn(0, 3)], 0x1B, 0x61, align.toByte()))
        output.write(message.toByteArray())
        output.write(0x0A)
    }

    /* GS v 0 raster image, at most 384 dots wide; dark pixels print */
    fun printPhoto(bitmap: Bitmap) {
        // Wider images are scaled to 384 keeping the aspect ratio: 800×600 becomes 384×288.
        // Narrower images print at their own width.
        val image = if (bitmap.width > 384) Bitmap.createScaledBitmap(bitmap, 384, bitmap.height * 384 / bitmap.width, false) else bitmap
        // Each row is padded to whole bytes: a 100 px row takes 13 bytes, with the last 4 bits
        // left blank.
        val widthBytes = (image.width + 7) / 8
        val height = image.height
        val data = ByteArray(8 + widthBytes * height)
        // The header's last four bytes give the row width in bytes and the height in dots, each
        // low byte first: 300 rows are sent as 44, 1.
        byteArrayOf(0x1D, 0x76, 0x30, 0, (widthBytes % 256).toByte(), (widthBytes / 256).toByte(), (height % 256).toByte(), (height / 256).toByte()).copyInto(data)
        for (y in 0 until height) {
            for (x in 0 until image.width) {
                val pixel = image.getPixel(x, y)
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    val index = 8 + y * widthBytes + x / 8
                    // The top bit of each byte is its leftmost pixel. For x = 10, the code sets
                    // bit 0x20 of the row's byte 1.
                    data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        val output = bluetoothSocket.outputStream
        output.write(data)
        output.write(0x0A)
    }

    fun disconnectBT() {
        socket?.close()
        socket = null
    }
}
