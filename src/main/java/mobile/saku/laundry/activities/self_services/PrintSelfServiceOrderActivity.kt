/*
 * Shows the result of a paid self-service order (customer name and amount) and builds a text
 * receipt for a Bluetooth thermal printer. onCreate loads the order and the employee's store,
 * starts an async load of the store's receipt icon, then calls setupUI, which fills data (header,
 * customer, items, prices, payment status) and extraData (footer, a QR code of the invoice URL,
 * notes) and mirrors their text into bodyString. print() checks the connect permission on Android
 * 12 and later, asks to enable Bluetooth if it is off, and lets the user pick a paired device or
 * reuse the last one. PrintTask then opens the socket off the main thread, and printStruk streams
 * the icon and the receipt lines through Constant.
 */
package mobile.saku.laundry.activities.self_services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import io.realm.Realm

import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.activities.staff.print.Constant
import mobile.saku.laundry.core.App
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.Store

import net.glxn.qrgen.android.QRCode

class PrintSelfServiceOrderActivity : BaseActivity() {

  companion object {
    /**
     * Lives in the companion, so all instances of this activity share it; printStruk reassigns it
     * to the current socket's output stream on every print.
     */
    private var outputStream: OutputStream? = null
    /**
     * While this is true, printStruk sends only the entries in data and leaves out everything in
     * extraData, including the QR code.
     */
    private var skipQR = true
  }

  /**
   * Receipt width in characters. It starts at 42 and setupUI drops it to 32 when the printer type
   * is above 1; separators and column widths are derived from it.
   */
  private var maxLength = 42
  /**
   * Text of every entry added through addData, plus the text-only entries of addExtraData; image
   * entries add nothing here.
   */
  private var bodyString = ""
  /**
   * Main receipt lines in print order, each paired with the font code later passed to
   * Constant.printCustom.
   */
  private var data: MutableList<DataPrint> = mutableListOf()
  /**
   * Trailer entries that come after data; an entry with an image is printed as a photo instead of
   * text.
   */
  private var extraData: MutableList<DataPrint> = mutableListOf()
  /**
   * Default font code for addData and addExtraData: 1 for printer type 3, otherwise 0.
   */
  private var billFontType = 0
  private var invoiceUrl = ""

  private lateinit var order: Order
  private lateinit var store: Store

  /**
   * Stays null until Glide delivers the icon; if printing starts before that, the receipt is
   * printed without the icon.
   */
  private var receiptBitmap: Bitmap? = null

  /**
   * The order id comes from the "id" extra, defaulting to 0, and both lookups use !!, so a missing
   * order or store throws here.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_self_service_payment_success)
    // paired must exist before print or onActivityResult run, because both call paired!!.clear()
    // on it.
    paired = ArrayList()

    order = Order.get(intent.getIntExtra("id", 0))!!
    store = Store.get(Preferences(this).getInt("employeeStoreID"))!!

    findViewById<TextView>(R.id.nameTextView).text =
      "${order.user!!.name} (${order.user!!.mobileNumber})"
    findViewById<TextView>(R.id.amountTextView).text =
      "Rp. " + Utils.addThousandSeparator(order.price)

    getReceiptIcon()

    // invoiceUrl must be set before setupUI, because addExtraData encodes it into the QR image
    // while the receipt is being built.
    invoiceUrl = order.getInvoiceURL()
    setupUI()
  }

  /**
   * The request code is not checked. The only permission this activity requests is
   * BLUETOOTH_CONNECT, so a granted first result simply retries print().
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      print()
    } else {
      Toast.makeText(
        this,
        getResourcesString(this, R.string.print_connect_to_bluetooth_required_message),
        Toast.LENGTH_SHORT
      ).show()
    }
  }

  @SuppressLint("CheckResult")
  fun getReceiptIcon() {
    // With no receiptIcon URL nothing is loaded and receiptBitmap stays null.
    val iconURL = store.receiptIcon

    if (iconURL != null) {
      // The bitmap is scaled to fit 200x200 and stored once ready; the result is not awaited, so
      // receipt building continues at once.
      Glide.with(this)
        .asBitmap()
        .load(iconURL)
        .apply(RequestOptions().override(200, 200))
        .into(object : CustomTarget<Bitmap>() {
          override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            receiptBitmap = resource
          }

          // Nothing is released here; receiptBitmap keeps its reference.
          override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }
  }

  /**
   * Resets all buffers first, so a second call rebuilds the receipt instead of appending to it.
   * The order of the addData calls below is the order in which lines are printed.
   */
  @SuppressLint("SetTextI18n")
  fun setupUI() {
    bodyString = ""
    data = mutableListOf()
    extraData = mutableListOf()
    val nameOrder = order.user?.name ?: "CASH"
    val preferences = Preferences(this)

    // Printer types 2 and 3 both switch to a 32-column layout.
    if (preferences.getInt("employeeStorePrinterType") > 1) maxLength = 32

    val date = DateUtils.toFullString(order.created!!)

    val printerType = preferences.getInt("employeeStorePrinterType")
    // Examples: type 1 gives bill font 0 and customer font 0 at 42 columns; type 2 gives bill 0
    // and customer 3; type 3 gives 1 for both.
    billFontType = if (printerType == 3) 1 else 0
    val customerFontType = if (printerType == 2) 3 else billFontType

    var withPriceDetail = true
    var bodyItem: String

    // A nonzero "itemId" extra turns this into a single-item ticket without prices or a price
    // summary; otherwise every item of the order is listed with prices.
    if (intent.getIntExtra("itemId", 0) != 0) {
      val itemID = intent.getIntExtra("itemId", 0)
      // Reads the item straight from the default Realm by id; the result list holds only items
      // with that id.
      val item = Realm.getDefaultInstance().where(Item::class.java).equalTo("id", itemID).findAll()

      bodyItem = addItemData(item, false)
      withPriceDetail = false
    } else {
      bodyItem = addItemData(order.items)
    }

    var text = "\n\n" +
      getResourcesString(this, R.string.date) + " " +
      date + "\n" +
      order.code + "\n\n" +
      store.name + "\n" +
      store.address + "\n" +
      getResourcesString(this, R.string.telp) + " " + store.phone +
      "\n" + getSeparator() + "\n"
    addData(text)

    text =
      "${getResourcesString(this, R.string.name)}  : $nameOrder\n" +
      "${getResourcesString(this, R.string.address)}: ${order.address ?: "-"}\n" +
      "${getResourcesString(this, R.string.mobile_number)}  : ${order.user?.mobileNumber}\n"
    // The customer block is the only part printed in customerFontType.
    addData(text, customerFontType)

    text = getSeparator() + "\n"
    addData(text)

    text = bodyItem
    if (withPriceDetail) text += addDetailPrice()

    val paymentMethods = App.getPaymentMethods()
    // paymentMethod is 1-based: method 1 maps to element 0 of App.getPaymentMethods().
    val paymentMethod = paymentMethods[order.paymentMethod - 1]

    // Null or empty notes are printed as "-".
    val notes = (if (order.notes === null || order.notes?.isEmpty() == true) "-" else order.notes).toString()
    // Paid takes precedence; otherwise payment method 2 shows as in confirmation, and every other
    // method shows as unpaid.
    val paymentStatus = if (order.isPaid)
      getResourcesString(this, R.string.paid)
    else if (order.paymentMethod == 2)
      getResourcesString(this, R.string.in_confirmation)
    else
      getResourcesString(this, R.string.unpaid)

    text += "\n" +
      getResourcesString(this, R.string.payment_method) + " : " + paymentMethod + "\n" +
      getResourcesString(this, R.string.print_cashier_name_text) + " : " + (order.createdBy ?: "-") + "\n" +
      getResourcesString(this, R.string.notes) + " : " + notes +
      "\n\n" + getResourcesString(this, R.string.status) + " : " + paymentStatus + "\n\n"

    addData(text)

    // The trailer is built only after the whole body is in data.
    addExtraData()
  }

  @SuppressLint("SetTextI18n")
  fun addExtraData() {
    // The footer starts with the store notes saved in preferences, followed by the fixed footer
    // text.
    val footerText = Preferences(this).getString("employeeStoreNotes") +
      "\n\n" + getResourcesString(this, R.string.print_footer_text) + "\n\n"
    addExtraData(footerText)

    // Builds a 250x250 QR bitmap of invoiceUrl. It is stored as an entry with empty text, so
    // printStruk prints it as a photo and bodyString stays unchanged.
    val bitmap: Bitmap = QRCode.from(invoiceUrl).withSize(250, 250).bitmap()
    addExtraData("", image = bitmap)

    addExtraData(getResourcesString(this, R.string.print_notes_1_text))
    addExtraData(getResourcesString(this, R.string.print_notes_2_text))
    // The two empty entries add blank lines at the end of the trailer.
    addExtraData("")
    addExtraData("")
  }

  @SuppressLint("DefaultLocale")
  fun addItemData(items: List<Item>, withPrice: Boolean = true): String {
    var text: String = if (withPrice)
      (if (maxLength == 42) "${getResourcesString(this, R.string.name)}" +
        "                        " +
        "${getResourcesString(this, R.string.pcs)}" +
        "      " +
        "${getResourcesString(this, R.string.price)}\n" else "${getResourcesString(this, R.string.name)}" +
        "                " +
        "${getResourcesString(this, R.string.pcs)}" +
        "    " +
        "${getResourcesString(this, R.string.price)}\n") +
        getSeparator() + "\n"
    else
      "${getResourcesString(this, R.string.name)}\n" +
        getSeparator() + "\n"

    items.forEach {
      // Prints the whole-number quantity when it equals decimalQuantity, otherwise the decimal
      // one. For example, 2 and 2.0 print as 2, while a decimal quantity of 1.5 prints as 1.5.
      val quantity = if (it.decimalQuantity == it.quantity) it.quantity else it.decimalQuantity
      val totalPrice = Utils.addThousandSeparator(it.price)
      val individualPrice = Utils.addThousandSeparator(it.price / it.decimalQuantity)

      var serviceName = it.service!!.name!!
      if (withPrice) {
        // Service names are cut to 15 characters so the label fits its column.
        if (serviceName.length > 15) serviceName = serviceName.substring(0, 15)

        // Example at width 42: "2x Wash" is padded to 28 characters, totalPcs "5" to 6, and the
        // price string to 7. A longer price is cut off by fixedLengthString.
        val itemLabel = "$quantity" + "x " + "$serviceName"
        text += if (maxLength == 42)
          fixedLengthString(itemLabel, 28) +
          fixedLengthString("${it.totalPcs}", 6) +
          fixedLengthString(totalPrice, 7)
        else fixedLengthString(itemLabel, 19) +
          fixedLengthString("${it.totalPcs}", 4) +
          fixedLengthString(totalPrice, 8)
      }
      else {
        // In single-item mode every item gets a second line with the order code and user name
        // taken from the "orderCode" and "orderUser" extras, or "-" if they are absent.
        val code = intent.getStringExtra("orderCode") ?: "-"
        val name = intent.getStringExtra("orderUser") ?: "-"

        val itemLabel = "$quantity" + "x " + "$serviceName"
        text += itemLabel
        // The leading newline counts toward maxLength, so at most maxLength-1 visible characters
        // remain on that line.
        text += fixedLengthString("\n$code" + ": " + "$name", maxLength)
      }

      // notes is read with !!, so an item with null notes throws. Non-empty notes are added as one
      // line, cut to maxLength including its newline.
      if (!it.notes!!.isEmpty())  {
        text += fixedLengthString(
          "\n" + getResourcesString(this, R.string.notes) + ": " + it.notes,
          maxLength
        )
      }
      text += "\n"
    }

    val separator = getSeparator()
    return text + separator + "\n"
  }

  /**
   * Builds the price summary. Change is computed only when something was paid, and it never goes
   * below 0. For example, with price 50,000, paying 60,000 gives change 10,000; paying 40,000
   * gives change 0 and, if unpaid, a remaining amount of 10,000.
   */
  fun addDetailPrice(): String {
    val totalItem = order.items.size
    val totalSubPrice = Utils.addThousandSeparator(order.originalPrice)
    val totalPrice = Utils.addThousandSeparator(order.price)
    val discount = Utils.addThousandSeparator(order.discount)
    var paid: String
    var change = 0.0

    if (order.paidAmount != 0.0) {
      paid = Utils.addThousandSeparator(order.paidAmount)
      change = order.paidAmount - order.price
      if (change < 0) change = 0.0
    }
    else
      paid = Utils.addThousandSeparator(order.paidAmount)

    var paymentString = "${getResourcesString(this, R.string.total)}" +
      " $totalItem " +
      "${getResourcesString(this, R.string.items)}" +
      "    Rp. $totalSubPrice\n"

    // Promo text
    if (order.discount > 0) {
      // The discount line and the total amount line appear only when there is a discount and a
      // promo code. A discount without a promo code prints neither.
      if (order.promoCode != null)
        paymentString += "${getResourcesString(this, R.string.disc)} (${order.promoCode})  Rp. $discount\n" +
          getSeparator() +
          "\n${getResourcesString(this, R.string.total_amount)}                Rp. $totalPrice\n"
    }

    // First Payment text
    if (!order.isPaid && intent.hasExtra("firstPayment")) {
      // The down payment line uses the "firstPayment" extra and appears only for unpaid orders.
      paymentString += "${getResourcesString(this, R.string.down_payment)}      Rp. " + Utils.addThousandSeparator(
        intent.getDoubleExtra("firstPayment", 0.0)
      ) + "\n"
    }
    // Normal payment text
      paymentString += "${getResourcesString(this, R.string.payment_pay_text)}" +
        "              Rp. $paid\n"
      if (change > 0)
        paymentString +=
          "${getResourcesString(this, R.string.change_amount)}            Rp. ${Utils.addThousandSeparator(
            change
          )}\n"
      // The remaining amount (price minus paid amount) appears only for unpaid orders whose paid
      // amount differs from the price.
      if (!order.isPaid && order.paidAmount != order.price)
        paymentString += "${getResourcesString(this, R.string.remaining_amount)}" +
          "         Rp. ${
            Utils.addThousandSeparator(
              order.price - order.paidAmount
            )
          }\n"

    return paymentString
  }

  /**
   * Pads with spaces or cuts to exactly length characters. For example, ("abc", 5) gives "abc  "
   * and ("abcdef", 4) gives "abcd".
   */
  fun fixedLengthString(string: String, length: Int): String {
    if (string.length == length) return string
    if (string.length > length) return string.substring(0, length)
    var s = string
    for (i in 0 until (length - string.length)) s += " "
    return s
  }

  /**
   * Returns a row of maxLength "=" characters, which is 42 or 32 depending on the printer type.
   */
  fun getSeparator(): String {
    val loop = maxLength
    var s = ""
    for (i in 1..loop) s += "="
    return s
  }

  /**
   * Every body line goes to both bodyString and data, so the two stay in the same order.
   */
  fun addData(text: String, size: Int = billFontType) {
    bodyString += text
    data.add(DataPrint(text, size))
  }

  /**
   * Image entries are kept out of bodyString; only their DataPrint records the bitmap.
   */
  fun addExtraData(text: String, size: Int = billFontType, image: Bitmap? = null) {
    if (image == null) bodyString += text
    extraData.add(DataPrint(text, size, image = image))
  }

  /**
   * Returns silently when Utils.subscriptionTypeIsComplete fails. Otherwise it opens a share URL
   * built from the customer's mobile number and the order's share description.
   */
  fun shareOnClick(view: View) {
    if (!Utils.subscriptionTypeIsComplete(this)) return

    val whatsappURL = "https://api.whatsapp.com/send/?phone=" + order.user!!.mobileNumber + "&text=" +
      order.getShareDescription(this)

    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(whatsappURL)
    startActivity(intent)
  }

  /**
   * Reports RESULT_OK to the calling screen and closes this one.
   */
  fun machineButtonOnClick(view: View) {
    setResult(Activity.RESULT_OK)
    finish()
  }

  fun printOnClick(view: View) {
    print()
  }

  /**
   * size is the font code handed to Constant.printCustom. When image is non-null, printStruk
   * prints the photo and ignores text.
   */
  class DataPrint(
    val text: String,
    val size: Int,
    val image: Bitmap? = null,
  )

  private var arrayAdapter: ArrayAdapter<String>? = null
  private var bluetoothAdapter: BluetoothAdapter? = null
  /**
   * Address of the last chosen printer. While it is set, print offers to reuse that printer; it is
   * cleared when no devices are paired or when the user chooses another printer.
   */
  private var deviceName: String? = null
  /**
   * Filled in the same loop as arrayAdapter, so list row which and paired[which] refer to the same
   * device.
   */
  private var paired: ArrayList<BluetoothDevice>? = null

  /**
   * Kept as a field so the "choose other printer" button and PrintTask.onPostExecute can reach the
   * chooser.
   */
  private var builderSingle: AlertDialog.Builder? = null


  /**
   * Entry point for printing, used by printOnClick and by the permission callback.
   */
  @SuppressLint("SetTextI18n", "MissingPermission")
  fun print() {
    // The runtime permission is needed only from API 31 onward. Its result arrives in
    // onRequestPermissionsResult, which calls print again, so this call returns without printing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT)

        ActivityCompat.requestPermissions(this, permissions, 1)

        return
      }
    }

    try {
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

      if (bluetoothAdapter == null)
        Toast.makeText(
          this,
          getResourcesString(this, R.string.print_adapter_not_found_message),
          Toast.LENGTH_SHORT
        ).show()

      // When Bluetooth is off, the enable request uses request code 0, and onActivityResult then
      // runs the same device selection.
      if (!bluetoothAdapter!!.isEnabled)
        this.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0)
      else {
        val pairedDevices = bluetoothAdapter!!.bondedDevices
        arrayAdapter = ArrayAdapter(this, android.R.layout.simple_selectable_list_item)

        // The device list is rebuilt from the currently bonded devices on every call.
        if (pairedDevices.size > 0) {
          paired!!.clear()
          for (bt in pairedDevices) {
            arrayAdapter!!.add(bt.name)
            paired!!.add(bt)
          }
        } else {
          // With no paired devices, the remembered printer is forgotten and the user is offered
          // the system Bluetooth settings.
          deviceName = null

          val alertDialog = AlertDialog.Builder(this)
          alertDialog.setTitle(getResourcesString(this, R.string.print_printer_is_empty_message))
          alertDialog.setMessage(getResourcesString(this, R.string.print_printer_device_is_empty_confirmation))
          alertDialog.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog: DialogInterface, _: Int ->
            startActivity(
              Intent(
                Settings.ACTION_BLUETOOTH_SETTINGS
              )
            )
            dialog.dismiss()
          }
          alertDialog.setNegativeButton(getResourcesString(this, R.string.dismiss)) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
          }
          alertDialog.show()
        }

        builderSingle = AlertDialog.Builder(this)
        builderSingle!!.setTitle(getResourcesString(this, R.string.print_choose_printer_confirmation))
        // Choosing a row starts printing on that device and remembers its address for the next
        // print.
        builderSingle!!.setAdapter(arrayAdapter) { _: DialogInterface?, which: Int ->
          val dev = paired!![which]
          PrintTask(dev).execute()
          deviceName = paired!![which].address
        }

        // With no remembered printer the list is shown; with one, the user is first asked whether
        // to reuse it.
        if (deviceName == null && pairedDevices.size > 0) {
          builderSingle!!.show()
        } else if (deviceName != null && pairedDevices.size > 0) {
          val alertDialog2 = AlertDialog.Builder(this)
          alertDialog2.setTitle(getResourcesString(this, R.string.confirmation))
          alertDialog2.setMessage(getResourcesString(this, R.string.print_choose_last_printer_confirmation))
          alertDialog2.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog: DialogInterface, _: Int ->
            for (bt2 in pairedDevices) {
              if (bt2.address == deviceName) {
                val dev2 = bt2
                PrintTask(dev2).execute()
                dialog.dismiss()
                return@setPositiveButton
              }
            }
          }
          alertDialog2.setNegativeButton(
            getResourcesString(this, R.string.print_choose_other_printer)
          ) { dialog: DialogInterface, _: Int ->
            builderSingle!!.show()
            deviceName = null
            dialog.dismiss()
          }
          alertDialog2.show()
        }
      }
    } catch (e: Exception) {
      // Any exception during selection is only logged; the user sees no message.
      e.printStackTrace()
    }
  }

  @SuppressLint("SetTextI18n", "MissingPermission")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Runs when the Bluetooth enable request returns and repeats the device selection from print.
    // resultCode is not checked.
    if (requestCode == 0) {
      val pairedDevices = bluetoothAdapter!!.bondedDevices
      arrayAdapter = ArrayAdapter(this, android.R.layout.simple_selectable_list_item)

      if (pairedDevices.size > 0) {
        paired!!.clear()
        for (bt in pairedDevices) {
          arrayAdapter!!.add(bt.name)
          paired!!.add(bt)
        }
      } else {
        deviceName = null

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(getResourcesString(this, R.string.print_printer_is_empty_message))
        alertDialog.setMessage(getResourcesString(this, R.string.print_printer_device_is_empty_confirmation))
        alertDialog.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog, _: Int ->
          startActivity(
            Intent(
              Settings.ACTION_BLUETOOTH_SETTINGS
            )
          )
          dialog.dismiss()
        }
        alertDialog.setNegativeButton(getResourcesString(this, R.string.dismiss)) { dialog, _: Int ->
          dialog.dismiss()
        }
        alertDialog.show()
      }

      builderSingle = AlertDialog.Builder(this)
      builderSingle!!.setTitle(getResourcesString(this, R.string.print_choose_printer_confirmation))
      builderSingle!!.setAdapter(arrayAdapter) { _: DialogInterface?, which: Int ->
        val dev = paired!![which]
        PrintTask(dev).execute()
        deviceName = paired!![which].address
      }

      if (deviceName == null && pairedDevices.size > 0) {
        builderSingle!!.show()
      } else if (deviceName != null && pairedDevices.size > 0) {
        val alertDialog2 = AlertDialog.Builder(this)
        alertDialog2.setTitle(getResourcesString(this, R.string.confirmation))
        alertDialog2.setMessage(getResourcesString(this, R.string.print_choose_last_printer_confirmation))
        alertDialog2.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog, _: Int ->
          for (bt2 in pairedDevices) {
            if (bt2.address == deviceName) {
              val dev2 = bt2
              PrintTask(dev2).execute()
              dialog.dismiss()
              return@setPositiveButton
            }
          }
        }
        alertDialog2.setNegativeButton(
          getResourcesString(this, R.string.print_choose_other_printer)
        ) { dialog, _: Int ->
          builderSingle!!.show()
          deviceName = null
          dialog.dismiss()
        }
        alertDialog2.show()
      }
    }
  }

  /**
   * Runs on PrintTask's background thread after openBluetoothPrinter has succeeded. It writes in
   * this order: mode bytes, icon, body lines, then the trailer only when skipQR is false. It then
   * flushes and disconnects.
   */
  private fun printStruk() {
    var outStream: OutputStream? = null
    try {
      outStream = Constant.bluetoothSocket.outputStream
    } catch (e: IOException) {
      e.printStackTrace()
    }
    outputStream = outStream

    try {
      try {
        // Waits one second before the first write; this blocks only the background thread.
        Thread.sleep(1000L)
      } catch (e: InterruptedException) {
        e.printStackTrace()
      }
      // The stream is taken from the socket again after the wait, replacing the value stored
      // above.
      outputStream = Constant.bluetoothSocket.outputStream
      // ESC ! 3: select print mode
      outputStream!!.write(byteArrayOf(27, 33, 3))
      // The icon is printed first, so it heads the receipt.
      if (receiptBitmap != null) Constant.printPhoto(receiptBitmap!!)

      for (dataPrint in data) {
        Constant.printCustom(dataPrint.text, dataPrint.size, 0)
      }

      if (!skipQR) {
        for (dataPrint in extraData) {
          if (dataPrint.image != null)
            Constant.printPhoto(dataPrint.image)
          else
            Constant.printCustom(dataPrint.text, dataPrint.size, 0)
        }
      }

      // The disconnect comes after this wait, so the socket stays open for five seconds after the
      // last write.
      Thread.sleep(5000L)
      outputStream!!.flush()
      Constant.disconnectBT()
    } catch (e1: IOException) {
      e1.printStackTrace()
    }
  }

  /**
   * One task is created for each print. onPreExecute and onPostExecute run on the main thread,
   * around doInBackground.
   */
  inner class PrintTask(var dev: BluetoothDevice?) :
    AsyncTask<Void?, Void?, Void?>() {
    lateinit var progressDialog: ProgressDialog

    @Deprecated("Deprecated in Java")
    override fun onPreExecute() {
      // The dialog cannot be cancelled, so it blocks the screen until onPostExecute dismisses it.
      progressDialog = ProgressDialog(this@PrintSelfServiceOrderActivity)
      progressDialog.setMessage(getResourcesString(this@PrintSelfServiceOrderActivity, R.string.print_inprogress_message))
      progressDialog.setCancelable(false)
      progressDialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(aVoid: Void?) {
      val dialog = builderSingle!!.create()
      dialog.dismiss()
      // doInBackground returns null both after a failed open and after printing, so the progress
      // dialog closes in either case.
      progressDialog.dismiss()
    }

    /**
     * Runs off the main thread. It sets the shared Constant.device before opening the connection,
     * so two tasks running at once would race on that shared state. An IOException on open is
     * logged, and printing is skipped.
     */
    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg voids: Void?): Void? {
      Constant.device = dev
      try {
        Constant.openBluetoothPrinter(this@PrintSelfServiceOrderActivity)
      } catch (e: IOException) {
        e.printStackTrace()
        return null
      }
      printStruk()
      return null
    }
  }
}
