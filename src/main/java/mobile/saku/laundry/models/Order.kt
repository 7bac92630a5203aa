/*
 * Models a laundry order as a Realm record, together with the status, pickup and delivery codes it
 * stores as enum ordinals. fromJSON builds an order and its linked store, items, user and
 * employees from a server JSON object and upserts it into Realm; fromJSONArray repeats that for a
 * list. The item checks read each item's service type, coupon counts and machine counters to tell
 * which wash, dry and iron stages apply and how far they have got. cancel posts to the server and,
 * on success, writes the returned order back into Realm before closing the calling screen.
 */
package mobile.saku.laundry.models

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.Sort
import io.realm.annotations.PrimaryKey
import mobile.saku.laundry.R
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import java.util.Date

/**
 * Persisted through Realm, so the class stays open and every field is mutable with a default
 * value. The int fields status, type, deliveryType and paymentMethod hold enum ordinals, not enum
 * values.
 */
open class Order : RealmObject() {
    /**
     * Stored and compared by ordinal, so the declaration order must match the server's numeric
     * codes and the label array in getStatusDisplay. Reordering or inserting entries would change
     * the meaning of stored values.
     */
    enum class Status {
        NULL,
        PENDING,
        NEW,
        CONFIRMED,
        EMPLOYEE_PICKUP,
        ON_PROGRESS,
        WASH,
        DRY,
        IRON,
        FINISHED,
        ON_DELIVERY,
        DELIVERY_SUCCESS,
        COMPLETED,
        CANCELED,
        COMPLAINT
    }

    /**
     * Realm primary key, which copyToRealmOrUpdate in fromJSON uses to replace an existing row
     * with the same id.
     */
    @PrimaryKey
    var id: Int = 0
    var code: String? = null
    var created: Date? = null
    var status: Int = 0
    var type: Int = 0
    var deliveryType: Int = 0
    var paymentMethod: Int = 0
    /**
     * A value of 0.0 is kept when the server sends null coordinates, and getLatest treats 0.0 as
     * "no location".
     */
    var latitude: Double? = 0.0
    var longitude: Double? = 0.0
    var address: String? = null
    var createdBy: String? = null
    var internalNotes: String? = null
    var notes: String? = null
    var promoCode: String? = null
    var cancelationReason: String? = null
    var invoiceCode: String? = null
    var price: Double = 0.toDouble()
    var discount: Double = 0.toDouble()
    var paidAmount: Double = 0.toDouble()
    var isPaid: Boolean = false


    /**
     * Starts empty and is replaced in fromJSON only when the server sends at least one item.
     */
    var items = RealmList<Item>()
    var user: User? = null
    var ironedBy: Employee? = null
    var pickupEmployee: Employee? = null
    var deliveryEmployee: Employee? = null
    var store: Store? = null

    /**
     * Its ordinals are compared against the int type field, so the order must match the server
     * codes.
     */
    enum class Type {
        NULL,
        EMPLOYEE_PICKUP,
        CUSTOMER_DROPOFF,
        CUSTOMER_PICKUP
    }

    /**
     * Compared by ordinal against deliveryType, where CUSTOMER is 2 and EMPLOYEE is 1;
     * getStatusDisplay depends on this.
     */
    enum class DeliveryType {
        NULL,
        EMPLOYEE,
        CUSTOMER
    }

    /**
     * Appends invoiceCode to a fixed receipt base address; a null invoiceCode is concatenated as
     * text.
     */
    fun getInvoiceURL(): String {
        return "http://cloud.receipts.example/e-receipt/" + invoiceCode
    }

    /**
     * Uses the store's text saved in Preferences when it is non-empty and replaces every
     * #INVOICE_URL# placeholder with the receipt address. For example, "Receipt: #INVOICE_URL#"
     * becomes "Receipt: " followed by the URL. Otherwise a built-in message with the URL is
     * returned.
     */
    fun getShareDescription(context: Context): String {
        var invoiceMessage = Preferences(context).getString("employeeStoreShareDecription")
        if (invoiceMessage.length == 0) {
            return "Hi Kak.\nBerikut kami kirim bukti transaksi laundry melalui e-receipt\n"+this.getInvoiceURL()+"\nTerima kasih telah bertransaksi =)"
        } else {
            return invoiceMessage.replace("#INVOICE_URL#", this.getInvoiceURL())
        }
    }

    /**
     * The price before discount: a price of 45000 with a discount of 5000 gives 50000.
     */
    val originalPrice: Double get() {
        return this.price + this.discount
    }

    /**
     * True as soon as any item has at least one coupon-covered unit; an empty order returns false.
     */
    fun itemsUseCoupon(): Boolean {
        if (this.items.isEmpty()) {
            return false
        }
        for (item in this.items) {
            if (item.qtyCoupon > 0) {
                return true
            }
        }
        return false
    }

    /**
     * True only when every item's coupon quantity covers its full quantity. An item with quantity
     * 3 and qtyCoupon 2 makes the result false. An empty order returns false rather than the
     * vacuous true.
     */
    fun allItemsUseCoupon(): Boolean {
        if (this.items.isEmpty()) {
            return false
        }
        for (item in this.items) {
            if (item.qtyCoupon < item.quantity) {
                return false
            }
        }
        return true
    }

    /**
     * Every item must have a non-null service, or the !! throws. The result is true if any item's
     * type is one of the listed wash-bearing ordinals.
     */
    fun servicesIncludeWash(): Boolean {
        val includedServiceTypes: Array<Int> = arrayOf(
                Service.Type.KILOAN.ordinal,
                Service.Type.CUKERLIP.ordinal,
                Service.Type.CUCI.ordinal
        )
        for (item in this.items) {
            if (item.service!!.type in includedServiceTypes) {
                return true
            }
        }
        return false
    }

    /**
     * Same rule as servicesIncludeWash, but over the types that include drying.
     */
    fun servicesIncludeDry(): Boolean {
        val includedServiceTypes: Array<Int> = arrayOf(
                Service.Type.KILOAN.ordinal,
                Service.Type.CUKERLIP.ordinal,
                Service.Type.KERING.ordinal
        )
        for (item in this.items) {
            if (item.service!!.type in includedServiceTypes) {
                return true
            }
        }
        return false
    }

    /**
     * Same rule again, over the types that include ironing.
     */
    fun servicesIncludeIron(): Boolean {
        val includedServiceTypes: Array<Int> = arrayOf(
                Service.Type.KILOAN.ordinal,
                Service.Type.CUKERLIP.ordinal,
                Service.Type.SETRIKA.ordinal
        )
        for (item in this.items) {
            if (item.service!!.type in includedServiceTypes) {
                return true
            }
        }
        return false
    }

    /**
     * Voucher items and types with no wash step are skipped. The result is true once any remaining
     * item has started at least one wash; an empty order gives false.
     */
    fun washHasStarted(): Boolean {
        val arrayDontStart = arrayOf(
                Service.Type.SETRIKA.ordinal,
                Service.Type.KERING.ordinal,
                Service.Type.SATUAN.ordinal
        )
        for (item in this.items) {
            if (item.service!!.isVoucher) {
                continue
            }
            if (item.service!!.type in arrayDontStart) {
                continue
            }
            if (item.totalStartWash >= 1) {
                return true
            }
        }
        return false
    }

    /**
     * Mirrors washHasStarted for drying, with CUCI excluded in place of KERING.
     */
    fun dryHasStarted(): Boolean {
        val arrayDontStart = arrayOf(
                Service.Type.SETRIKA.ordinal,
                Service.Type.CUCI.ordinal,
                Service.Type.SATUAN.ordinal
        )
        for (item in this.items) {
            if (item.service!!.isVoucher) {
                continue
            }
            if (item.service!!.type in arrayDontStart) {
                continue
            }
            if (item.totalStartDry >= 1) {
                return true
            }
        }
        return false
    }

    /**
     * Each wash-bearing, non-voucher item must have started as many washes as its qtyForMachine.
     * An item with totalStartWash 1 and qtyForMachine 2 gives false. When no item qualifies,
     * including an empty order, the loop finishes and the result is true.
     */
    fun washHasCompleted(): Boolean {
        val arrayDontStart = arrayOf(
                Service.Type.SETRIKA.ordinal,
                Service.Type.KERING.ordinal,
                Service.Type.SATUAN.ordinal
        )
        for (item in this.items) {
            if (item.service!!.isVoucher) {
                continue
            }
            if (item.service!!.type in arrayDontStart) {
                continue
            }
            if (item.totalStartWash < item.qtyForMachine) {
                return false
            }
        }
        return true
    }

    /**
     * Same completeness rule as washHasCompleted, using totalStartDry for the item types that are
     * dried.
     */
    fun dryHasCompleted(): Boolean {
        val arrayDontStart = arrayOf(
                Service.Type.SETRIKA.ordinal,
                Service.Type.CUCI.ordinal,
                Service.Type.SATUAN.ordinal
        )
        for (item in this.items) {
            if (item.service!!.isVoucher) {
                continue
            }
            if (item.service!!.type in arrayDontStart) {
                continue
            }
            if (item.totalStartDry < item.qtyForMachine) {
                return false
            }
        }
        return true
    }

    /**
     * Unlike wash and dry, one started iron per qualifying item is enough, whatever its quantity.
     * With no qualifying items the result is true.
     */
    fun ironHasCompleted(): Boolean {
        val arrayDontStart = arrayOf(
                Service.Type.CUKERLIP.ordinal,
                Service.Type.CUCI.ordinal,
                Service.Type.KERING.ordinal,
                Service.Type.SATUAN.ordinal
        )
        for (item in this.items) {
            if (item.service!!.isVoucher) {
                continue
            }
            if (item.service!!.type in arrayDontStart) {
                continue
            }
            if (item.totalStartIron < 1) {
                return false
            }
        }
        return true
    }

    /**
     * The loading dialog is dismissed before the response is handled, so it closes on both success
     * and failure. Only the success path changes local data.
     */
    fun cancel(activity: Activity) {
        val jsonParams = API.getJSONParams(activity)
        jsonParams.addProperty("id", this.id)
        val loading = LoadingDialog(activity)
        loading.show()
        val request = API.createPostRequest(activity, "orders/cancel/", jsonParams)
        request!!.setCallback(object: FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(loading)
                API.handleIonResponse(activity, result, object: API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // fromJSON upserts through copyToRealmOrUpdate, which Realm allows only
                        // inside a write transaction, so the update is wrapped in
                        // executeTransaction.
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction {
                            fromJSON(realm, response.getAsJsonObject("order"))
                        }
                        Toast.makeText(activity, "Transaksi telah dibatalkan", Toast.LENGTH_LONG).show()
                        // Reports RESULT_CANCELED to the calling screen, then closes it, once the
                        // server-confirmed order has been stored.
                        activity.setResult(Activity.RESULT_CANCELED)
                        activity.finish()
                    }
                })
            }
        })
    }

    /**
     * A finished order gets a label by who collects it, customer or employee. A finished order
     * with any other delivery type falls through to the generic finished label.
     */
    fun getStatusDisplay(context: Context): String {
        if (status == Order.Status.FINISHED.ordinal) {
            if (deliveryType == Order.DeliveryType.CUSTOMER.ordinal) {
                return "Siap Diambil"
            }
            if (deliveryType == Order.DeliveryType.EMPLOYEE.ordinal) {
                return "Siap Diantar"
            }
        }
        // Indexed directly by the status ordinal, so the entries must stay in Status declaration
        // order. A status value outside 0..14 has no entry.
        val statusDisplays = arrayOf(
                "",
                context.resources.getString(R.string.order_status_pending),
                context.resources.getString(R.string.order_status_new),
                context.resources.getString(R.string.order_status_confirmed),
                context.resources.getString(R.string.order_status_employee_pickup),
                context.resources.getString(R.string.order_status_onprogress),
                context.resources.getString(R.string.order_status_wash),
                context.resources.getString(R.string.order_status_dry),
                context.resources.getString(R.string.order_status_iron),
                context.resources.getString(R.string.order_status_finished),
                context.resources.getString(R.string.order_status_ondelivery),
                context.resources.getString(R.string.order_status_delivery_success),
                context.resources.getString(R.string.order_status_completed),
                context.resources.getString(R.string.order_status_canceled),
                context.resources.getString(R.string.order_status_complaint)
        )
        return statusDisplays[status]
    }

    companion object {
        /**
         * Each element goes through fromJSON, so each is upserted into Realm as well as added to
         * the returned list. This needs the same open write transaction.
         */
        fun fromJSONArray(realm: Realm, orderJSONArray: JsonArray): RealmList<Order> {
            val orders = RealmList<Order>()
            for (i in 0 until orderJSONArray.size()) {
                val orderData = orderJSONArray.get(i).asJsonObject
                orders.add(fromJSON(realm, orderData))
            }
            return orders
        }

        /**
         * Must run inside a Realm write transaction. Keys from id to is_paid are read without a
         * null check, while the later keys are checked for JSON null first. Those keys must still
         * be present, since get on a missing key returns null and the isJsonNull call would fail.
         */
        fun fromJSON(realm: Realm, orderData: JsonObject): Order {
            val order = Order()

            order.id = orderData.get("id").asInt
            order.code = orderData.get("code").asString
            order.status = orderData.get("status").asInt
            // The created value is a Unix timestamp that DateUtils converts to a Date.
            order.created = DateUtils.fromUnixTime(orderData.get("created").asLong)
            order.type = orderData.get("type").asInt
            order.address = orderData.get("address").asString
            order.notes = orderData.get("notes").asString
            order.internalNotes = orderData.get("internal_notes").asString
            order.cancelationReason = orderData.get("cancelationReason").asString
            order.price = orderData.get("price").asDouble
            order.paidAmount = orderData.get("paidAmount").asDouble
            order.discount = orderData.get("discount").asDouble
            order.isPaid = orderData.get("is_paid").asBoolean

            if (!orderData.get("createdBy").isJsonNull) {
                order.createdBy = orderData.getAsJsonObject("createdBy").get("name").asString
            }

            if (!orderData.get("invoiceCode").isJsonNull) {
                order.invoiceCode = orderData.get("invoiceCode").asString
            }
            if (!orderData.get("promoCode").isJsonNull) {
                order.promoCode = orderData.get("promoCode").asString
            }

            if (!orderData.get("payment_method").isJsonNull) {
                order.paymentMethod = orderData.get("payment_method").asInt
            }

            if (!orderData.get("delivery_type").isJsonNull) {
                order.deliveryType = orderData.get("delivery_type").asInt
            }

            if (!orderData.get("lat").isJsonNull) {
                order.latitude = orderData.get("lat").asDouble
            }

            if (!orderData.get("long").isJsonNull) {
                order.longitude = orderData.get("long").asDouble
            }

            if (!orderData.get("store").isJsonNull) {
                order.store = Store.fromJSON(realm, orderData.get("store").asJsonObject)
            }

            // An empty items array leaves the default empty list in place.
            if (orderData.get("items").asJsonArray.size() > 0) {
                order.items = Item.fromJSONArray(realm, orderData.get("items").asJsonArray)
            }

            if (!orderData.get("user").isJsonNull) {
                order.user = User.fromJSON(realm, orderData.get("user").asJsonObject)
            }

            if (!orderData.get("ironedBy").isJsonNull) {
                order.ironedBy = Employee.fromJSON(realm, orderData.get("ironedBy").asJsonObject)
            }

            if (!orderData.get("pickup_employee").isJsonNull) {
                order.pickupEmployee = Employee.fromJSON(realm, orderData.get("pickup_employee").asJsonObject)
            }

            if (!orderData.get("delivery_employee").isJsonNull) {
                order.deliveryEmployee = Employee.fromJSON(realm, orderData.get("delivery_employee").asJsonObject)
            }

            // Inserts the order, or replaces the row with the same id. The returned object is the
            // instance built here, not the copy stored in Realm.
            realm.copyToRealmOrUpdate(order)
            return order
        }

        /**
         * Lets callers write Order[id]. It returns null when no stored order has that id.
         */
        operator fun get(id: Int): Order? {
            val realm = Realm.getDefaultInstance()
            return realm.where(Order::class.java).equalTo("id", id).findFirst()
        }

        // Newest order that has a known location
        fun getLatest(): Order? {
            val realm = Realm.getDefaultInstance()
            // An order is excluded if either coordinate is exactly 0.0, the value that stays when
            // the server sends no location. Sorting by id in descending order makes the highest id
            // come first.
            val orders = realm.where(Order::class.java)
                    .notEqualTo("latitude", 0.0)
                    .notEqualTo("longitude", 0.0)
                    .findAll()
                    .sort("id", Sort.DESCENDING)
            if (orders.size == 0) {
                return null
            }
            return orders.first()
        }
    }
}
