/*
 * Builds a plain-text promo payment receipt from intent extras, saved preferences and the
 * employee's store, shows it in a TextView, and sends that same text to a paired Bluetooth
 * printer. The line width comes from the saved printer type and drives both the column padding in
 * fixedLengthString and getSeparator. Printing starts in printOnClick, or in onActivityResult
 * after the enable-Bluetooth request; both list bonded devices and then either offer to reuse the
 * last chosen printer or show a chooser. The chosen device goes to PrintTask, whose background
 * step opens the printer through Constant and calls printStruk, which prints the text read back
 * from the TextView.
 */
package mobile.saku.laundry.activities.staff.print

import android.annotation.SuppressLint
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
import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Store

class PrintPromoActivity : BaseActivity() {
    /**
     * Characters per printed line: 42 by default, or 32 when the saved printer type is above 1. It
     * must be set before getSeparator or the column layout is built.
     */
    private var maxLength = 42
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var arrayAdapter: ArrayAdapter<String>? = null
    private var builderSingle: AlertDialog.Builder? = null
    /**
     * Holds the address, not the name, of the last printer picked in the chooser. Null means no
     * remembered printer, so the chooser is shown instead of the reuse prompt.
     */
    private var deviceName: String? = null
    /**
     * Kept in the same order as arrayAdapter's entries, so the chooser's "which" index selects the
     * matching device.
     */
    private var paired: ArrayList<BluetoothDevice>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)
        paired = ArrayList()

        val preferences = Preferences(this)
        // Runs before any text is built, so the separators and columns below use the narrower
        // width.
        if (preferences.getInt("employeeStorePrinterType") > 1) {
            maxLength = 32
        }

        val date = DateUtils.toFullString(Date())
        val code = intent.getStringExtra("code")
        val name = intent.getStringExtra("name")
        val mobileNumber = intent.getStringExtra("mobileNumber")
        // A missing price extra becomes 0.0 before formatting.
        val price = Utils.addThousandSeparator(intent.getDoubleExtra("price", 0.0))

        val storeID = preferences.getInt("employeeStoreID")
        // Throws if no store exists for the saved ID, so the screen cannot open without a valid
        // store.
        val store = Store.get(storeID)!!
        var body = "\n" +
                "\n" +
                "${getResourcesString(this, R.string.date)} $date\n" +
                "${getResourcesString(this, R.string.mobile_number)} : $mobileNumber" +
                "\n" +
                "\n${store.name}\n" +
                store.address + "\n" +
                "${getResourcesString(this, R.string.telp)} ${store.phone}\n" +
                getSeparator() + "\n"

        if (maxLength == 42) {
            // The fixed run of spaces between the two headers only lines up with the columns below
            // for particular lengths of the detail and price strings.
            body += getResourcesString(this, R.string.detail) + "                               " +
                    getResourcesString(this, R.string.price) + "\n"
            // 34 + 7 = 41 characters, one short of the 42-column line.
            body += fixedLengthString(name!!, 34)+fixedLengthString(price, 7)
        } else {
            body += getResourcesString(this, R.string.detail) + "                     " +
                    getResourcesString(this, R.string.price) + "\n"
            // 23 + 8 = 31 columns on the 32-column line. A missing "name" extra throws here in
            // either branch.
            body += fixedLengthString(name!!, 23)+fixedLengthString(price, 8)
        }

        body += "\n" + getSeparator() + "\n"
        // The amount is the same formatted price as the single item line, so the total equals that
        // one item.
        body += "${getResourcesString(this, R.string.total_amount)}                Rp. $price\n"
        val cashier = preferences.getString("name")
        body += "\n${getResourcesString(this, R.string.payment_method)} : QRIS\n" +
                "${getResourcesString(this, R.string.print_cashier_name_text)} : $cashier\n" +
                "${getResourcesString(this, R.string.print_footer_text)}\n\n"

        val txtBody = findViewById<TextView>(R.id.bodyTextView)
        // The printed output is taken from this view later, so whatever is shown here is exactly
        // what printStruk sends.
        txtBody.text = body
    }

    /**
     * Pads with trailing spaces or cuts to exactly length characters. For example, ("Promo", 7)
     * gives "Promo  ", ("ABCDEFGHIJ", 7) gives "ABCDEFG", and an empty string gives 7 spaces. A
     * negative length makes substring throw.
     */
    fun fixedLengthString(string: String, length: Int): String {
        if (string.length == length) {
            return string
        }

        if (string.length > length) {
            return string.substring(0, length)
        }

        var str = string
        val count = length-string.length

        for (i in 1..count){
            str += " "
        }

        return str
    }

    fun getSeparator(): String {
        var data = ""
        // Produces maxLength '=' characters, for example 42 with the default width and 32 for the
        // narrow printer.
        for (i in 1..maxLength){
            data += "="
        }
        return data
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun printOnClick(view: View) {
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                Toast.makeText(this, getResourcesString(this, R.string.print_adapter_not_found_message), Toast.LENGTH_SHORT).show()
            }

            // If Bluetooth is off, the system enable request is sent with request code 0, and the
            // listing then continues in onActivityResult instead of here.
            if (!bluetoothAdapter!!.isEnabled) {
                val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBT, 0)
            } else {
                val pairedDevices = bluetoothAdapter!!.bondedDevices
                arrayAdapter = ArrayAdapter(this, android.R.layout.simple_selectable_list_item)
                if (pairedDevices.size > 0) {
                    // Cleared before refilling so repeated clicks don't leave stale devices out of
                    // step with the new adapter.
                    paired!!.clear()
                    for (device in pairedDevices) {
                        arrayAdapter!!.add(device.name)
                        paired!!.add(device)
                    }
                }else{
                    // With nothing paired, the remembered printer is forgotten and the user is
                    // offered the system Bluetooth settings to pair one.
                    deviceName = null

                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle(getResourcesString(this, R.string.print_printer_is_empty_message))
                    dialog.setMessage(getResourcesString(this, R.string.print_printer_device_is_empty_confirmation))
                    dialog.setPositiveButton(getResourcesString(this, R.string.yes)) { d, _ ->
                        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        d.dismiss()
                    }
                    dialog.setNegativeButton(getResourcesString(this, R.string.dismiss)) { d, _ ->
                        d.dismiss()
                    }
                    dialog.show()
                }

                builderSingle = AlertDialog.Builder(this)
                builderSingle!!.setTitle(getResourcesString(this, R.string.print_choose_printer_confirmation))
                // The task starts before deviceName is stored. The stored address is what makes
                // later clicks show the reuse prompt instead of this chooser.
                builderSingle!!.setAdapter(arrayAdapter) { dialog, which ->
                    val printTask = PrintTask(paired!![which])
                    printTask.execute()
                    deviceName = paired!![which].address
                }

                if (deviceName == null && pairedDevices.size > 0) {
                    builderSingle!!.show()
                }else if (deviceName != null && pairedDevices.size > 0) {
                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle(getResourcesString(this, R.string.confirmation))
                    dialog.setMessage(getResourcesString(this, R.string.print_choose_last_printer_confirmation))
                    dialog.setPositiveButton(getResourcesString(this, R.string.yes)) { d, _ ->
                        for (device in pairedDevices) {
                            if (device.address == deviceName){
                                val printTask = PrintTask(device)
                                printTask.execute()
                                d.dismiss()
                                break
                            }
                        }
                    }
                    dialog.setNegativeButton(getResourcesString(this, R.string.print_choose_other_printer)) { d, _ ->
                        builderSingle!!.show()
                        // Choosing another printer forgets the remembered one, so cancelling the
                        // chooser also leads back to the chooser on the next click.
                        deviceName = null
                        d.dismiss()
                    }
                    dialog.show()
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> {
                // Mirrors printOnClick's listing and dialogs for the enable request. resultCode is
                // not consulted, so this runs whether or not the user agreed to turn Bluetooth on.
                val pairedDevices = bluetoothAdapter!!.bondedDevices
                arrayAdapter = ArrayAdapter(this, android.R.layout.simple_selectable_list_item)

                if (pairedDevices.size > 0) {
                    paired!!.clear()
                    for (device in pairedDevices) {
                        arrayAdapter!!.add(device.name)
                        paired!!.add(device)
                    }
                }else{
                    deviceName = null

                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle(getResourcesString(this, R.string.print_printer_is_empty_message))
                    dialog.setMessage(getResourcesString(this, R.string.print_printer_device_is_empty_confirmation))
                    dialog.setPositiveButton(getResourcesString(this, R.string.yes)) { d, _ ->
                        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        d.dismiss()
                    }
                    dialog.setNegativeButton(getResourcesString(this, R.string.dismiss)) { d, _ ->
                        d.dismiss()
                    }
                    dialog.show()
                }

                builderSingle = AlertDialog.Builder(this)
                builderSingle!!.setTitle(getResourcesString(this, R.string.print_choose_printer_confirmation))
                builderSingle!!.setAdapter(arrayAdapter) { dialog, which ->
                    val printTask = PrintTask(paired!![which])
                    printTask.execute()
                    deviceName = paired!![which].address
                }

                if (deviceName == null && pairedDevices.size > 0) {
                    builderSingle!!.show()
                }else if (deviceName != null && pairedDevices.size > 0) {
                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle(getResourcesString(this, R.string.confirmation))
                    dialog.setMessage(getResourcesString(this, R.string.print_choose_last_printer_confirmation))
                    dialog.setPositiveButton(getResourcesString(this, R.string.yes)) { d, _ ->
                        for (device in pairedDevices) {
                            if (device.address == deviceName){
                                val printTask = PrintTask(device)
                                printTask.execute()
                                d.dismiss()
                                break
                            }
                        }
                    }
                    dialog.setNegativeButton(getResourcesString(this, R.string.print_choose_other_printer)) { d, _ ->
                        builderSingle!!.show()
                        deviceName = null
                        d.dismiss()
                    }
                    dialog.show()
                }
            }
        }
    }

    /**
     * Called from PrintTask.doInBackground, so the sleeps below block the worker thread and not
     * the UI. It expects Constant.bluetoothSocket to have been opened by openBluetoothPrinter just
     * before.
     */
    private fun printStruk() {
        var stream: OutputStream? = null
        try {
            stream = Constant.bluetoothSocket.outputStream
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Stored in the companion field, which is shared by every instance of this activity.
        outputStream = stream

        try {
            try {
                // Waits one second after the connection opens before any bytes are written.
                Thread.sleep(1000L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            outputStream = Constant.bluetoothSocket.outputStream
            // A three-byte printer mode command sent ahead of the receipt text.
            val printMode = byteArrayOf(0x1B, 0x21, 0x03)
            outputStream!!.write(printMode)

            val bodyTextView = findViewById<TextView>(R.id.bodyTextView)
            Constant.printCustom(bodyTextView.text.toString(), 0, 0)

            // Keeps the connection open for five seconds so the printer can take in the text
            // before flush and disconnect.
            Thread.sleep(5000)

            outputStream!!.flush()
            // The connection is closed after each receipt, so every print reopens the printer
            // through PrintTask.
            Constant.disconnectBT()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class PrintTask(var dev: BluetoothDevice) : AsyncTask<Void, Void, Void>() {
        lateinit var progressDialog: ProgressDialog

        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@PrintPromoActivity)
            progressDialog.setMessage(
                getResourcesString(
                    this@PrintPromoActivity,
                    R.string.print_inprogress_message
                )
            )
            progressDialog.setCancelable(false)
            // Not cancellable, so the user waits until onPostExecute dismisses it.
            progressDialog.show()
        }

        /**
         * Runs on the UI thread after doInBackground returns, including the early return when
         * opening fails, so the progress dialog is always closed.
         */
        override fun onPostExecute(result: Void?) {
            builderSingle!!.create().dismiss()
            progressDialog.dismiss()
        }

        override fun doInBackground(vararg params: Void?): Void? {
            // Constant.device has to be set before openBluetoothPrinter, which connects to that
            // device.
            Constant.device = this.dev
            try {
                // An IOException while opening is logged and printing is skipped.
                Constant.openBluetoothPrinter(this@PrintPromoActivity)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            printStruk()
            return null
        }
    }

    companion object{
        private var outputStream: OutputStream? = null
    }
}
