/*
 * Serves as the staff home screen for an IoT store. It reads the store from local Realm storage,
 * refreshes store, staff, machine and payment-method data from the server on every resume, and
 * sends the wash, dry, report, settings and transaction buttons to other screens. Wash and dry
 * either start a machine directly or, when withPayment is set, run a chain of activities for
 * results: machine selection, then payment method selection, then a server transaction, then the
 * QR payment screen when the server returns a payment. The fields withPayment, isHybridStore,
 * transactionType, machineID and typeTransaction carry state between these steps, so each callback
 * reads what an earlier step stored. Hybrid stores first ask for a transaction type, which is then
 * sent with the machine start or transaction request.
 */
package mobile.saku.laundry.activities.menu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseValidationMobileNumberActivity
import mobile.saku.laundry.activities.customers.QrPaymentDisplayActivity
import mobile.saku.laundry.activities.staff.MachineSelectionActivity
import mobile.saku.laundry.activities.staff.SettingsActivity
import mobile.saku.laundry.activities.staff.orders.MachineTransactionActivity
import mobile.saku.laundry.activities.staff.orders.PaymentMethodSelectionActivity
import mobile.saku.laundry.activities.staff.orders.StartMachineV2Activity
import mobile.saku.laundry.activities.staff.reports.ReportMachineActivity
import mobile.saku.laundry.activities.staff.reports.ReportMachineTransactionActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Session
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.Employee
import mobile.saku.laundry.models.Machine
import mobile.saku.laundry.models.PaymentMethod
import mobile.saku.laundry.models.Store

/**
 * The OnClick methods are public and take a View they never use, which is the form Android needs
 * for handlers set through a layout's android:onClick attribute; none of them is attached to a
 * view in this class.
 */
class MainStaffIotMerchantActivity : BaseValidationMobileNumberActivity() {

    /**
     * These request codes are passed to startActivityForResult, and onActivityResult tells the
     * returning screen apart only by them, so they must stay distinct.
     */
    companion object {
        val MACHINE = 12333
        val CHOOSE_PAYMENT = 12355
        val PAYMENT = 12367
        val TRANSACTION = 18988
    }

    /**
     * Set once in onCreate from the cached store. When true, wash and dry go through machine
     * selection and payment instead of starting a machine directly.
     */
    var withPayment = false
    /**
     * Set in onCreate. When true, wash and dry first show the transaction type dialog.
     */
    var isHybridStore = false
    /**
     * Holds 1 for wash or 2 for dry and is set only on the payment path of startWash and startDry.
     * submitTransaction picks its endpoint from it, treating any value other than 1 as dry.
     */
    var transactionType = 0
    /**
     * Holds the machine picked in MachineSelectionActivity across the payment method screen until
     * submitTransaction uses it.
     */
    var machineID = 0
    /**
     * A value of 0 means no type was chosen, and then no transaction type is sent; the dialog sets
     * 2 or 3. It is never reset in this class, so later wash or dry starts in this activity reuse
     * the last choice.
     */
    var typeTransaction = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_staff_iot_merchant)

        val preferences = Preferences(this)
        // Reads the store saved in Realm under the id kept in preferences. The !! requires that
        // store to be stored locally already; if it is not, onCreate throws.
        val store = Store.get(preferences.getInt("employeeStoreID"))!!
        // withPayment holds only for subscription type 5, and the transaction button is made
        // visible only in that case.
        withPayment = store.subscriptionType == 5
        isHybridStore = store.hybridIotIsActive
        store.icon?.let {
            findViewById<SimpleDraweeView>(R.id.icon).setImageURI(it)
        }
        if (withPayment) {
            val button = findViewById<Button>(R.id.transactionButton)
            button.visibility = View.VISIBLE
        }

        // Runs only on API 23 or later, and only while the connectToWifi preference is false.
        if (!preferences.getBoolean("connectToWifi") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Hacks to forcefully connect wifi for activity
            forceConnectionToWifi(this@MainStaffIotMerchantActivity)
        }
    }

    /**
     * Runs on every resume, including each return from a screen started here, so store and machine
     * data are reloaded after every flow.
     */
    override fun onResume() {
        super.onResume()
        getStoreDetails()
    }

    fun getStoreDetails() {
        // The loading dialog is dismissed before the response is handled, so it closes on failed
        // requests too.
        val dialog = LoadingDialog(this)
        dialog.show()

        val json = API.getJSONParams(this)
        json.addProperty("id", Preferences(this).getInt("employeeStoreID"))
        API.createGetRequest(this, "stores/details", json)!!
            .setCallback { _, response ->
                Utils.dismissDialog(dialog)

                API.handleIonResponse(this, response, object : API.responseHandler {
                    public override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance()
                        // All Realm writes happen in one transaction, so if a missing or malformed
                        // key throws inside the block, none of the four updates is applied.
                        realm.executeTransaction {
                            val jsonArray = response.get("employees").asJsonArray
                            Employee.fromJSONArray(realm, jsonArray)

                            val machineArray = response.get("machines").asJsonArray
                            Machine.fromJSONArray(realm, machineArray)

                            val storeJsonObject = response.get("store").asJsonObject
                            Store.fromJSON(realm, storeJsonObject)

                            // Payment methods are replaced as a whole only when the store object
                            // includes payment_method_setting; otherwise the existing rows stay.
                            if (response.get("store").asJsonObject.has("payment_method_setting")) {
                                realm.where(PaymentMethod::class.java).findAll().deleteAllFromRealm()

                                PaymentMethod.fromJSONArray(
                                        realm,
                                        response.get("store").asJsonObject.get("payment_method_setting").asJsonArray
                                )
                            }
                        }

                        val store = response.getAsJsonObject("store")

                        val preferences = Preferences(this@MainStaffIotMerchantActivity)
                        // The store object must contain csPassword: get returns null for a missing
                        // key, and asString then throws.
                        preferences.set("csPassword", store.get("csPassword").asString)

                        // Uses the server's force_update_message when present, otherwise the
                        // bundled string.
                        var forceUpdateMessage = getResourcesString(this@MainStaffIotMerchantActivity, R.string.menu_staff_force_update_message)
                        if (response.has("force_update_message")) {
                            forceUpdateMessage = response.get("force_update_message").asString
                        }

                        val pInfo = packageManager.getPackageInfo(packageName, 0)
                        // The dialog opens only when the server's version_code is strictly greater
                        // than the installed versionCode; equal versions show nothing. Because
                        // this check runs on each resume, the dialog can appear again every time
                        // the screen returns.
                        if (response.get("version_code").asInt > pInfo.versionCode) {
                            openUpdateAppDialog(forceUpdateMessage)
                        }

                    }
                })
            }
    }

    /**
     * OK opens the app's store listing through the market scheme. If no app handles that scheme,
     * ActivityNotFoundException falls back to the web listing. Dismiss only closes the dialog, and
     * nothing here blocks further use of the screen.
     */
    fun openUpdateAppDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(getResourcesString(this,R.string.ok),  object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mobile.saku.laundry")));
                } catch (activityNotFound: ActivityNotFoundException) {
                    startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=mobile.saku.laundry"))
                    )
                }
            }
        })
        builder.setNegativeButton(getResourcesString(this, R.string.dismiss),null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Opens the transaction list for a result. onActivityResult acts on it only when it comes back
     * with type qrcode and an id.
     */
    fun transactionOnClick(view: View) {
        startActivityForResult(
            Intent(this, MachineTransactionActivity::class.java),
            TRANSACTION
        )
    }

    fun washOnClick(view: View) {
        // Hybrid stores choose a transaction type first, and the dialog's submit button then calls
        // startWash itself.
        if (isHybridStore) {
            openDialogTypeTransaction(true)
        } else {
            startWash()
        }
    }

    fun dryOnClick(view: View) {
        if (isHybridStore) {
            openDialogTypeTransaction(false)
        } else {
            startDry()
        }
    }

    /**
     * The submit handler shifts the selected spinner position by 2, so Drop Off at position 0
     * gives typeTransaction 2 and Self Service at position 1 gives 3. There is no negative button;
     * closing the dialog any other way starts nothing and leaves typeTransaction unchanged.
     */
    fun openDialogTypeTransaction(isWash: Boolean) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.choice_dialog, null)
        builder.setView(dialogView)
        val spinnerInput = dialogView.findViewById<Spinner>(R.id.spinner)
        // The order of these labels fixes the numbers sent, so reordering them changes which
        // transaction type value each choice produces.
        val transactionTypeLabels = arrayOf("Drop Off", "Self Service")
        val dataAdapter = ArrayAdapter(
            this@MainStaffIotMerchantActivity,
            R.layout.simple_spinner,
            transactionTypeLabels
        )
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerInput.adapter = dataAdapter
        builder.setTitle(getResourcesString(this, R.string.iot_transaction_type_title))
        builder.setPositiveButton(
            getResourcesString(this, R.string.submit), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    typeTransaction = spinnerInput.selectedItemPosition + 2

                    if (isWash) {
                        startWash()
                    } else {
                        startDry()
                    }
                }
            })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * On the payment path, it records transactionType 1 and asks MachineSelectionActivity for a
     * priced machine; the result arrives in onActivityResult as MACHINE. Otherwise it starts
     * StartMachineV2Activity with type 1, and no result is handled here.
     */
    fun startWash() {
        if (withPayment) {
            transactionType = 1

            val intent = Intent(this, MachineSelectionActivity::class.java)
            intent.putExtra("type", 1)
            intent.putExtra("withPrice", true)
            startActivityForResult(intent, MACHINE)
        } else {
            val intent = Intent(this, StartMachineV2Activity::class.java)
            intent.putExtra("type", 1)
            intent.putExtra("fromIot", true)
            if (typeTransaction != 0) {
                intent.putExtra("iotTransactionType",typeTransaction)
            }
            startActivity(intent)
        }
    }

    /**
     * Mirrors startWash with type 2 for both transactionType and the type extra. Both must stay in
     * step with submitTransaction, which maps 1 to the wash endpoint and any other value to dry.
     */
    fun startDry() {
        if (withPayment) {
            transactionType = 2

            val intent = Intent(this, MachineSelectionActivity::class.java)
            intent.putExtra("type", 2)
            intent.putExtra("withPrice", true)
            startActivityForResult(intent, MACHINE)
        } else {
            val intent = Intent(this, StartMachineV2Activity::class.java)
            intent.putExtra("type", 2)
            intent.putExtra("fromIot", true)
            if (typeTransaction != 0) {
                intent.putExtra("iotTransactionType",typeTransaction)
            }
            startActivity(intent)
        }
    }

    fun settingsOnClick(view: View) {
        startActivity(
            Intent(this, SettingsActivity::class.java)
        )
    }

    fun machineReportOnClick(view: View) {
        val intent = Intent(this, ReportMachineActivity::class.java)
        intent.putExtra("isIot", true)
        startActivity(intent)
    }

    fun revenueReportOnClick(view: View) {
        startActivity(
            Intent(this, ReportMachineTransactionActivity::class.java)
        )
    }

    /**
     * Posts a wash or dry transaction for the machine picked earlier. If paymentMethod is null,
     * Gson's addProperty writes a JSON null for payment_method. The only caller passes the value
     * from PaymentMethodSelectionActivity, which is 0 when that extra is missing.
     */
    private fun submitTransaction(machineId: Int, paymentMethod: Int? = null) {
        val dialog = LoadingDialog(this)
        dialog.show()

        val json = API.getJSONParams(this)

        val api: String
        if (transactionType == 1) {
            api = "machines/add-wash-transaction/"
            json.addProperty("wash_machine", machineId)
        } else {
            api = "machines/add-dry-transaction/"
            json.addProperty("dry_machine", machineId)
        }

        json.addProperty("payment_method", paymentMethod)

        // The transaction type is sent only after the hybrid dialog has set it; a value of 0
        // leaves the key out entirely.
        if (typeTransaction != 0) {
            json.addProperty("transaction_type", typeTransaction)
        }

        API.createPostRequest(this, api, json)!!
            .setCallback { _, response ->
                Utils.dismissDialog(dialog)
                API.handleIonResponse(this@MainStaffIotMerchantActivity, response,
                    object : API.responseHandler {
                        public override fun onSuccess(response: JsonObject) {
                            // Any non-null method other than 2 ends the flow here with a success
                            // toast and the transaction list, and no QR step. Method 2, or null,
                            // goes on to the payment checks below. For example, method 1 returns
                            // here, while method 2 reaches the payment key check.
                            if (paymentMethod != null && paymentMethod != 2) {
                                Toast.makeText(
                                    this@MainStaffIotMerchantActivity,
                                    getResourcesString(this@MainStaffIotMerchantActivity, R.string.iot_transaction_success_message),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                startActivity(
                                    Intent(
                                        this@MainStaffIotMerchantActivity,
                                        MachineTransactionActivity::class.java
                                    )
                                )
                                return
                            }

                            // A response without a payment key, or with a JSON null there, shows
                            // the try-again toast and starts no further screen.
                            if (!response.has("payment")) {
                                Toast.makeText(
                                    this@MainStaffIotMerchantActivity,
                                    getResourcesString(this@MainStaffIotMerchantActivity, R.string.menu_staff_try_again_message),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                return
                            }

                            // The payment is saved to Session before QrPaymentDisplayActivity
                            // starts, and the intent carries no extras, so Session is the only
                            // thing passed along. An OK result from that screen comes back as
                            // PAYMENT.
                            if (!response.get("payment").isJsonNull) {
                                Session.savePaymentActive(
                                    this@MainStaffIotMerchantActivity,
                                    response.get("payment").asJsonObject
                                )

                                startActivityForResult(
                                    Intent(
                                        this@MainStaffIotMerchantActivity,
                                        QrPaymentDisplayActivity::class.java
                                    ), PAYMENT
                                )
                            } else {
                                Toast.makeText(
                                    this@MainStaffIotMerchantActivity,
                                    getResourcesString(this@MainStaffIotMerchantActivity, R.string.menu_staff_try_again_message),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    })
            }
    }

    /**
     * Fetches the payment of an existing transaction by id and hands it to the same QR screen that
     * submitTransaction uses. The caller sends id 0 when the returning intent had no id.
     */
    private fun getQRTransaction(id: Int) {
        val dialog = LoadingDialog(this)
        dialog.show()

        val json = API.getJSONParams(this)
        json.addProperty("id", id)
        API.createPostRequest(this, "machines/get-qr-transaction/", json)!!
            .setCallback { _, response ->
                Utils.dismissDialog(dialog)
                API.handleIonResponse(this@MainStaffIotMerchantActivity, response,
                    object : API.responseHandler {
                        public override fun onSuccess(response: JsonObject) {
                            if (!response.get("payment").isJsonNull) {
                                Session.savePaymentActive(
                                    this@MainStaffIotMerchantActivity,
                                    response.get("payment").asJsonObject
                                )

                                startActivityForResult(
                                    Intent(
                                        this@MainStaffIotMerchantActivity,
                                        QrPaymentDisplayActivity::class.java
                                    ), PAYMENT
                                )
                            } else {
                                Toast.makeText(
                                    this@MainStaffIotMerchantActivity,
                                    getResourcesString(this@MainStaffIotMerchantActivity, R.string.menu_staff_try_again_message),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    })
            }
    }

    /**
     * Moves the payment chain forward: MACHINE leads to payment selection, CHOOSE_PAYMENT to
     * submitTransaction, PAYMENT to the transaction list, and TRANSACTION to getQRTransaction. Any
     * result other than RESULT_OK, such as a back press, which returns RESULT_CANCELED, ends the
     * chain with no further step.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == MACHINE) {
            // machineID goes into a field because the next result, from the payment screen, no
            // longer carries it; a missing id gives 0, and a missing price gives 0.0.
            machineID = data!!.getIntExtra("id", 0)

            val intent = Intent(this, PaymentMethodSelectionActivity::class.java)
            intent.putExtra("price", data.getDoubleExtra("price", 0.0))
            startActivityForResult(intent, CHOOSE_PAYMENT)
        } else if (requestCode == CHOOSE_PAYMENT) {
            val paymentMethod = data!!.getIntExtra("paymentMethod", 0)
            submitTransaction(machineID, paymentMethod)
        } else if (requestCode == PAYMENT) {
            startActivity(
                Intent(this, MachineTransactionActivity::class.java)
            )
        } else if (requestCode == TRANSACTION) {
            // Only results of type qrcode act; any other type string, or none, is ignored.
            if (data!!.getStringExtra("type") == "qrcode") {
                getQRTransaction(data.getIntExtra("id", 0))
            }
        }
    }
}
