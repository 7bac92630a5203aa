/*
 * Lets staff pick a paired Bluetooth printer and send it a test printout. The print button lists
 * the bonded devices into two collections kept in the same order, then shows a picker or offers to
 * reuse the last printer, whose address is kept in deviceName. If Bluetooth is off, the same
 * listing runs later in onActivityResult. A chosen device starts PrintTask, which shows a progress
 * dialog, connects through Constant off the main thread, then calls printStruk to write through
 * the socket's output stream and disconnect.
 */
package mobile.saku.laundry.activities.staff.print

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.io.IOException
import java.io.OutputStream

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.models.User

import net.glxn.qrgen.android.QRCode

class PrintTestActivity: BaseActivity()  {
    /**
     * MAC address of the last chosen printer. Null shows the picker straight away; non-null shows
     * the "use last printer" prompt first. It is cleared when no device is bonded or when the user
     * asks for another printer.
     */
    private var deviceName: String? = null
    /**
     * Builder for the picker dialog, rebuilt on every listing. Its click handler maps the clicked
     * row index into paired.
     */
    private var builderSingle: AlertDialog.Builder? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private lateinit var user : User
    private var image: Bitmap? = null

    /**
     * Bonded devices in the same order as the names added to arrayAdapter, so the picker's index
     * selects the matching device here.
     */
    private var paired: ArrayList<BluetoothDevice>? = null
    private var arrayAdapter: ArrayAdapter<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)
        // Created once here, so the later non-null assertions on paired hold for this activity's
        // lifetime.
        paired = ArrayList<BluetoothDevice>()

        val bodyTextView = findViewById<TextView>(R.id.bodyTextView)
        bodyTextView.text = "Hallo"
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun printOnClick(view: View) {
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Adapter Not Found", Toast.LENGTH_SHORT).show()
            }

            // If Bluetooth is disabled, the user is asked to enable it under request code 0, and
            // the device listing continues in onActivityResult instead of here.
            if (!bluetoothAdapter!!.isEnabled) {
                val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBT, 0)
            }

            else {
                val pairedDevices = bluetoothAdapter!!.bondedDevices
                arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_selectable_list_item)

                // One pass over the bonded set fills both collections, which keeps names and
                // devices at matching indexes.
                if (pairedDevices.size > 0) {
                    paired!!.clear()

                    for (device in pairedDevices) {
                        arrayAdapter!!.add(device.name)
                        paired!!.add(device)
                    }
                }

                else {
                    // With nothing bonded, the last choice is forgotten and the user is offered
                    // the system Bluetooth settings. Both later dialogs need at least one device,
                    // so neither appears.
                    deviceName = null
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Printer kosong")
                    builder.setMessage("List paired device printer anda kosong, pairing sekarang?")

                    builder.setPositiveButton(
                        "Ya"
                    ) { dialog, which ->
                        val intentOpenBluetoothSettings = Intent()
                        intentOpenBluetoothSettings.action = android.provider.Settings.ACTION_BLUETOOTH_SETTINGS
                        startActivity(intentOpenBluetoothSettings)
                        dialog.dismiss()
                    }
                    builder.setNegativeButton(
                        "Batal"
                    ) { dialog, which -> dialog.dismiss() }
                    builder.show()
                }

                builderSingle = AlertDialog.Builder(this)
                builderSingle!!.setTitle("Pilih device printer")
                // Picking a row starts printing on that device and stores its address, so the next
                // tap offers it again.
                builderSingle!!.setAdapter(arrayAdapter) { dialog, which ->
                    val device = paired!![which]
                    PrintTask(device).execute()
                    deviceName = paired!![which].address
                }
                // Example: the first tap with two bonded printers has deviceName null, so the
                // picker opens. After one is chosen, the next tap goes to the confirmation branch
                // below.
                if (deviceName == null && pairedDevices.size > 0) {
                    builderSingle!!.show()
                }

                else if (deviceName != null && pairedDevices.size > 0) {

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Konfirmasi")
                    builder.setMessage("Gunakan printer terakhir?")

                    builder.setPositiveButton(
                        "Ya"
                    ) { dialog, which ->
                        for (device in pairedDevices) {
                            // The saved address is matched against the currently bonded devices.
                            // If that printer is no longer bonded, no task is started.
                            if (device.address == deviceName) {
                                PrintTask(device).execute()
                                dialog.dismiss()
                                break
                            }
                        }
                    }
                    builder.setNegativeButton(
                        "Pilih printer lain"
                    ) { dialog, which ->
                        builderSingle!!.show()
                        // Clearing the saved address means the next tap goes straight to the
                        // picker unless a new device is chosen here.
                        deviceName = null
                        dialog.dismiss()
                    }
                    builder.show()
                }
            }
        }

        catch (ex: Exception) {
            // Any exception from this flow is only logged, and the user sees no message.
            ex.printStackTrace()
        }

    }

    /**
     * Repeats the listing and dialog steps of printOnClick once the enable-Bluetooth request, code
     * 0, returns. resultCode is not read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            val pairedDevices = bluetoothAdapter!!.bondedDevices
            arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_selectable_list_item)

            if (pairedDevices.size > 0) {
                paired!!.clear()

                for (device in pairedDevices) {
                    arrayAdapter!!.add(device.name)
                    paired!!.add(device)
                }
            }

            else {
                deviceName = null
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Printer kosong")
                builder.setMessage("List paired device printer anda kosong, pairing sekarang?")

                builder.setPositiveButton(
                    "Ya"
                ) { dialog, which ->
                    val intentOpenBluetoothSettings = Intent()
                    intentOpenBluetoothSettings.action = android.provider.Settings.ACTION_BLUETOOTH_SETTINGS
                    startActivity(intentOpenBluetoothSettings)
                    dialog.dismiss()
                }
                builder.setNegativeButton(
                    "Batal"
                ) { dialog, which -> dialog.dismiss() }
                builder.show()
            }

            builderSingle = AlertDialog.Builder(this)
            builderSingle!!.setTitle("Pilih device printer")
            builderSingle!!.setAdapter(arrayAdapter) { dialog, which ->
                val device = paired!![which]
                PrintTask(device).execute()
                deviceName = paired!![which].address
            }
            if (deviceName == null && pairedDevices.size > 0) {
                builderSingle!!.show()
            }

            else if (deviceName != null && pairedDevices.size > 0) {

                val builder = AlertDialog.Builder(this)
                builder.setTitle("Konfirmasi")
                builder.setMessage("Gunakan printer terakhir?")

                builder.setPositiveButton(
                    "Ya"
                ) { dialog, which ->
                    for (device in pairedDevices) {
                        if (device.address == deviceName) {
                            PrintTask(device).execute()
                            dialog.dismiss()
                            break
                        }
                    }
                }
                builder.setNegativeButton(
                    "Pilih printer lain"
                ) { dialog, which ->
                    builderSingle!!.show()
                    deviceName = null
                    dialog.dismiss()
                }
                builder.show()
            }
        }
    }


    /**
     * Runs one print job. onPreExecute shows a non-cancelable progress dialog on the UI thread,
     * doInBackground connects and prints, and onPostExecute closes the dialog.
     */
    inner class PrintTask(var dev: BluetoothDevice) : AsyncTask<Void?, Void?, Void?>() {
        lateinit var progressDialog: ProgressDialog
        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@PrintTestActivity)
            progressDialog.setMessage("Sedang mencetak")
            progressDialog.setCancelable(false)
            progressDialog.show()
        }

        override fun onPostExecute(aVoid: Void?) {
            builderSingle!!.create().dismiss()
            // Reached whether or not the connection opened, because doInBackground returns null on
            // both paths.
            progressDialog.dismiss()
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            // openBluetoothPrinter is passed only the activity, so the target device is handed
            // over through the shared Constant.device.
            Constant.device = dev

            try {
                // A failed connection is logged and printing is skipped.
                Constant.openBluetoothPrinter(this@PrintTestActivity)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            // Reached only after the connection opened without an IOException.
            printStruk()
            return null
        }
    }

    /**
     * Sends a test printout to the connected Bluetooth printer.
     */
    private fun printStruk() {
        // On failure to get the stream, the error is logged and outputStream becomes null.
        outputStream = try {
            Constant.bluetoothSocket.outputStream
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
        try {
            // Pauses one second before writing. An interruption is logged and the printout goes
            // on.
            Thread.sleep(1000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        try {
            // The stream is fetched again, replacing whatever the first attempt stored.
            outputStream = Constant.bluetoothSocket.outputStream

            val font = byteArrayOf(27, 33, 3)
            // These three bytes go to the printer raw, ahead of any text.
            outputStream!!.write(font)

            // The four lines differ only in the second argument, 0 through 3, with the third fixed
            // at 0, so each setting prints side by side.
            Constant.printCustom("Tanggal: 000000000", 0, 0)
            Constant.printCustom("Tanggal: 111111111", 1, 0)
            Constant.printCustom("Tanggal: 222222222", 2, 0)
            Constant.printCustom("Tanggal: 333333333", 3, 0)

            QRCode.from("https://printer-test.example/qr")
                .withSize(250,250)
                .bitmap()

            // Waits five seconds before flushing, then Constant.disconnectBT closes the link.
            Thread.sleep(5000)
            outputStream!!.flush()
            Constant.disconnectBT()
        } catch (e: IOException) {
            // An IOException from any write skips the flush and the disconnect and is only logged.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Lives in the companion object, so one stream reference is shared by every instance of
         * this activity and every PrintTask. It is assigned only inside printStruk on the
         * background thread.
         */
        private var outputStream: OutputStream? = null
    }
}
