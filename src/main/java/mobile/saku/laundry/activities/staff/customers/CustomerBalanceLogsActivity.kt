/*
 * Shows a customer's current deposit balance and the list of balance log entries for the staff
 * member's store, and lets staff add, refund or cancel deposits. getLogs fetches the balance and
 * logs, replaces the shared balances list and tells the adapter to redraw, and the adapter reads
 * that list by position. onResume calls getLogs, so the data reloads every time the screen returns
 * to the foreground. refundBalance and cancelBalance post to the server and call getLogs again on
 * success, while adding a deposit only hands the amount to BalancePaymentSelectionActivity.
 */
package mobile.saku.laundry.activities.staff.customers

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import java.util.Date

import kotlinx.android.synthetic.main.activity_customer_balance_logs.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.NumberTextWatcherForThousand
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.core.getResourcesString
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.User

class CustomerBalanceLogsActivity: BaseActivity() {

    /**
     * Loaded in onCreate from the "id" extra, which defaults to 0 if missing; if User.get returns
     * null, the !! throws and the activity cannot open.
     */
    lateinit var user: User
    /**
     * Replaced with a new list on each successful getLogs and read directly by the adapter; it
     * starts empty, so no rows show until the first response arrives.
     */
    var balances: MutableList<Balance> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_customer_balance_logs)

        user = User.get(intent.getIntExtra("id", 0))!!

        // The adapter keeps no copy of the data and reads balances on every bind, so it can be
        // attached before any data exists.
        recyclerView.adapter = RecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)


    }

    override fun onResume() {
        super.onResume()

        // Reloading here rather than in onCreate means that returning from the payment selection
        // screen shows the newly added deposit.
        getLogs()
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    // region Store Deposit

    fun addDepositOnClick(view: View) {
        val alertDialog = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.input_dialog, null)
        alertDialog.setView(dialogView)

        val input = dialogView.findViewById<EditText>(R.id.input)!!

        input.inputType = InputType.TYPE_CLASS_NUMBER
        // The watcher inserts dots as thousands separators, which is why the submit handler strips
        // them before parsing.
        input.addTextChangedListener(NumberTextWatcherForThousand(input))

        alertDialog.setTitle(getResourcesString(this, R.string.customer_detail_add_amount_text))

        alertDialog.setPositiveButton(getResourcesString(this, R.string.submit)) { dialog, which ->
            val price = input.text.toString().replace(".", "")
            // After the dots are removed, "150.000" becomes "150000" and is passed on as 150000.0;
            // empty input shows a toast and starts nothing.
            if (price.isNotEmpty()) {
                // No request is made here; the amount, user id and mobile number are passed to the
                // payment selection screen.
                val intent = Intent(this, BalancePaymentSelectionActivity::class.java)
                intent.putExtra("price", price.toDouble())
                intent.putExtra("userId", user.id)
                intent.putExtra("userMobileNumber", user.mobileNumber)
                startActivity(intent)
            } else {
                Toast.makeText(this, getResourcesString(this, R.string.customer_detail_amount_required_message), Toast.LENGTH_SHORT).show()
            }
        }

        val dialog = alertDialog.create()
        dialog.show()
    }

    fun refundDepositOnClick(view: View) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(getResourcesString(this, R.string.customer_detail_refund_deposit_confirmation))
        // The refund runs only after the user confirms; dismissing the dialog does nothing.
        alertDialog.setPositiveButton(getResourcesString(this, R.string.yes)) { dialog, which ->
            refundBalance()
        }
        alertDialog.setNegativeButton(getResourcesString(this, R.string.dismiss), null)
        alertDialog.show()
    }

    /**
     * Posts the store id from preferences and the user id, then shows a toast and reloads the logs
     * if handleIonResponse reports success.
     */
    fun refundBalance() {
        val context = this

        val dialog = LoadingDialog(context)
        dialog.show()

        val params = API.getJSONParams(context)
        params.addProperty("store", Preferences(context).getInt("employeeStoreID"))
        params.addProperty("user", user.id)

        // The !! throws if createPostRequest returns null. The exception argument e is not checked
        // here; success is left to handleIonResponse.
        API.createPostRequest(context, "users/refund-balance/", params)!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // The loading dialog is dismissed before the response is handled, so it closes
                // whether the call succeeds or fails.
                Utils.dismissDialog(dialog)

                API.handleIonResponse(context, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        Toast.makeText(context, getResourcesString(context, R.string.customer_detail_success_cancel_deposit_message), Toast.LENGTH_SHORT).show()
                        getLogs()
                    }
                })
            }
        })
    }

    /**
     * Cancels a single log entry by its server id; it is reached only from a row's cancel button
     * after confirmation.
     */
    fun cancelBalance(id: Int) {
        val context = this

        val dialog = LoadingDialog(context)
        dialog.show()

        val params = API.getJSONParams(context)
        params.addProperty("id", id)

        API.createPostRequest(context, "users/cancel-balance/", params)!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(dialog)

                API.handleIonResponse(context, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        // This reuses the same success message as refundBalance.
                        Toast.makeText(context, getResourcesString(context, R.string.customer_detail_success_cancel_deposit_message), Toast.LENGTH_SHORT).show()
                        getLogs()
                    }
                })
            }
        })
    }

    // endregion

    fun getLogs() {
        val context = this

        val dialog = LoadingDialog(context)
        dialog.show()

        val params = API.getJSONParams(context)
        // The logs are requested for this user and filtered by the store saved in preferences.
        params.addProperty("id", user.id)
        params.addProperty("store_id", Preferences(context).getInt("employeeStoreID"))

        API.createGetRequest(context, "users/balance-logs/", params)!!.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                Utils.dismissDialog(dialog)

                API.handleIonResponse(context, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val deposit = response.get("balance").asDouble
                        // The balance is read as a double and shown with thousands separators.
                        depositTextView.text = Utils.addThousandSeparator(deposit).toString()

                        // A new list is built on each load, so reloading after a refund or cancel
                        // does not duplicate entries.
                        balances = mutableListOf()
                        for (itemJsonElement in response.getAsJsonArray("logs")) {
                            val itemJsonObject = itemJsonElement.asJsonObject

                            // A null code becomes an empty string, so the title then starts with "
                            // - ". A null order_code stays null, so the invoice suffix is left
                            // out.
                            val code: String = if (itemJsonObject.get("code").isJsonNull) "" else itemJsonObject.get("code").asString
                            val orderCode: String? = if (itemJsonObject.get("order_code").isJsonNull) null else itemJsonObject.get("order_code").asString

                            balances.add(Balance(
                                    itemJsonObject.get("id").asInt,
                                    code,
                                    itemJsonObject.get("amount").asDouble,
                                    itemJsonObject.get("type").asInt,
                                    itemJsonObject.get("notes").asString,
                                    itemJsonObject.get("has_canceled").asBoolean,
                                    itemJsonObject.get("is_bonus").asBoolean,
                                    DateUtils.fromUnixTime(itemJsonObject.get("created").asLong),
                                    orderCode
                            ))
                        }

                        // The whole list was replaced, so the adapter is told to redraw every row
                        // instead of single items.
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                })
            }
        })
    }


    /**
     * One log entry. The adapter treats type 1 as a credit shown with "+", and any other type as a
     * debit shown with "-".
     */
    inner class Balance(
            val id: Int,
            val code: String,
            val amount: Double,
            val type: Int,
            val notes: String,
            val hasCanceled: Boolean,
            val isBonus: Boolean,
            val created: Date,
            val orderCode: String? = null
    ) {

    }

    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

            val titleTextView: TextView = view.findViewById(R.id.title)
            val descriptionTextView: TextView = view.findViewById(R.id.description)
            /**
             * This is a per-row cancel button, shown only for entries that can still be cancelled.
             */
            val cancelTextView: Button = view.findViewById(R.id.cancel)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.balance_item, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val balance = balances[position]
            holder.titleTextView.text = balance.code + " - " + DateUtils.toDisplayString(balance.created)

            // For example, a type 1 entry of 50000 begins "+ Rp. " and a type 2 entry begins "-
            // Rp. ", each followed by the amount with thousands separators.
            var description = (if (balance.type == 1) "+ " else "- ") + "Rp. " + Utils.addThousandSeparator(balance.amount)
            if (balance.orderCode != null) {
                description += " (Inv : ${balance.orderCode})"
            }

            // Cancelled entries keep their amount but get the upper-cased cancel label appended in
            // brackets.
            if (balance.hasCanceled) {
                description += " (${getResourcesString(this@CustomerBalanceLogsActivity, R.string.customer_detail_cancel_deposit_text).toUpperCase()})"
            }

            holder.descriptionTextView.text = description

            // Only active, non-bonus credits can be cancelled, so a bonus credit or an already
            // cancelled entry gets no button.
            if (!balance.hasCanceled && balance.type == 1 && !balance.isBonus) {
                holder.cancelTextView.visibility = View.VISIBLE
                // Holders are recycled, so both branches set visibility and the listener is
                // replaced on every bind. This keeps a row from showing the previous entry's
                // button or cancelling the wrong id.
                holder.cancelTextView.setOnClickListener {
                    val alertDialog = AlertDialog.Builder(this@CustomerBalanceLogsActivity)
                    alertDialog.setMessage(getResourcesString(this@CustomerBalanceLogsActivity, R.string.customer_detail_cancel_deposit_confirmation))
                    alertDialog.setPositiveButton(getResourcesString(this@CustomerBalanceLogsActivity, R.string.yes)) { dialog, which ->
                        cancelBalance(balance.id)
                    }
                    alertDialog.setNegativeButton(getResourcesString(this@CustomerBalanceLogsActivity, R.string.dismiss), null)
                    alertDialog.show()
                }
            } else {
                holder.cancelTextView.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            // The count follows the current balances list, which stays empty until getLogs
            // succeeds.
            return balances.size
        }

    }

}
