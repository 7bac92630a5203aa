/*
 * Lets a customer pick laundry services and set a count and a pcs number for each, then passes the
 * choices on to the order preview screen. Services come from the local Realm store, sorted by
 * name, and are refreshed from the API only when the Sync check for the "services" key asks for
 * it. The list adapter and its click and text handlers write into the shared quantities and pcs
 * maps. validationData reads quantities to show or hide the next button, and nextButtonOnClick
 * turns both maps into JSON items.
 */
package mobile.saku.laundry.activities.customers.services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Response

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.customers.orders.OrderPreviewActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Preferences
import mobile.saku.laundry.core.Sync
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.Service

class ServiceSelectionActivityCust : AppCompatActivity() {
    lateinit var activity:Activity;
    lateinit var services:RealmResults<Service>;
    /**
     * Holds only services with a count above zero, because the minus handler removes a service
     * when its count drops to 0. Its size therefore decides whether the next button is visible.
     */
    private val quantities = HashMap<Service, Int>()
    /**
     * Holds the pcs number per service. It is set to 1 on the first plus tap and then follows the
     * pcs text field. Entries stay here after the count goes back to 0, but only services still in
     * quantities are sent.
     */
    private val pcs = HashMap<Service, Int>()
    /**
     * The same key is used for the sync check in onCreate and for the sync time saved after a
     * successful fetch, so the two stay paired.
     */
    var key = "services";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_selection_cust)
        activity = this;
        this.setupUI();
        // Loading Services
        this.services = Realm.getDefaultInstance().where(Service::class.java).sort("name", Sort.DESCENDING).findAll();
        // Only the cached results are shown unless Sync reports that a refresh is due for this
        // key.
        if(Sync.isNeeded(activity, key, 10)) {
            // Sync Services
            syncService();
        };
    }

    fun setupUI(){
        val recyclerView = this.findViewById<RecyclerView>(R.id.recyclerView);
        recyclerView.adapter = RecyclerViewAdapter();
        recyclerView.layoutManager = LinearLayoutManager(this.activity);
    }


    fun syncService(){
        // Loading Dialog
        val isVisible = this.services.size == 0
        val loadingDialog = LoadingDialog(this.activity);
        if(isVisible){
            loadingDialog.show();
        };
        val json = API.getJSONParams(this);
        val url = "services/index"
        val ion = API.createGetRequest(this, url, json)!!;
        ion.setCallback(object : FutureCallback<Response<JsonObject>> {
            override fun onCompleted(e: Exception?, result: Response<JsonObject>?) {
                // Hide Loading
                if(isVisible) Utils.dismissDialog(loadingDialog);

                API.handleIonResponse(this@ServiceSelectionActivityCust, result, object : API.responseHandler {
                    override fun onSuccess(response: JsonObject) {
                        val realm = Realm.getDefaultInstance();

                        // Loading Data
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(transactionRealm: Realm) {
                                Service.fromJSONArray(realm, response.getAsJsonArray("services"))
                            }
                        });
                        // Save sync preferences
                        Sync.setSyncTime(activity, key);
                        // Show data
                        setupUI()
                        validationData();
                    }

                })

            }

        })
    }

    fun validationData(){
        // Because quantities holds only counts above zero, one entry is enough to show the next
        // button and animate its icon in. An empty map hides the button and animates the icon out.
        if(this.quantities.size >= 1){
            this.findViewById<RelativeLayout>(R.id.layout_next_button).visibility = View.VISIBLE;
            this.findViewById<ImageView>(R.id.ic_next_button).animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(100);
        }else {
            this.findViewById<RelativeLayout>(R.id.layout_next_button).visibility = View.GONE;
            this.findViewById<ImageView>(R.id.ic_next_button).animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(100);
        }

    }

    fun nextButtonOnClick(view: View){
        // Converting Preferences Products
        val items = arrayListOf<JsonObject>();

        // Each selected service becomes one item. For example, tapping plus twice on service 5 and
        // typing 3 in pcs gives {"service":5,"quantity":2,"pcs":3}.
        for (service in quantities.keys){
            val item = JsonObject();
            item.addProperty("service", service.id);
            item.addProperty("quantity", this.quantities[service]);
            item.addProperty("pcs", this.pcs[service]);
            items.add(item);
        }

        // The items are saved through Preferences before the preview activity starts, so the
        // preview screen can read them from there.
        Preferences(this.activity).saveProducts(items);
        startActivity(Intent(this, OrderPreviewActivity::class.java));
    }


    inner class RecyclerViewAdapter: RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.service_customer_item, parent, false)
            return ViewHolder(itemView);
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The bound row is read directly from the Realm results by its position.
            val service = services[position]!!;
            // Each bind replaces the text watcher on a recycled pcs field, so only the watcher for
            // this service fires on it.
            holder.pcsWatcher?.let { holder.pcs.removeTextChangedListener(it) }
            holder.id = service.id;
            holder.serviceName.text = service.name;
            holder.price.text = "Rp. ${Utils.addThousandSeparator(service.price)}"
            // Runs while no text watcher is attached. The reset of the pcs field to "1" in
            // changeQuantity, and the restore on the next line, therefore never write into the pcs
            // map for this service.
            changeQuantity(quantities[service] ?: 0, holder)
            if(quantities[service] != null) holder.pcs.setText((pcs[service] ?: 1).toString())

            // Plus
            holder.plusArea.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    var quantity = quantities[service] ?: 0;
                    quantity += 1;
                    // Gives a new selection a pcs of 1 even if the user never edits the field, so
                    // the item sent later always carries a pcs value.
                    if(pcs[service] == null) pcs[service] = 1;
                    changeQuantity(quantity, holder);
                    quantities[service] = quantity;
                    // Validation data
                    validationData()
                }

            });

            // Minus
            holder.minusArea.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {

                    // The force unwrap relies on the minus area being visible only while the count
                    // is above 0, because changeQuantity hides it at 0.
                    var quantity = quantities[service]!! - 1;
                    // When the count reaches 0, changeQuantity sets the pcs field to "1". The
                    // watcher attached below is live at that point, so pcs for this service is set
                    // back to 1.
                    changeQuantity(quantity, holder);

                    if(quantity == 0){
                        quantities.remove(service)
                    }else {
                        quantities[service] = quantity
                    }
                    validationData()
                }

            })

            // PCS
            val pcsWatcher = object : TextWatcher{
                override fun afterTextChanged(text: Editable) {
                    val value = text.toString();
                    // An empty field is ignored, so clearing the text keeps the last stored pcs
                    // value.
                    if(value.isNotEmpty()){
                        pcs[service] = value.toInt();
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            }
            // The watcher is stored on the holder so that the next bind of this recycled row can
            // detach it.
            holder.pcsWatcher = pcsWatcher
            holder.pcs.addTextChangedListener(pcsWatcher)


        }

        /**
         * Shows the count, the minus button and the pcs row when the count is above 0. At 0 it
         * hides them and resets the pcs field to "1".
         */
        fun changeQuantity(quantity:Int, holder: ViewHolder){
            if(quantity > 0){
                holder.layoutQuantity.visibility = View.VISIBLE;
                holder.minusArea.visibility = View.VISIBLE;
                holder.pcsLayout.visibility = View.VISIBLE;
                holder.qty.text = quantity.toString();
                holder.icMinus.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(100);
            } else {
                holder.layoutQuantity.visibility = View.GONE;
                holder.minusArea.visibility = View.GONE;
                holder.pcsLayout.visibility = View.GONE;
                holder.icMinus.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(100);
                holder.pcs.setText("1");
            }
        }

        /**
         * The count is read from the live Realm results, so it follows any update made by
         * syncService.
         */
        override fun getItemCount() = services.size

        inner class ViewHolder(view: View):RecyclerView.ViewHolder(view), View.OnClickListener{
            var id = 0
            /**
             * Holds the one watcher currently attached to the pcs field, or null before the first
             * bind.
             */
            var pcsWatcher: TextWatcher? = null


            var serviceName: TextView = view.findViewById(R.id.service_name)
            var pcs: EditText = view.findViewById(R.id.pcs);
            var price: TextView = view.findViewById(R.id.price)
            var plusArea: RelativeLayout = view.findViewById(R.id.plus_area);
            var minusArea: RelativeLayout = view.findViewById(R.id.minus_area);
            var pcsLayout: LinearLayout = view.findViewById(R.id.pcsLayout);
            var layoutQuantity: RelativeLayout = view.findViewById(R.id.layout_quantity);
            var qty: TextView = view.findViewById(R.id.qty)
            var icMinus: ImageView = view.findViewById(R.id.ic_minus);

            override fun onClick(view: View?) {
                TODO("not implemented")
            }


        }
    }
}
