/*
 * Builds a printable receipt for one stored order, shows it on screen and sends it to a paired
 * Bluetooth printer. onCreate loads the order and the employee's store, starts loading the store's
 * receipt icon and requests invoice details from the server. The success handler fills the
 * deposit, coupon, log and cashback fields and then calls setupUI. setupUI composes the receipt
 * into three lists (merchant header, body, extra section) and copies their text into a TextView.
 * The print buttons set static flags that choose which sections are sent. print checks permission
 * and Bluetooth state and lets the user pick a bonded device, then PrintTask opens the socket on a
 * background thread and streams the lists through Constant.
 */
package mobile.saku.laundry.activities.staff.print

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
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
import com.google.gson.JsonObject

import io.realm.Realm

import java.io.IOException
import java.io.OutputStream
import java.util.Date

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.App
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Order
import mobile.saku.laundry.models.OrderLog
import mobile.saku.laundry.models.Store

import net.glxn.qrgen.android.QRCode

class PrintOrderActivity : BaseActivity() {

    /**
     * Holds the names of the bonded devices, in the same order as paired, so the index the user
     * picks in the dialog selects the matching device.
     */
    private var arrayAdapter: ArrayAdapter<String>? = null
    /**
     * Address of the printer chosen last in this activity instance; while it is set, print asks
     * whether to reuse that printer instead of listing all devices.
     */
    private var deviceName: String? = null
    private var paired = ArrayList<BluetoothDevice>()
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var builderSingle: AlertDialog.Builder? = null
    /**
     * Column width in characters, used by separators and item columns. setupUI lowers it to 32
     * when the printer type preference is above 1, and nothing in this class raises it back.
     */
    private var maxLength = 42
    /**
     * Default size argument for addData, addMerchantData and addExtraData, set by setupUI from the
     * printer type preference.
     */
    private var billFontType = 0
    /**
     * Plain-text copy of the receipt for the on-screen TextView; image entries add nothing to it.
     */
    private var bodyString = ""
    /**
     * Stays null until Glide delivers the store icon; a print started before then goes out without
     * the logo.
     */
    private var receiptBitmap: Bitmap? = null
    /**
     * Body section: invoice header, customer block, items, prices, payment and status. It is
     * always printed.
     */
    private var data = mutableListOf<DataPrint>()
    /**
     * Store name, address and phone; the work-order print leaves this section out.
     */
    private var merchantData = mutableListOf<DataPrint>()
    /**
     * Coupons, work logs, notes, footer and invoice QR; the work-order print leaves this section
     * out.
     */
    private var extraData = mutableListOf<DataPrint>()
    private var internalData = mutableListOf<DataPrint>()
    lateinit var order: Order
    private lateinit var store: Store
    /**
     * Chooses the original or the copy label in the header; PrintTask clears it after a full print
     * so that later prints are labelled as copies.
     */
    private var original = false
    /**
     * The deposit and cashback values stay null unless the invoice response has them, and
     * addDetailPrice leaves out the lines whose values are null.
     */
    var depositBefore: Double? = null
    var depositAfter: Double? = null
    var cashbackBefore: Double? = null
    var cashbackAfter: Double? = null
    var cashbackAmount: Double? = null
    var coupons = mutableListOf<Coupon>()
    var logs = mutableListOf<Log>()
    /**
     * Encoded into the QR image at the end of the extra section; getInvoiceDetail sets it before
     * it calls setupUI.
     */
    var invoiceUrl: String = ""

    /**
     * Encoded into the order QR that is printed when printOrderQr is set.
     */
    var orderCode: String = ""

    /**
     * One printed chunk: size is passed as the second argument to Constant.printCustom, and when
     * image is set the chunk is printed as a photo instead of text.
     */
    class DataPrint(val text: String, val size: Int, val image: Bitmap? = null)

    class Coupon(val name: String, val remaining: Int)

    /**
     * One work-log line, keeping the display text of the status and the time of the change.
     */
    class Log(val status: String, val date: Date)

    /**
     * The "id" extra must name a stored order with a code, and the employeeStoreID preference must
     * name a stored store; each !! throws otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)
        findViewById<View>(R.id.orderButtons).visibility = View.VISIBLE

        /**
         * These flags are static and keep their values from earlier instances, so they are reset
         * here before any print.
         */
        skipExtraSection = false
        printOrderQr = false
        paired = ArrayList()
        order = Order.get(intent.getIntExtra("id", 0))!!
        val preferences = Preferences(this)
        val storeId = preferences.getInt("employeeStoreID")
        store = Store.get(storeId)!!
        original = intent.getBooleanExtra("original", false)
        orderCode = order.code!!

        /**
         * Both loads are asynchronous; the receipt text appears only once the invoice request
         * succeeds.
         */
        getReceiptIcon()
        getInvoiceDetail()
    }

    /**
     * This assumes a single-permission request. An empty result array, which can happen when the
     * request is cancelled, counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // requestPermissions in print uses request code 1 and asks for one permission only, so the
        // first result decides whether print is called again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            print()
        } else {
            Toast.makeText(this, this.getResourcesString(R.string.print_connect_to_bluetooth_required_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the store's receipt icon as a bitmap, requested at 200 by 200 pixels, and keeps it
     * for printStruk. Nothing is loaded when the store has no icon URL.
     */
    fun getReceiptIcon() {

        val storeLogoURL = store.receiptIcon
        if (storeLogoURL != null) {
            Glide.with(this)
                .asBitmap()
                .load(storeLogoURL)
                .apply(RequestOptions().override(200, 200))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        receiptBitmap = resource
                    }

                    // The bitmap already stored in receiptBitmap is kept when Glide clears the
                    // target.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Rebuilds every section from the current fields. It clears the lists and bodyString first, so
     * calling it again (as PrintTask does after an original print) does not duplicate lines.
     */
    fun setupUI() {
        bodyString = ""
        data = mutableListOf()
        merchantData = mutableListOf()
        extraData = mutableListOf()
        internalData = mutableListOf()

        val user = order.user
        val userName = if (user == null) "CASH" else user.name
        var itemsText = ""

        val preferences = Preferences(this)
        // The printer type preference drives layout: above 1 gives 32 columns; 3 gives bill font
        // 1; 2 gives the customer block size 3. Example: type 2 gives 32 columns, bill font 0 and
        // customer block size 3.
        if (preferences.getInt("employeeStorePrinterType") > 1) {
            maxLength = 32
        }

        val orderDate = order.created!!

        val orderDateStr = DateUtils.toFullString(orderDate)

        val replica = if (original)
            getResourcesString(R.string.print_original_label)
        else
            getResourcesString(R.string.print_copy_label)
        billFontType = if (preferences.getInt("employeeStorePrinterType") == 3) 1 else 0

        val additionalFontType = if (preferences.getInt("employeeStorePrinterType") == 2) 3 else billFontType

        // The two leading newlines put blank lines before the date, the order code and the
        // original/copy label.
        var invoiceInfo = "\n\n"
        val time = getResourcesString(R.string.date)
        invoiceInfo += "$time $orderDateStr\n${order.code}\n\n$replica\n"
        addData(invoiceInfo)

        var orderInfo = ""
        orderInfo += "${store.name}\n"
        orderInfo += "${store.address}\n"
        orderInfo += "${getResourcesString(R.string.telp)} ${store.phone}\n"
        orderInfo += getSeparator() + "\n"
        addMerchantData(orderInfo)

        orderInfo = ""
        orderInfo += "${getResourcesString(R.string.name)}"
        orderInfo += "  : $userName\n"
        orderInfo += "${getResourcesString(R.string.address)}: ${order.address ?: "-"}\n"
        orderInfo += "${getResourcesString(R.string.mobile_number)}"
        orderInfo += "  : ${user?.mobileNumber}\n"
        // The customer block uses its own size, so on type 2 printers it prints at a different
        // size from the rest of the body.
        addData(orderInfo, additionalFontType)

        addData(getSeparator() + "\n")

        // A non-zero "itemId" extra prints only that item from the default Realm, without prices
        // or the price summary; otherwise all order items are printed followed by addDetailPrice.
        if (intent.getIntExtra("itemId", 0) != 0) {
            val itemId = intent.getIntExtra("itemId", 0)
            val realm = Realm.getDefaultInstance()
            val items = realm.where(Item::class.java)
                .equalTo("id", itemId)
                .findAll()
            itemsText = addItemData(items, false)
        } else {
            itemsText += "" + addItemData(order.items)
            itemsText += addDetailPrice()
        }

        val paymentMethods = App.paymentMethods
        // paymentMethod is used as a 1-based index into App.paymentMethods: method 1 reads element
        // 0, method 3 reads element 2. A value outside the list throws.
        val paymentMethodString = paymentMethods[order.paymentMethod - 1]
        val notes = order.notes
        val orderNote = if (notes.isNullOrEmpty()) "-" else order.notes!!

        // isPaid is checked first, so a paid order shows the paid label even when its payment
        // method is 2.
        val status = when {
            order.isPaid -> getResourcesString(R.string.paid)
            order.paymentMethod == 2 -> getResourcesString(R.string.in_confirmation)
            else -> getResourcesString(R.string.unpaid)
        }

        orderInfo = ""
        orderInfo += "$itemsText\n"
        orderInfo += "${getResourcesString(R.string.payment_method)} : $paymentMethodString\n"
        orderInfo += "${getResourcesString(R.string.print_cashier_name_text)} : ${order.createdBy ?: "-"}\n"
        orderInfo += "${getResourcesString(R.string.notes)} : $orderNote\n\n"
        orderInfo += "${getResourcesString(R.string.status)} : $status\n\n"
        addData(orderInfo)

        // Coupon balances are printed only when the response listed coupons and the order's
        // payment method is 9.
        if (coupons.isNotEmpty()) {
            if (order.paymentMethod == 9) {
                addCouponsData()
            }
        }

        if (logs.isNotEmpty()) {
            addLogsData()
        }

        addExtraNotes()

        // The TextView shows only bodyString, so QR images and the store logo appear only on
        // paper.
        val textView = findViewById<TextView>(R.id.bodyTextView)
        textView.text = bodyString
    }

    /**
     * Goes to the extra section, so the work-order print leaves out the coupon balances.
     */
    fun addCouponsData() {
        addExtraData("")
        addExtraData("Sisa Kupon Anda:\n")
        for (c in coupons) {
            addExtraData("${c.remaining} x ${c.name}\n")
        }
        addExtraData("")
    }

    fun addLogsData() {
        addExtraData("")
        addExtraData("Aktifitas Kerja:\n")
        for (log in logs) {
            addExtraData("${log.status} : ${DateUtils.getSimpleDateTime(log.date)}\n")
        }
        addExtraData("\n")
    }

    /**
     * Closes the extra section with the store note from preferences, the footer, the invoice QR,
     * two note texts and two empty lines.
     */
    fun addExtraNotes() {

        val storeNote = Preferences(this).getString("employeeStoreNotes")
        val footerText = getResourcesString(R.string.print_footer_text)
        val note1 = getResourcesString(R.string.print_notes_1_text)
        val note2 = getResourcesString(R.string.print_notes_2_text)

        addExtraData("$storeNote\n\n$footerText\n\n")
        // The QR entry has empty text, and addExtraData skips bodyString for image entries, so
        // only the printer gets this 250 by 250 image.
        addExtraData("", image = QRCode.from(invoiceUrl).withSize(250, 250).bitmap())
        addExtraData(note1)
        addExtraData(note2)
        addExtraData("")
        addExtraData("")
    }

    /**
     * Shows a loading dialog, requests orders/get-invoice-detail with the order id, and dismisses
     * the dialog when the callback runs. setupUI is called from the success handler.
     */
    fun getInvoiceDetail() {

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        val params = API.getJSONParams(this)
        params.addProperty("id", order.id)

        val future = API.createGetRequest(this, "orders/get-invoice-detail", params)
        future!!.setCallback { _, result ->
            Utils.dismissDialog(loadingDialog)
            API.handleIonResponse(this@PrintOrderActivity, result, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    // The deposit fields are read only when the response has "id", and both
                    // from_amount and to_amount are then expected.
                    if (response.has("id")) {
                        depositBefore = response.get("from_amount").asDouble
                        depositAfter = response.get("to_amount").asDouble
                    }
                    if (response.has("coupons")) {
                        // Replaces any earlier list instead of adding to it, so a repeated
                        // response does not duplicate coupons.
                        coupons = mutableListOf()
                        val couponsArray = response.getAsJsonArray("coupons")
                        for (data in couponsArray) {
                            val couponJson = data.asJsonObject
                            coupons.add(
                                Coupon(
                                    couponJson.getAsJsonObject("service").get("name").asString,
                                    couponJson.get("remaining").asInt
                                )
                            )
                        }
                    }
                    if (response.has("logs")) {
                        logs = mutableListOf()
                        val logArray = response.getAsJsonArray("logs")
                        // Only log statuses 6, 7 and 8 are kept. Example: entries with statuses 5,
                        // 6 and 8 give two lines, in response order.
                        val codes = listOf(6, 7, 8)

                        for (data in logArray) {
                            val item = data.asJsonObject

                            val status = item.get("status").asInt

                            if (status in codes) {
                                val statusString = OrderLog.getStatusDisplay(this@PrintOrderActivity, status)

                                logs.add(
                                    Log(
                                        statusString,
                                        DateUtils.fromUnixTime(item.get("created").asLong)
                                    )
                                )
                            }
                        }
                    }
                    // A null cashback value leaves the three cashback fields as they were, which
                    // is null on a first load, so addDetailPrice leaves out the cashback block.
                    if (response.has("cashback")) {
                        val isJsonNull = response.get("cashback").isJsonNull
                        if (!isJsonNull) {
                            val cashbackObj = response.getAsJsonObject("cashback")
                            cashbackBefore = cashbackObj.get("from_amount").asDouble
                            cashbackAmount = cashbackObj.get("amount").asDouble
                            cashbackAfter = cashbackObj.get("to_amount").asDouble
                        }
                    }

                    invoiceUrl = order.getInvoiceURL()
                    orderCode = order.code!!

                    setupUI()
                }
            })
        }
    }

    /**
     * Returns the item table as text: a header row, a separator, one line per item with an
     * optional notes line, and a closing separator. withPrice switches between priced columns and
     * a name-only list with the order code and user from the intent.
     */
    fun addItemData(items: List<Item>, withPrice: Boolean = true): String {
        var itemsInfo = ""
        val pcs = this.getResourcesString(R.string.pcs)
        val price = this.getResourcesString(R.string.price)
        val devider = "                        "

        itemsInfo += if (withPrice) {
            if (maxLength == 42) {
                "${getResourcesString(R.string.name)}${devider}$pcs      $price\n"
            } else {
                "${getResourcesString(R.string.name)}                ${pcs}    $price\n"
            }
        } else {
            "${getResourcesString(R.string.name)}\n"
        }
        itemsInfo += getSeparator() + "\n"

        for (item in items) {
            // Uses quantity when it equals decimalQuantity and decimalQuantity otherwise, so whole
            // quantities print without a fraction.
            val quantity = if (item.decimalQuantity == item.quantity) {
                item.quantity
            } else {
                item.decimalQuantity
            }

            val total = Utils.addThousandSeparator(item.price)
            val eachPrice = Utils.addThousandSeparator(item.price / item.decimalQuantity)
            var itemName = item.service!!.name!!

            // Priced columns total 41 of 42 characters (28 + 6 + 7) or 31 of 32 (19 + 4 + 8).
            // Example at 42: "2x Shirt" is padded to 28, a totalPcs of 4 to 6 and the total to 7.
            // Longer values are cut to the column width.
            itemsInfo += "" + if (withPrice) {
                // Names longer than 15 characters are cut to 15 before padding, so on wide
                // printers the quantity prefix and name fit the first column.
                if (itemName.length > 15) itemName = itemName.substring(0, 15)

                "${fixedLengthString(quantity.toString() + "x " + itemName, if (maxLength == 42) 28 else 19)}${
                    fixedLengthString(
                        item.totalPcs.toString(),
                        if (maxLength == 42) 6 else 4
                    )
                }" +
                        fixedLengthString(total, if (maxLength == 42) 7 else 8)
            } else {
                // These come from intent extras, not from the order, and show "-" when an extra is
                // missing.
                val orderCode = intent.getStringExtra("orderCode") ?: "-"
                val orderUser = intent.getStringExtra("orderUser") ?: "-"

                "$quantity" + "x " + itemName +
                        fixedLengthString("\n" + orderCode + ": " + orderUser, maxLength)
            }

            // Each note sits on its own line, cut to maxLength by fixedLengthString, with the
            // leading newline counted in that length.
            if (item.notes.isNotEmpty()) {
                itemsInfo += fixedLengthString(
                    "\n" + this.getResourcesString(R.string.notes) + ": " + item.notes,
                    maxLength
                )
            }

            itemsInfo += "\n"
        }
        itemsInfo += getSeparator() + "\n"

        return itemsInfo
    }

    /**
     * Builds the price summary that follows the item table. Each optional line appears only when
     * its data is present: discount, down payment, change, remaining balance, deposit and
     * cashback.
     */
    fun addDetailPrice(): String {

        val itemCount = order.items.size
        val orderPrice = Utils.addThousandSeparator(order.originalPrice)
        val priceAfterDiscount = Utils.addThousandSeparator(order.price)
        val discountPrice = Utils.addThousandSeparator(order.discount)
        val paidAmount = Utils.addThousandSeparator(order.paidAmount)

        val totalAmount = "${getResourcesString(R.string.total)} $itemCount ${getResourcesString(R.string.items)}    Rp. $orderPrice\n"
        var orderInfo = "" + totalAmount

        // The discount block needs both a positive discount and a promo code; a discount without a
        // code prints no discount or discounted total.
        if (order.discount > 0) {
            order.promoCode?.let {

                orderInfo +=
                    "${getResourcesString(R.string.disc)} (${it})  Rp. $discountPrice\n"
                orderInfo += getSeparator() + "\n"

                orderInfo +=
                    "${getResourcesString(R.string.total_amount)}                Rp. $priceAfterDiscount\n"
            }
        }
        if (!order.isPaid) {
            // The down payment comes from the "firstPayment" intent extra and shows only for
            // unpaid orders.
            if (intent.hasExtra("firstPayment")) {
                val dp = intent.getDoubleExtra("firstPayment", 0.0)
                val firstPaymentPrice = Utils.addThousandSeparator(dp)
                orderInfo += "${getResourcesString(R.string.down_payment)}      Rp. $firstPaymentPrice\n"
            }
        }

        val paymentPayText = "${getResourcesString(R.string.payment_pay_text)}              Rp. $paidAmount\n"
        orderInfo += paymentPayText

        // Change is paidAmount minus price, floored at zero. Example: paid 50,000 on 42,000 gives
        // 8,000; paid 30,000 gives a negative value, clamped to 0, so no change line.
        val change = if (order.paidAmount != 0.0) {
            order.paidAmount - order.price
        } else 0.0
        val changePrice = if (change < 0) 0.0 else change

        if (changePrice > 0)
            orderInfo += "${getResourcesString(R.string.change_amount)}            Rp. ${Utils.addThousandSeparator(changePrice)}\n"

        if (!order.isPaid) {
            // Example: price 42,000 and paid 20,000 on an unpaid order prints a remaining amount
            // of 22,000.
            if (order.paidAmount != order.price) {
                val remaining = Utils.addThousandSeparator(order.price - order.paidAmount)
                orderInfo += "${getResourcesString(R.string.remaining_amount)}         Rp. $remaining\n"
            }
        }

        if (depositBefore != null && depositAfter != null) {
            orderInfo +=
                "${getResourcesString(R.string.deposit_before)}               Rp. ${Utils.addThousandSeparator(depositBefore!!)}\n"
            orderInfo +=
                "${getResourcesString(R.string.deposit_after)}              Rp. ${Utils.addThousandSeparator(depositAfter!!)}\n"
        }

        // The cashback block needs all three values and starts with a blank line.
        if (cashbackBefore != null && cashbackAmount != null && cashbackAfter != null) {
            orderInfo += "\n"
            orderInfo +=
                "${getResourcesString(R.string.cashback_before)}               Rp. ${Utils.addThousandSeparator(cashbackBefore!!)}\n"
            orderInfo +=
                "${getResourcesString(R.string.cashback_amount)}               Rp. ${Utils.addThousandSeparator(cashbackAmount!!)}\n"
            orderInfo +=
                "${getResourcesString(R.string.cashback_after)}              Rp. ${Utils.addThousandSeparator(cashbackAfter!!)}\n"
        }

        return orderInfo
    }

    /**
     * Returns the text cut or padded to exactly length characters for a fixed-width column.
     */
    fun fixedLengthString(string: String, length: Int): String {
        if (string.length == length) {
            return string
        }

        if (string.length > length) {
            return string.substring(0, length)
        }

        var newString = string

        // Example: "abc" with length 5 gets two spaces, giving "abc  ".
        val differences = length - string.length
        for (i in 0 until differences) {
            newString += " "
        }
        return newString
    }

    /**
     * Returns maxLength equals signs: 42 or 32, matching the column width chosen in setupUI.
     */
    fun getSeparator(): String {
        var separator = ""
        for (i in 1..maxLength) {
            separator += "="
        }
        return separator
    }

    /**
     * The default size is read from billFontType at call time, so it reflects the printer type
     * setupUI has just read.
     */
    fun addMerchantData(text: String, size: Int = billFontType) {
        bodyString += text
        merchantData.add(DataPrint(text, size))
    }

    fun addData(text: String, size: Int = billFontType) {
        bodyString += text
        data.add(DataPrint(text, size))
    }

    /**
     * Image entries leave bodyString unchanged, while text entries appear both on screen and on
     * paper.
     */
    fun addExtraData(text: String, size: Int = billFontType, image: Bitmap? = null) {
        if (image == null) {
            bodyString += text
        }
        extraData.add(DataPrint(text, size, image))
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    /**
     * Stops unless Utils.subscriptionTypeIsComplete passes. Otherwise it opens a chat-share link
     * with the customer's mobile number (empty for cash orders) and the order's share text.
     */
    fun shareOnClick(view: View) {

        if (!Utils.subscriptionTypeIsComplete(this)) return

        val user = order.user
        val mobileNumber = user?.mobileNumber ?: ""
        val text = order.getShareDescription(this)
        val url = "https://api.whatsapp.com/send/?phone=$mobileNumber&text=$text"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * These flags are static, so they are shared by every instance and read from the print thread.
     * Each print button resets all three before printing. onCreate resets only skipExtraSection and
     * printOrderQr, so skipMerchantHeader keeps its last value until a button is pressed.
     */
    companion object {
        /**
         * Set by printStruk from the socket of the current print.
         */
        private var outputStream: OutputStream? = null

        private var skipExtraSection = false
        private var printOrderQr = false
        private var skipMerchantHeader = false
    }

    /**
     * Full receipt: order QR off, merchant header, body and extra section all printed.
     */
    fun printOnClick(view: View) {
        skipExtraSection = false
        skipMerchantHeader = false
        printOrderQr = false
        print()
    }

    /**
     * Work-order print: no merchant header or extra section; the order QR is printed only when the
     * store's qrCodeTransactionPrintWO flag is set.
     */
    fun printWoOnClick(view: View) {
        skipExtraSection = true
        skipMerchantHeader = true

        printOrderQr = store.qrCodeTransactionPrintWO
        print()
    }

    /**
     * Runs in three stages. From API 31 it first needs BLUETOOTH_CONNECT, requesting it and
     * returning; onRequestPermissionsResult calls print again on grant. With Bluetooth off it
     * requests enabling with request code 0, and onActivityResult repeats the device flow.
     * Otherwise it lists bonded devices and starts a PrintTask for the chosen one. Exceptions are
     * only logged.
     */
    fun print() {

        if (android.os.Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val permissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
            ActivityCompat.requestPermissions(this, permissions, 1)
            return
        }

        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                Toast.makeText(
                    this,
                    this.getResourcesString(R.string.print_adapter_not_found_message),
                    Toast.LENGTH_SHORT
                ).show()
            }

            if (!bluetoothAdapter!!.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBluetooth, 0)
            } else {
                val pairedDevices = bluetoothAdapter!!.bondedDevices

                arrayAdapter = ArrayAdapter(this, android.R.layout.simple_selectable_list_item)
                if (pairedDevices.size > 0) {
                    // Cleared before refilling so that paired stays aligned with the adapter built
                    // just above.
                    paired.clear()
                    for (device in pairedDevices) {
                        arrayAdapter!!.add(device.name)
                        paired.add(device)
                    }
                } else {
                    // With no bonded devices the remembered printer is dropped, and the dialog
                    // offers to open the Bluetooth settings screen.
                    this.deviceName = null

                    val dBuilder = AlertDialog.Builder(this)
                    dBuilder.setTitle(this.getResourcesString(R.string.print_printer_is_empty_message))
                    dBuilder.setMessage(this.getResourcesString(R.string.print_printer_device_is_empty_confirmation))
                    dBuilder.setPositiveButton(this.getResourcesString(R.string.yes)) { dialog, _ ->
                        startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
                        dialog.dismiss()
                    }
                    dBuilder.setNegativeButton(this.getResourcesString(R.string.dismiss)) { dialog, which -> dialog.dismiss() }
                    dBuilder.show()
                }

                this.builderSingle = AlertDialog.Builder(this)
                builderSingle!!.setTitle(this.getResourcesString(R.string.print_choose_printer_confirmation))

                // Choosing an entry starts printing on that device and remembers its address for
                // the next print.
                builderSingle!!.setAdapter(arrayAdapter) { dialog, which ->
                    PrintTask(paired[which]).execute()
                    this.deviceName = paired[which].address
                }

                // No remembered printer shows the list; a remembered printer shows a confirmation
                // first. With no bonded devices neither dialog is shown.
                if (this.deviceName == null && pairedDevices.size > 0) {
                    builderSingle!!.show()
                } else {
                    if (this.deviceName != null && pairedDevices.size > 0) {
                        AlertDialog.Builder(this)
                            .setTitle(this.getResourcesString(R.string.confirmation))
                            .setMessage(this.getResourcesString(R.string.print_choose_last_printer_confirmation))
                            .setPositiveButton(this.getResourcesString(R.string.yes)) { dialog, _ ->
                                pairedDevices.forEach {
                                    // Matches the remembered address against the current bonded
                                    // devices; when nothing matches, no print starts.
                                    if (it.address == this.deviceName) {
                                        PrintTask(it).execute()
                                        dialog.dismiss()
                                        return@setPositiveButton
                                    }
                                }
                            }
                            .setNegativeButton(this.getResourcesString(R.string.print_choose_other_printer)) { dialog, _ ->
                                builderSingle!!.show()
                                // Clears the memory so the printer picked from the list becomes
                                // the new remembered one.
                                this.deviceName = null
                                dialog.dismiss()
                            }
                            .show()
                    }
                }
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 0 is the Bluetooth enable request from print. This repeats print's device
        // flow whatever the result code is.
        if (requestCode == 0) {

            val pairedDevices = bluetoothAdapter!!.bondedDevices

            arrayAdapter = ArrayAdapter(this, android.R.layout.simple_selectable_list_item)
            if (pairedDevices.size > 0) {
                paired.clear()
                for (device in pairedDevices) {
                    arrayAdapter!!.add(device.name)
                    paired.add(device)
                }
            } else {
                this.deviceName = null

                val dBuilder = AlertDialog.Builder(this)
                dBuilder.setTitle(this.getResourcesString(R.string.print_printer_is_empty_message))
                dBuilder.setMessage(this.getResourcesString(R.string.print_printer_device_is_empty_confirmation))
                dBuilder.setPositiveButton(this.getResourcesString(R.string.yes)) { dialog, _ ->
                    startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
                    dialog.dismiss()
                }
                dBuilder.setNegativeButton(this.getResourcesString(R.string.dismiss)) { dialog, which -> dialog.dismiss() }
                dBuilder.show()
            }

            this.builderSingle = AlertDialog.Builder(this)
            builderSingle!!.setTitle(this.getResourcesString(R.string.print_choose_printer_confirmation))

            builderSingle!!.setAdapter(arrayAdapter) { dialog, which ->
                PrintTask(paired[which]).execute()
                this.deviceName = paired[which].address
            }

            if (this.deviceName == null && pairedDevices.size > 0) {
                builderSingle!!.show()
            } else {
                if (this.deviceName != null && pairedDevices.size > 0) {
                    AlertDialog.Builder(this)
                        .setTitle(this.getResourcesString(R.string.confirmation))
                        .setMessage(this.getResourcesString(R.string.print_choose_last_printer_confirmation))
                        .setPositiveButton(this.getResourcesString(R.string.yes)) { dialog, _ ->
                            pairedDevices.forEach {
                                if (it.address == this.deviceName) {
                                    PrintTask(it).execute()
                                    dialog.dismiss()
                                    return@setPositiveButton
                                }
                            }
                        }
                        .setNegativeButton(this.getResourcesString(R.string.print_choose_other_printer)) { dialog, _ ->
                            builderSingle!!.show()
                            this.deviceName = null
                            dialog.dismiss()
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Runs on PrintTask's background thread after the socket is open. Output order: font-mode
     * bytes, optional order QR between two banner lines, store logo, merchant header unless
     * skipped, body, and extra section unless skipped. It then waits five seconds, flushes and
     * disconnects.
     */
    private fun printStruk() {
        var stream: OutputStream? = null
        try {
            stream = Constant.bluetoothSocket.outputStream
        } catch (e: IOException) {
            e.printStackTrace()
        }
        outputStream = stream

        try {
            try {
                // Writing starts only after a one-second pause that follows the socket opening.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // ESC ! 3: select the printer's font mode
            val selectedFont = byteArrayOf(0x1B, 0x21, 0x03)

            outputStream = Constant.bluetoothSocket.outputStream
            outputStream!!.write(selectedFont)

            if (printOrderQr) {
                Constant.printCustom("=== QR CODE ORDER ===", 1, 0)
                Constant.printPhoto(QRCode.from(orderCode).withSize(250, 250).bitmap())
                Constant.printCustom("=== QR CODE ORDER ===", 1, 0)
                Constant.printCustom("", 1, 0)
            }

            // Copied to a local so the value tested for null is the same one printed, even if
            // Glide assigns the field meanwhile.
            val receiptBitmap = this.receiptBitmap
            if (receiptBitmap != null) {
                Constant.printPhoto(receiptBitmap)
            }

            if (!skipMerchantHeader) {
                for (data in merchantData) {
                    Constant.printCustom(data.text, data.size, 0)
                }
            }

            for (data in data) {
                Constant.printCustom(data.text, data.size, 0)
            }

            // The extra section holds coupons, work logs, the store notes, the footer and the
            // invoice QR.
            if (!skipExtraSection) {
                for (data in extraData) {
                    if (data.image != null) {
                        Constant.printPhoto(data.image)
                    } else {
                        Constant.printCustom(data.text, data.size, 0)
                    }
                }
            }
            // The flush and disconnect come only after a five-second wait that follows the last
            // write.
            Thread.sleep(5000)
            outputStream!!.flush()

            // Every print opens and closes its own connection; a later print calls
            // openBluetoothPrinter again.
            Constant.disconnectBT()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class PrintTask(var dev: BluetoothDevice?) : AsyncTask<Void, Void, Void>() {
        /**
         * Set in onPreExecute, which runs before onPostExecute, so the lateinit is always
         * initialized when it is dismissed.
         */
        lateinit var progressDialog: ProgressDialog

        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@PrintOrderActivity)
            progressDialog.setMessage(this@PrintOrderActivity.getResourcesString(R.string.print_inprogress_message))
            // The dialog cannot be cancelled, so the user waits for the background print,
            // including its sleeps, to finish.
            progressDialog.setCancelable(false)
            progressDialog.show()
        }

        override fun onPostExecute(result: Void?) {
            val dialog = builderSingle!!.create()
            dialog.dismiss()
            progressDialog.dismiss()

            // After a full print of the original, the receipt is rebuilt with the copy label.
            // Example: the first full print says original and the next says copy. A work-order
            // print leaves original unchanged.
            if (original && !skipExtraSection) {
                original = false
                setupUI()
            }
        }

        override fun doInBackground(vararg params: Void?): Void? {
            // The chosen device is stored on the shared Constant object before the socket opens.
            // If opening fails, the stack trace is logged and printing is skipped.
            Constant.device = dev
            try {
                Constant.openBluetoothPrinter(this@PrintOrderActivity)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
            printStruk()
            return null
        }
    }

}
