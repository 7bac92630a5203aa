/*
 * Serves as the staff home screen. It routes launch intents that carry a type extra to order,
 * printing, courier or QR payment screens. It shows menu buttons according to the employee's
 * stored permissions, and refreshes store data from the server on every resume, on pull-to-refresh
 * and whenever the paymentCompleted preference changes. getStoreDetails writes employees,
 * machines, the store, payment methods and master pieces into Realm, then sets canTransaction and
 * alertMessage, which storeCanTransaction checks before most buttons open their screens. After a
 * successful refresh it either offers an app update, shows the store alert, or goes on to
 * getPopupData, whose redirect fields onActivityResult later reads together with the top-up
 * selection result.
 */
package mobile.saku.laundry.activities.menu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import io.realm.Realm

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_main_staff.*

import mobile.saku.laundry.BuildConfig
import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseValidationMobileNumberActivity
import mobile.saku.laundry.activities.courier.CourierPickupDetailsActivity
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity
import mobile.saku.laundry.activities.staff.PopupActivity
import mobile.saku.laundry.activities.staff.SettingsActivity
import mobile.saku.laundry.activities.staff.TopupSelectionActivity
import mobile.saku.laundry.activities.staff.costs.ListCostActivity
import mobile.saku.laundry.activities.staff.customers.SearchCustomerActivity
import mobile.saku.laundry.activities.staff.orders.AddOrderActivity
import mobile.saku.laundry.activities.staff.orders.StaffOrderActivity
import mobile.saku.laundry.activities.staff.orders.StaffOrderDetailsActivity
import mobile.saku.laundry.activities.staff.partner_promos.PartnerPromoActivity
import mobile.saku.laundry.activities.staff.print.PrintOrderActivity
import mobile.saku.laundry.activities.staff.reports.ReportMenuActivity
import mobile.saku.laundry.activities.workshops.WorkshopTransactionListActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.Alert
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Employee
import mobile.saku.laundry.models.Machine
import mobile.saku.laundry.models.MasterPieces
import mobile.saku.laundry.models.PaymentMethod
import mobile.saku.laundry.models.Store

class MainStaffActivity : BaseValidationMobileNumberActivity() {

    /**
     * Set from the store's canTransaction flag on each successful refresh. It starts true, so
     * gated buttons work until the first response says otherwise.
     */
    var canTransaction = true
    /**
     * Store alert text from the last refresh. It is shown after loading when non-empty, and again
     * by storeCanTransaction when a gated action is refused. It stays unchanged if the response
     * has no alertMessage key.
     */
    var alertMessage = ""
    /**
     * Redirect kind of the last popup, read in onActivityResult: 1 opens top-up selection, 2 the
     * order list, 3 views redirectValue as a URI. It is only overwritten when the popup's
     * appRedirect is non-null, so a popup without one keeps the previous value.
     */
    var redirect = 0
    /**
     * URI target for redirect 3; it also decides whether PopupActivity gets withRedirect. It is
     * only replaced by a non-empty value, so once set it never goes back to empty.
     */
    var redirectValue = ""
    // Kept here: SharedPreferences holds its listeners only weakly.
    lateinit var paymentListener: SharedPreferences.OnSharedPreferenceChangeListener

    companion object {
        /**
         * Request codes that let onActivityResult tell the top-up selection result from the popup
         * result.
         */
        val TOPUP = 8989
        val POPUP = 5665
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_staff)

        // Pull-to-refresh reruns the full store sync; the spinner is cleared in that request's
        // callback.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            getStoreDetails()
        }

        val preferences = Preferences(this)
        // Workshop accounts do not see the token counter, although getStoreDetails still fills in
        // its text.
        if (preferences.getBoolean("isWorkshop")) {
            cycleTextView.visibility = View.GONE
        }

        // Launch extras: type picks a screen to open on top of this menu, and orderID defaults to
        // 0 when absent. An unknown or missing type opens nothing extra.
        val orderID = intent.getIntExtra("orderID", 0)
        val type = intent.getStringExtra("type")
        val paid = intent.getDoubleExtra("pay", 0.toDouble())

        if (type == "payment") {
            val intent = Intent(this, PrintOrderActivity::class.java)
            intent.putExtra("id", orderID)
            intent.putExtra("pay", paid)
            intent.putExtra("original", true)
            startActivity(intent)
        } else if (type == "qrCode") {
            val intent = Intent(this, StaffOrderDetailsActivity::class.java)
            intent.putExtra("id", orderID)
            intent.putExtra("type", type)
            startActivity(intent)
        } else if (type == "qrCodePromotion") {
            // For the QR types the target id comes from the id extra rather than orderID.
            openQRPromotion(intent.getIntExtra("id", 0))
        } else if (type == "qrCodeBalancePayment") {
            openQRBalancePayment(intent.getIntExtra("id", 0))
        } else if (type == "unconfirmed") {
            val intent = Intent(this, CourierPickupDetailsActivity::class.java)
            intent.putExtra("id", orderID)
            intent.putExtra("shortcut", true)
            startActivity(intent)
        }

        // Any change to the paymentCompleted key, whatever its new value, triggers a fresh store
        // sync.
        paymentListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, s ->
            if (s == "paymentCompleted") {
                getStoreDetails()
            }
        }
        Preferences(this).getPreferences().registerOnSharedPreferenceChangeListener(paymentListener)

        // Requires the employee's store to be in Realm already, since the !! throws otherwise.
        // Name and icon come from local data here, before the server refresh started in onResume.
        val store = Store.get(preferences.getInt("employeeStoreID"))!!
        storeNameTextView.text = store.name

        val icon = store.icon
        // A store icon replaces the default logo; without one the default stays visible.
        if (icon != null) {
            sakuIcon.visibility = View.GONE
            findViewById<SimpleDraweeView>(R.id.icon).setImageURI(icon)
        }

        // Wi-Fi enforcement runs only on API 23 and later, and only while the connectToWifi
        // preference is false.
        if (!preferences.getBoolean("connectToWifi")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                forceConnectionToWifi(this)
            }
        }

        setupButtonPermissions()
    }

    /**
     * Only makes buttons visible and never hides them. The permissions string is matched by
     * case-insensitive substring, so a value containing list_order also passes the order check.
     */
    private fun setupButtonPermissions() {
        val preferences = Preferences(this)
        val permissions = preferences.getString("employeePermissions")

        if (permissions.contains("order", true)) {
            orderButton.visibility = View.VISIBLE
        }
        if (permissions.contains("list_order", true)) {
            listOrderButton.visibility = View.VISIBLE
        }
        if (permissions.contains("cost", true)) {
            costButton.visibility = View.VISIBLE
        }
        if (permissions.contains("transfer", true)) {
            transferButton.visibility = View.VISIBLE
        }
        if (permissions.contains("report", true) || permissions.contains("report_without_omzet", true)) {
            reportButton.visibility = View.VISIBLE
        }
        if (permissions.contains("deposit", true)) {
            depositButton.visibility = View.VISIBLE
        }
        // The password button needs both the permission and an employeeType of 1.
        if (permissions.contains("password", true) && preferences.getInt("employeeType") == 1) {
            passwordButton.visibility = View.VISIBLE
        }
    }

    /**
     * Syncs on every return to the screen, so coming back from any child activity reloads store
     * data and can show the store alert again.
     */
    override fun onResume() {
        super.onResume()
        getStoreDetails()
    }

    /**
     * Loads details for the store in employeeStoreID and applies them locally and to the screen.
     * Each call shows its own loading dialog, and resume, swipe and the payment listener each send
     * a separate request.
     */
    fun getStoreDetails() {

        val context = this
        val loading = LoadingDialog(context)
        loading.show()

        val parameter = API.getJSONParams(context)
        val preferences = Preferences(context)
        parameter.addProperty("id", preferences.getInt("employeeStoreID"))

        // The spinner and loading dialog are cleared first, whatever the response, before it is
        // handed to handleIonResponse.
        API.createGetRequest(this, "stores/details", parameter)!!.setCallback { _, response ->
            swipeRefreshLayout.isRefreshing = false
            Utils.dismissDialog(loading)
            API.handleIonResponse(context, response, object: API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    val realm = Realm.getDefaultInstance()
                    // All Realm writes below, including the payment method and master piece
                    // replacement, run in this one transaction, so the tables change together.
                    realm.executeTransaction {

                        Employee.fromJSONArray(realm, response.get("employees").asJsonArray)

                        Machine.fromJSONArray(realm, response.get("machines").asJsonArray)

                        Store.fromJSON(realm, response.get("store").asJsonObject)

                        // Payment methods are replaced wholesale only when the store object
                        // carries payment_method_setting. If the key is absent, the stored ones
                        // are kept.
                        if (response.get("store").asJsonObject.has("payment_method_setting")) {
                            realm.where(PaymentMethod::class.java).findAll().deleteAllFromRealm()

                            val pm = response.get("store").asJsonObject.get("payment_method_setting").asJsonArray

                            PaymentMethod.fromJSONArray(realm, pm)
                        }


                    // Same replace-only-if-present rule for master pieces, still inside the
                    // transaction.
                    if (response.get("store").asJsonObject.has("master_pieces")) {
                        realm.where(MasterPieces::class.java).findAll().deleteAllFromRealm()

                        val masterPieces = response.get("store").asJsonObject.get("master_pieces").asJsonArray

                        MasterPieces.fromJSONArray(realm, masterPieces)
                    }

                    }

                    val store = response.getAsJsonObject("store")

                    // Counts above 35000 display as Unlimited. For example, 40000 shows "Token :
                    // Unlimited" and 120 shows "Token : 120".
                    val cycle = store.get("cycle").asInt
                    if (cycle > 35000)
                        cycleTextView.text = "Token : Unlimited"
                    else
                        cycleTextView.text = "Token : " + cycle



                    // inactiveDate must be present and parseable by DateUtils, since the !! on the
                    // parsed date throws otherwise.
                    val inactiveDateString = store.get("inactiveDate").asString
                    val date = DateUtils.fromDateString(inactiveDateString)
                    expiredTextView.text = DateUtils.toDisplayString(date!!).toString()




                    val preferences = Preferences(context)
                    // Records the sync time in epoch milliseconds, after the Realm write has
                    // finished.
                    preferences.set("lastSyncData", Date().time)

                    // Optional store fields are saved only when present and non-null. Missing ones
                    // leave earlier saved values untouched.
                    if (store.has("trainer_support") && !store.get("trainer_support").isJsonNull) {
                        val trainerSupport = store.getAsJsonObject("trainer_support")
                        Session.saveTrainerSupport(context, trainerSupport)
                    }

                    if (store.has("default_customer") && !store.get("default_customer").isJsonNull) {
                        val customer = store.getAsJsonObject("default_customer")

                        Session.saveDefaultCustomer(context, customer)
                    }

                    if (store.has("csPassword") && !store.get("csPassword").isJsonNull) {
                        val csPassword = store.get("csPassword").asString
                        preferences.set("csPassword", csPassword)
                    }

                    // Server text, when given, overrides the bundled update message.
                    var forceUpdateMessage = getResourcesString(context, R.string.menu_staff_force_update_message)

                    if (response.has("force_update_message")) {
                        forceUpdateMessage = response.get("force_update_message").asString
                    }

                    // While false, gated actions are refused until a later refresh reports true.
                    canTransaction = store.get("canTransaction").asBoolean

                    val pInfo = packageManager.getPackageInfo(packageName, 0)

                    // The update prompt is checked only for stores allowed to transact, and it
                    // ends this pass with no alert and no popup. For example, a server
                    // version_code of 42 against an installed 41 opens the dialog.
                    if (canTransaction) {
                        if (response.get("version_code").asInt > pInfo.versionCode) {
                            openUpdateAppDialog(forceUpdateMessage)
                            return
                        }
                    }

                    // Checked after the version check. With no alertMessage key it goes straight
                    // to popups; a non-empty alert is shown instead of popups; an empty string
                    // also leads to popups.
                    if (!store.has("alertMessage")) {
                        getPopupData()
                        return
                    }

                    alertMessage = store.get("alertMessage").asString

                    if (alertMessage.length > 0) {
                        Alert.dialog(context, alertMessage)

                    } else {

                        getPopupData()
                    }
                }
            })
        }
    }

    /**
     * Fetches the current popup and, if there is one, opens PopupActivity for a result. It also
     * records the popup's redirect settings in the activity fields.
     */
    fun getPopupData() {
        val context = this

        val lastSyncPopup = Preferences(context).getLong("lastSyncPopup")

        // Popup data is fetched at most once a day
        if (lastSyncPopup != 0L) {
            // A stored time of 0 means none recorded, so the fetch goes ahead. Otherwise it waits
            // one calendar day: after a sync at 09:00 Monday, calls before 09:00 Tuesday return
            // without a request.
            val lastShowDate = Calendar.getInstance()
            lastShowDate.timeInMillis = lastSyncPopup
            lastShowDate.add(Calendar.DATE, 1)

            if (Date().compareTo(lastShowDate.time) < 0) {
                return
            }
        }

        val loading = LoadingDialog(context)
        loading.show()

        API.createGetRequest(context, "popups/index/", API.getJSONParams(context))!!.setCallback { _, response ->
            Utils.dismissDialog(loading)
            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    // A JSON null popup means nothing to show, and the redirect fields are left as
                    // they were.
                    if (!response.get("popup").isJsonNull) {
                        val popup = response.getAsJsonObject("popup")

                        val appImageURL = popup.get("appImageUrl").asString

                        if(!popup.get("appRedirect").isJsonNull)
                        {
                            redirect = popup.get("appRedirect").asInt
                        }

                        if(!popup.get("appRedirectValue").isJsonNull)
                        {
                            if (!popup.get("appRedirectValue").asString.isNullOrEmpty()) {
                                redirectValue = popup.get("appRedirectValue").asString
                            }
                        }

                        val intent = Intent(context, PopupActivity::class.java)
                        intent.putExtra("url", appImageURL)
                        // withRedirect is set only for a non-empty redirectValue, which may come
                        // from an earlier popup.
                        if(redirectValue.length != 0)
                        {
                            intent.putExtra("withRedirect", true)
                        }
                        // Started for a result so that onActivityResult can act on redirect when
                        // PopupActivity returns RESULT_OK.
                        startActivityForResult(intent, POPUP)
                    }
                }
            })
        }
    }

    /**
     * Tries the market link first. If no activity handles the market: scheme, it opens the same
     * package page in the browser. Dismiss just closes the dialog, so updating is optional.
     */
    fun openUpdateAppDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(getResourcesString(this, R.string.ok), DialogInterface.OnClickListener { dialog, which ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)))
            }
        })
        builder.setNegativeButton(getResourcesString(this, R.string.dismiss), null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Fetches the QR payment for the given id and stores it as the active payment in Session. It
     * then opens QrPaymentDisplayActivity with a promotion extra; a JSON null payment shows the
     * expired-QR toast instead.
     */
    fun openQRPromotion (orderId: Int) {
        val context = this
        val loading = LoadingDialog(context)
        loading.show()

        val params = API.getJSONParams(context)
        params.addProperty("id", orderId)

        API.createGetRequest(context, "promotions/promo-partner-get-qr/", params)!!
                .setCallback { e, response ->
                    Utils.dismissDialog(loading)
                    API.handleIonResponse(context, response, object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {

                            if(!response.get("payment").isJsonNull) {
                                Session.savePaymentActive(context,  response.get("payment").asJsonObject)

                                val intent = Intent(context, QrPaymentDisplayActivity::class.java)
                                intent.putExtra("promotion", orderId)

                                startActivity(intent)
                            } else {
                                Toast.makeText(context, getResourcesString(context, R.string.menu_staff_qr_expired_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }
    }

    /**
     * Same flow as openQRPromotion for adding balance, passing the customer id as the
     * balancePayment extra.
     */
    fun openQRBalancePayment (customerId: Int) {
        val context = this
        val loading = LoadingDialog(context)
        loading.show()

        val params = API.getJSONParams(context)
        params.addProperty("id", customerId)

        API.createGetRequest(context, "users/add-balance-get-qr/", params)!!
                .setCallback { e, response ->
                    Utils.dismissDialog(loading)
                    API.handleIonResponse(context, response, object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {

                            if(!response.get("payment").isJsonNull) {
                                Session.savePaymentActive(context,  response.get("payment").asJsonObject)

                                val intent = Intent(context, QrPaymentDisplayActivity::class.java)
                                intent.putExtra("balancePayment", customerId)

                                startActivity(intent)
                            } else {
                                Toast.makeText(context, getResourcesString(context, R.string.menu_staff_qr_expired_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }
    }


    /**
     * Requests a top-up QR for the employee's store and the package id chosen in
     * TopupSelectionActivity. Unlike the QR fetches above, it is a POST with store and
     * master_topup fields, and the display screen is opened with no extras.
     */
    private fun topup(master_id: Int) {
        val context = this
        val loading = LoadingDialog(context)
        loading.show()



        val params = API.getJSONParams(context)
        params.addProperty("store", Preferences(this).getInt("employeeStoreID"))
        params.addProperty("master_topup", master_id)



        API.createPostRequest(context, "stores/get-qr-v2/", params)!!
                .setCallback { e, response ->
                    Utils.dismissDialog(loading)
                    API.handleIonResponse(context, response, object : API.responseHandler {
                        override fun onSuccess(response: JsonObject) {
                            if(!response.get("payment").isJsonNull) {

                                Session.savePaymentActive(context,  response.get("payment").asJsonObject)
                                startActivity(Intent(context, QrPaymentDisplayActivity::class.java))
                            } else {
                                Toast.makeText(context, getResourcesString(context, R.string.menu_staff_try_again_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }
    }

    fun topupOnClick(v: View) {
        topup()
    }

    /**
     * Opens the package picker, whose choice returns through onActivityResult under TOPUP. Popup
     * redirect 1 also comes here, without a transaction check.
     */
    fun topup() {

        val intent = Intent(this, TopupSelectionActivity::class.java)
        startActivityForResult(intent, TOPUP)
    }

    /**
     * Gate used by most actions. When the last refresh disallowed transactions, it shows
     * alertMessage, which may be empty, and returns false.
     */
    fun storeCanTransaction(): Boolean {
        if (!canTransaction) {

            Alert.dialog(this, alertMessage)
            return false
        }

        return true
    }

    /**
     * Shows a code fetched from stores/generate-password in a dialog. Its Copy button puts the
     * code on the clipboard under the label CODE.
     */
    fun passwordButtonOnClick(v: View) {

        if (!storeCanTransaction()) return

        val context = this
        val loading = LoadingDialog(context)
        loading.show()

        API.createGetRequest(context, "stores/generate-password/", API.getJSONParams(context))!!.setCallback { e, response ->
            Utils.dismissDialog(loading)

            API.handleIonResponse(context, response, object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    val code = response.get("code").asString

                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(code)
                    builder.setPositiveButton(getResourcesString(context, R.string.copy), DialogInterface.OnClickListener { dialog, which ->
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("CODE", code)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(context, getResourcesString(context, R.string.menu_staff_code_copied_message), Toast.LENGTH_SHORT).show()
                    })

                    val dialog = builder.create()
                    dialog.show()

                }
            })
        }
    }

    fun addOrderOnClick(v: View) {
        if (!storeCanTransaction()) return
        startActivity(Intent(this, AddOrderActivity::class.java))
    }

    fun orderListOnClick(v: View) {
        orderList()

    }

    /**
     * Shared by the button and popup redirect 2, so the transaction gate applies to both.
     */
    fun orderList(){
        if (!storeCanTransaction()) return
        startActivity(Intent(this, StaffOrderActivity::class.java))

    }

    fun settingsOnClick(v: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * The subscription check comes first, then the transaction gate.
     */
    fun costOnClick(v: View) {

        if (!Utils.subscriptionTypeIsComplete(this)) return

        if (!storeCanTransaction()) return
        startActivity(Intent(this, ListCostActivity::class.java))
    }

    fun transferOnClick(v: View) {
        if (!storeCanTransaction()) return

        startActivity(Intent(this, WorkshopTransactionListActivity::class.java))
    }

    fun reportOnClick(v: View) {
        if (!storeCanTransaction()) return
        startActivity(Intent(this, ReportMenuActivity::class.java))
    }

    /**
     * Partner promos open without the transaction gate, like settings.
     */
    fun partnerPromoOnClick(v: View) {
        startActivity(Intent(this, PartnerPromoActivity::class.java))
    }

    fun depositOnClick(v: View) {
        if (!Utils.subscriptionTypeIsComplete(this)) return

        if (!storeCanTransaction()) return
        startActivity(Intent(this, SearchCustomerActivity::class.java))
    }

    /**
     * Cancelled or failed results are ignored. A TOPUP result must carry data, and a missing id
     * extra becomes package 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == TOPUP) {
            topup(data!!.getIntExtra("id", 0))
        } else if (requestCode == POPUP) {
            // Values of redirect other than 1, 2 or 3 do nothing.
            if(redirect == 1) {
                topup()
            }else if(redirect == 2) {
                orderList()
            }else if(redirect == 3)
            {
                // Opens redirectValue with whichever app handles its scheme.
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(redirectValue)
                startActivity(i)
            }
        }
    }
}
