/*
 * Builds a deposit receipt from the intent extras, the stored user and the employee's store, shows
 * it in a TextView, and sends that same text to a paired Bluetooth printer. The print button and
 * onActivityResult run the same device-listing flow; the second runs after the system is asked to
 * enable Bluetooth. Names go into arrayAdapter and devices into paired in the same order, so a row
 * position in the chooser indexes the device. deviceName keeps the last chosen printer's address
 * so a later tap can offer to reuse it. PrintTask connects and calls printStruk off the main
 * thread while a non-cancelable progress dialog is up.
 */
package mobile.saku.laundry.activities.staff.print

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList
import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Store
import mobile.saku.laundry.models.User

class PrintDepositActivity : BaseActivity() {
    
    /**
     * Devices in the same order as the names in arrayAdapter; the chooser's click position is used
     * as an index into this list.
     */
    private var paired: ArrayList<BluetoothDevice>? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Address of the last printer picked in this activity instance; null means there is no earlier
     * choice, so the chooser list is shown instead of the reuse prompt.
     */
    private var deviceName: String? = null
    private var arrayAdapter: ArrayAdapter<String>? = null
    /**
     * Chooser dialog builder, rebuilt on each listing pass and also shown from the "choose other
     * printer" button.
     */
    private var builderSingle: AlertDialog.Builder? = null
    private lateinit var user: User

    companion object {
        /**
         * Kept in the companion object, so the stream reference is shared by every instance of
         * this activity.
         */
        private var outputStream: OutputStream? = null
    }

    // METHOD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)

        paired = ArrayList()

        // An id extra defaulting to 0; the !! here and on the store lookup makes a null result
        // throw a NullPointerException inside onCreate.
        user = User.get(intent.getIntExtra("id", 0))!!
        val paymentName = intent.getStringExtra("paymentMethod")
        val code = intent.getStringExtra("code")
        // A missing amount prints as zero, formatted with a thousand separator after "Rp. ".
        val amount = intent.getDoubleExtra("amount", 0.0)
        val preferences = Preferences(this)
        val store = Store.get(preferences.getInt("employeeStoreID"))!!
        // The date is taken when the screen opens, not when the receipt is printed.
        val paymentDate = DateUtils.toFullString(Date())

        // The text shown here is the exact text printStruk later sends, so any layout change here
        // changes the printed receipt; separator lines are 32 characters and a null address prints
        // as "-".
        val body = "\n\n" +
                getResourcesString(this, R.string.date) + "  : " + paymentDate + "\n" +
                getResourcesString(this, R.string.transaction_number) + " : " + code + "\n" +
                "\n" +
                getResourcesString(this, R.string.method) + "   : " + paymentName + "\n" +
                "\n" +
                store.name + "\n" +
                store.address + "\n" +
                getResourcesString(this, R.string.telp) + " " + store.phone + "\n" +
                "================================\n" +
                getResourcesString(this, R.string.print_customer_name) + ": " + user.name + "\n" +
                getResourcesString(this, R.string.address) + ": ${if (user.address != null) user.address else "-"}\n" +
                getResourcesString(this, R.string.mobile_number) + ": ${user.mobileNumber}\n" +
                "\n" +
                getResourcesString(this, R.string.print_total_deposit) + "\n" +
                "Rp. " + Utils.addThousandSeparator(amount) + "\n" +
                "================================\n" +
                getResourcesString(this, R.string.print_deposit_success) + " !!\n" +
                getResourcesString(this, R.string.print_deposit_notes_1_message) + "\n" +
                getResourcesString(this, R.string.print_deposit_notes_2_message) + "\n" +
                "\n" +
                getResourcesString(this, R.string.thank_you) + "\n" +
                "================================\n" +
                getResourcesString(this, R.string.print_created_by) + ": ${preferences.getString("name")}\n" +
                "\n" +
                getResourcesString(this, R.string.print_footer_text) + "\n" +
                "\n"

        // printStruk reads the receipt back from this view rather than rebuilding it.
        val bodyTextView = findViewById<View>(R.id.bodyTextView) as TextView
        bodyTextView.text = body
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun printOnClick(view: View) {
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                val adapterNotFoundMessage = getResourcesString(this, R.string.print_adapter_not_found_message)
                Toast.makeText(this, adapterNotFoundMessage, Toast.LENGTH_SHORT).show()
            }
            // A disabled adapter triggers the system enable request with request code 0, which
            // onActivityResult checks before rerunning the listing.
            if (!bluetoothAdapter!!.isEnabled) {
                val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBT, 0)
            } else {
                val pairedDevices = bluetoothAdapter!!.bondedDevices
                // A fresh adapter on each tap keeps names from earlier taps from piling up; paired
                // is cleared in the same branch so both stay aligned, e.g. bonded A and B give
                // rows [A, B] and row 1 prints to B.
                arrayAdapter = ArrayAdapter(this, android.R.layout.simple_selectable_list_item)
                if (pairedDevices.size > 0) {
                    paired!!.clear()
                    for (device in pairedDevices) {
                        arrayAdapter!!.add(device.name)
                        paired!!.add(device)
                    }
                } else {
                    // With no bonded devices, the remembered printer is forgotten and the user is
                    // offered the Bluetooth settings screen.
                    deviceName = null

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getResourcesString(this, R.string.print_printer_is_empty_message))
                    builder.setMessage(getResourcesString(this, R.string.print_printer_device_is_empty_confirmation))
                    builder.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog, which ->
                        this.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        dialog.dismiss()
                    }

                    builder.setNegativeButton(getResourcesString(this, R.string.dismiss)) { dialog, which -> dialog.dismiss() }
                    builder.show()
                }
                // Picking a row starts a PrintTask for that device and remembers its address for
                // the next tap.
                builderSingle = AlertDialog.Builder(this)
                builderSingle!!.setTitle(getResourcesString(this, R.string.print_choose_printer_confirmation))
                builderSingle!!.setAdapter(arrayAdapter) { dialog, pos ->
                    val dev = paired!![pos]
                    PrintTask(dev).execute()
                    deviceName = paired!![pos].address
                }

                // No remembered address goes straight to the chooser; a remembered one asks
                // whether to reuse it. With no bonded devices neither dialog appears.
                if (deviceName == null && pairedDevices.size > 0) {
                    builderSingle!!.show()
                } else if (deviceName != null && pairedDevices.size > 0) {
                    val builderBTConnected = AlertDialog.Builder(this)
                    builderBTConnected.setTitle(getResourcesString(this, R.string.confirmation))
                    builderBTConnected.setMessage(getResourcesString(this, R.string.print_choose_last_printer_confirmation))
                    builderBTConnected.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog, which ->
                        for (device in pairedDevices) {
                            // The remembered address is matched against the current bonded set; if
                            // that printer is no longer bonded nothing prints and the prompt stays
                            // open.
                            if (device.address == deviceName) {
                                PrintTask(device).execute()
                                dialog.dismiss()
                                break
                            }
                        }
                    }

                    builderBTConnected.setNegativeButton(getResourcesString(this, R.string.print_choose_other_printer)) { dialog, which ->
                        builderSingle!!.show()
                        // Clearing the address means the next pick from the chooser becomes the
                        // new remembered printer.
                        deviceName = null
                        dialog.dismiss()
                    }

                    builderBTConnected.show()
                }
            }
        } catch (e: Exception) {
            // Any exception in the flow is only printed to the log; the user sees no message.
            e.printStackTrace()

        }
    }

    /**
     * Runs the same listing and dialog steps as printOnClick's enabled branch; resultCode is not
     * checked, only the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            val pairedDevices = bluetoothAdapter!!.bondedDevices
            arrayAdapter = ArrayAdapter(this, android.R.layout.simple_selectable_list_item)
            if (pairedDevices.size > 0) {
                paired!!.clear()
                for (device in pairedDevices) {
                    arrayAdapter!!.add(device.name)
                    paired!!.add(device)
                }
            } else {
                deviceName = null

                val builder = AlertDialog.Builder(this)
                builder.setTitle(getResourcesString(this, R.string.print_printer_is_empty_message))
                builder.setMessage(getResourcesString(this, R.string.print_printer_device_is_empty_confirmation))
                builder.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog, _ ->
                    this.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    dialog.dismiss()
                }

                builder.setNegativeButton(getResourcesString(this, R.string.dismiss)) { dialog, _ -> dialog.dismiss() }
                builder.show()
            }
            builderSingle = AlertDialog.Builder(this)
            builderSingle!!.setTitle(getResourcesString(this, R.string.print_choose_printer_confirmation))
            builderSingle!!.setAdapter(arrayAdapter) { dialog, pos ->
                val dev = paired!![pos]
                PrintTask(dev).execute()
                deviceName = paired!![pos].address
            }

            if (deviceName == null && pairedDevices.size > 0) {
                builderSingle!!.show()
            } else if (deviceName != null && pairedDevices.size > 0) {
                val builderBTConnected = AlertDialog.Builder(this)
                builderBTConnected.setTitle(getResourcesString(this, R.string.confirmation))
                builderBTConnected.setMessage(getResourcesString(this, R.string.print_choose_last_printer_confirmation))
                builderBTConnected.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog, _ ->
                    for (device in pairedDevices) {
                        if (device.address == deviceName) {
                            PrintTask(device).execute()
                            dialog.dismiss()
                            break
                        }
                    }
                }

                builderBTConnected.setNegativeButton(getResourcesString(this, R.string.print_choose_other_printer)) { dialog, _ ->
                    builderSingle!!.show()
                    deviceName = null
                    dialog.dismiss()
                }

                builderBTConnected.show()
            }
        }
    }

    /**
     * Runs on PrintTask's background thread after the printer was opened: fetch the socket stream,
     * wait, write the print-mode bytes, send the receipt text, wait, flush and disconnect.
     */
    private fun printStruk() {
        val bodyTextView = findViewById<View>(R.id.bodyTextView) as TextView

        var stream: OutputStream? = null
        try {
            stream = Constant.bluetoothSocket.outputStream
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // If getting the stream threw, the shared field is set to null here.
        outputStream = stream

        try {
            try {
                // One-second pause after connecting before anything is written.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // The stream is fetched again after the pause; an IOException from here on skips the
            // rest of the print.
            outputStream = Constant.bluetoothSocket.outputStream

            // ESC/POS "select print mode" command
            val printFormat = byteArrayOf(0x1B, 0x21, 0x03)
            outputStream!!.write(printFormat)
            // Text comes from the TextView filled in onCreate, so the printed receipt matches what
            // was shown.
            Constant.printCustom(bodyTextView.text.toString(), 0, 0)

            // Five-second wait before flush and disconnect; the progress dialog stays up for this
            // whole time.
            Thread.sleep(5000)
            outputStream!!.flush()
            // The connection is closed after every receipt, so each print opens it again through
            // openBluetoothPrinter.
            Constant.disconnectBT()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    // INNER CLASS

    inner class PrintTask(var dev: BluetoothDevice) : AsyncTask<Void, Void, Void>() {
        /**
         * Set in onPreExecute, which AsyncTask runs on the UI thread before doInBackground.
         */
        lateinit var progressDialog: ProgressDialog

        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@PrintDepositActivity)
            progressDialog.setMessage(getResourcesString(this@PrintDepositActivity, R.string.print_inprogress_message))
            // Not cancelable, so the user cannot dismiss it while connecting or printing.
            progressDialog.setCancelable(false)
            progressDialog.show()
        }

        override fun onPostExecute(aVoid: Void?) {
            builderSingle!!.create().dismiss()
            // onPostExecute also runs after a failed open returns null, so the progress dialog is
            // closed in both cases.
            progressDialog.dismiss()
        }

        override fun doInBackground(vararg voids: Void): Void? {
            // The chosen device is written to the shared Constant.device before the open call.
            Constant.device = dev

            try {
                // A failed open is logged and printing is skipped.
                Constant.openBluetoothPrinter(this@PrintDepositActivity)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            // Printing runs on this background thread, so its sleeps do not block the UI.
            printStruk()

            return null
        }
    }

}
