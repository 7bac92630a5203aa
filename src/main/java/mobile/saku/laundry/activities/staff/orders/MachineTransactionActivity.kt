/*
 * Lists machine transaction logs fetched from the server and lets staff act on each one. Each
 * onResume calls getData, which shows a loading dialog, sends a GET to
 * "machines/transaction-logs/", and on success rebuilds the activity's transactions list from the
 * JSON before asking the adapter to redraw. The inner adapter reads that list directly, so the
 * list must be replaced before notifyDataSetChanged runs. Depending on its status, a row's button
 * either hands the transaction id back to the calling activity or opens StartMachineV2Activity
 * with the machine's details.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import java.util.Date

import kotlinx.android.synthetic.main.activity_machine_transaction.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils

class MachineTransactionActivity : BaseActivity() {

  /**
   * Written only by getData and read by the adapter. Each successful load replaces it with a new
   * list.
   */
  var transactions: MutableList<Transaction> = mutableListOf()

  /**
   * Flattened record of one log entry: the transaction's own id, code, status and creation time,
   * plus the id, name, price and type of its nested machine object.
   */
  class Transaction (
    val id: Int,
    val code: String,
    val machineId: Int,
    val machineName: String,
    val machinePrice: Double,
    val machineType: Int,
    val status: Int,
    val created: Date
  ) {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_machine_transaction)

    recyclerView.adapter = RecyclerViewAdapter(this)
    recyclerView.layoutManager = LinearLayoutManager(this)
  }

  override fun onResume() {
    super.onResume()

    // Loading here rather than in onCreate refreshes the list whenever the screen comes back to
    // the foreground, for example after StartMachineV2Activity closes.
    getData()
  }


  fun backIconOnClick(view: View) {
    finish()
  }

  fun getData(): Unit {
    val dialog = LoadingDialog(this)
    dialog.show()
    val future = API.createGetRequest(this, "machines/transaction-logs/", API.getJSONParams(this))
    future!!.setCallback(object : FutureCallback<Response<JsonObject>> {
      override fun onCompleted(e: Exception?, response: Response<JsonObject>?) {
        // The dialog is dismissed before the response is handled, so it closes whether the request
        // succeeded or failed.
        Utils.dismissDialog(dialog)
        API.handleIonResponse(this@MachineTransactionActivity, response, object : API.responseHandler {
          override fun onSuccess(response: JsonObject) {
            // A fresh list is assigned so that repeated loads do not duplicate rows.
            transactions = mutableListOf()
            for (dataJson in response.getAsJsonArray("transactions").map({ it.asJsonObject })) {
              val machineJson = dataJson.getAsJsonObject("machine")
              transactions.add(Transaction(
                dataJson.get("id").asInt,
                dataJson.get("code").asString,
                machineJson.get("id").asInt,
                machineJson.get("name").asString,
                machineJson.get("price").asDouble,
                machineJson.get("type").asInt,
                dataJson.get("status").asInt,
                DateUtils.fromUnixTime(dataJson.get("created").asLong)
              ))
            }

            // The whole list was replaced, so every row is redrawn.
            recyclerView.adapter!!.notifyDataSetChanged()
          }
        })
      }
    })
  }

  inner class RecyclerViewAdapter(val context: Context) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

    /**
     * Indexed by status - 1, and only for statuses other than 1 and 2. Status 3 reads index 2 and
     * status 4 reads index 3.
     */
    val listStatus = arrayOf("Belum Dibayar", "Nyalakan Mesin", "Selesai", "Dibatalkan")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.iot_transaction_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val transaction = transactions[position]
      holder.transaction = transaction
      holder.createdTextView.text = DateUtils.toFullString(holder.transaction.created)
      holder.priceTextView.text = "Harga : Rp. ${Utils.addThousandSeparator(holder.transaction.machinePrice)}"
      holder.machineTextView.text = transaction.machineName
      // Both views are hidden first because a recycled holder may still show the previous row's
      // button or label. Exactly one of them is then made visible.
      holder.statusTextView.visibility = View.GONE
      holder.actionButton.visibility = View.GONE
      if (transaction.status == 1) {
        holder.actionButton.visibility = View.VISIBLE
        holder.actionButton.text = "Bayar"
      } else if (transaction.status == 2) {
        holder.actionButton.visibility = View.VISIBLE
        holder.actionButton.text = "Nyalakan Mesin"
      } else {
        holder.statusTextView.visibility = View.VISIBLE
        holder.statusTextView.text = listStatus[transaction.status - 1]
      }
      // The listener captures this row's transaction and checks its status when clicked. That
      // value is the same one used for binding above.
      holder.actionButton.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
          // For status 1, RESULT_OK is returned to the caller with the id and the type "qrcode",
          // and this screen closes.
          if (transaction.status == 1) {
            val intent = Intent()
            intent.putExtra("id", transaction.id)
            intent.putExtra("type", "qrcode")
            setResult(RESULT_OK, intent)
            finish()
          } else if (transaction.status == 2) {
            val intent = Intent(this@MachineTransactionActivity, StartMachineV2Activity::class.java)
            intent.putExtra("type", transaction.machineType)
            intent.putExtra("iot_qr", true)
            intent.putExtra("machineId", transaction.machineId)
            intent.putExtra("machineName", transaction.machineName)
            intent.putExtra("transactionId", transaction.id)
            startActivity(intent)
          }
        }
      })
    }

    override fun getItemCount(): Int = transactions.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

      /**
       * Set in onBindViewHolder before any field is read.
       */
      lateinit var transaction: Transaction
      var machineTextView: TextView = view.findViewById(R.id.machine)
      var createdTextView: TextView = view.findViewById(R.id.created)
      var priceTextView: TextView = view.findViewById(R.id.price)
      var statusTextView: TextView = view.findViewById(R.id.status)
      var actionButton: Button = view.findViewById(R.id.actionButton)
    }
  }
}
