/*
 * Shows one laundry order: the screen loads the stored Order named by the intent's "id" and
 * refreshes it from the server on create and on swipe. Each server response is written into Realm,
 * and then setupUI decides what happens. NEW and DELIVERY_SUCCESS orders open popups for a result.
 * An order with an assigned courier on pickup or delivery hands off to the tracker and closes. Any
 * other order fills the labels, the item list and the status step circles. onActivityResult closes
 * the screen on cancel and runs setupUI again on OK.
 */
package mobile.saku.laundry.activities.customers.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmList

import kotlinx.android.synthetic.main.activity_order_details.*

import mobile.saku.laundry.R
import mobile.saku.laundry.activities.SakuSwipeRefreshLayout
import mobile.saku.laundry.activities.customers.BaseActivity
import mobile.saku.laundry.core.API
import mobile.saku.laundry.core.LoadingDialog
import mobile.saku.laundry.core.Utils
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.Item
import mobile.saku.laundry.models.Order

class OrderDetailsActivity : BaseActivity() {
    /**
     * Assigned only in setupUI's rendering branch, just before the adapter that reads it is
     * attached.
     */
    lateinit var items: RealmList<Item>
    lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_details)

        // A missing extra gives 0, and the !! below throws if Order.get returns null for that id.
        var id = intent.getIntExtra("id",0)

        // The caller stores the order first; Utils.startOrderActivity loads one that a push names.
        order = Order.get(id)!!

        // Each refresh calls syncOrder, which shows its own LoadingDialog in addition to the swipe
        // spinner.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.setRefreshing(true);
            syncOrder()
        }

        // onCreate never draws the details itself; they appear only after the server answers and
        // onSuccess calls setupUI.
        syncOrder()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // Only the result code matters here; the request codes 1 and 0 from setupUI are not
        // checked, and any other result code does nothing.
        super.onActivityResult(requestCode, resultCode, data)

        // Backing out of the pending or completed popup closes this screen too.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            finish()
        }
        else if(resultCode == Activity.RESULT_OK)
        {
            // setupUI routes by status again, so an order still NEW or DELIVERY_SUCCESS opens its
            // popup again.
            setupUI()
        }
    }

    /**
     * Sends the order id with the common API params as a GET to "orders/details/" and stores the
     * returned "order" object.
     */
    fun syncOrder() {
        var dlg = LoadingDialog(this)
        dlg.show()

        var json : JsonObject = API.getJSONParams(this)

        json.addProperty("id", this.order.id)

        val request = API.createGetRequest(this,"orders/details/", json);

        // The !! throws if createGetRequest returned null; the dialog and spinner are cleared
        // before the response is handled, whatever its outcome.
        request!!.setCallback{ e, result ->
            Utils.dismissDialog(dlg)
            swipeRefreshLayout.setRefreshing(false);
            API.handleIonResponse(this,result,object : API.responseHandler {
                override fun onSuccess(response: JsonObject) {

                    val realm = Realm.getDefaultInstance()
                    // Realm allows writes only inside a transaction, so fromJSON runs here and
                    // setupUI runs after the commit.
                    realm.executeTransaction {

                        var order = response.getAsJsonObject("order")
                        Order.fromJSON(realm,order)

                    }

                    setupUI()

                }
            })
        }
    }

    //region Logs

    fun logsOnClick(view: View)
    {
        // The log screen reads the id under "id", while the popups in setupUI take it as
        // "orderID".
        var intent = Intent(this,OrderLogActivity::class.java)

        intent.putExtra("id",order.id)

        startActivity(intent)
    }

    //endregion

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>()
    {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // position indexes the items list that setupUI assigned before attaching this adapter.
            var item = items!![position]!!
            var service = item!!.service!!

            holder.id = item.id
            holder.productNameTextView.setText(service.name)
            holder.qtyTextView.setText(item.quantity.toString() + "x")
            holder.pcsTextView.setText(item.totalPcs.toString() + " pcs")
            // Shows the service's unit price, not price times quantity: 3 items of a 15000 service
            // read "3x" beside the 15000 price.
            holder.priceTextView.setText("Rp " + Utils.addThousandSeparator(service.price))
        }



        override fun getItemCount(): Int {

            return items!!.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var id: Int = 0
            val productNameTextView: TextView
            val qtyTextView: TextView
            val pcsTextView: TextView
            val priceTextView: TextView

            init {
                priceTextView = view.findViewById(R.id.price)
                productNameTextView = view.findViewById(R.id.productName)
                qtyTextView = view.findViewById(R.id.qty)
                pcsTextView = view.findViewById(R.id.pcs)
            }
        }
    }

    fun setupUI() {

        // NEW orders go to the pending popup, and nothing on this screen is filled in.
        if(order.status == Order.Status.NEW.ordinal)
        {
            var intent: Intent = Intent(this,
                PendingOrderActivity::class.java)
            intent.putExtra("orderID", order.id)

            startActivityForResult(intent,1)
            return
        }

        // DELIVERY_SUCCESS orders go to the completed popup under request code 0.
        if(order.status == Order.Status.DELIVERY_SUCCESS.ordinal) {
            var intent: Intent = Intent(this,
                PopUpCompletedActivity::class.java)
            intent.putExtra("orderID", order.id)

            startActivityForResult(intent, 0)
            return
        }

        // Each array holds a single status, so contains is an equality check on that status.
        var pickupStatuses = arrayOf(Order.Status.CONFIRMED.ordinal)
        var deliveryStatuses = arrayOf(Order.Status.ON_DELIVERY.ordinal)

        // Open the courier tracker only while an assigned courier is picking up or delivering
        if(!(pickupStatuses.contains(order.status) && order.pickupEmployee != null || deliveryStatuses.contains(order.status) && order.deliveryEmployee != null))
        {
            // Example: a CONFIRMED order with no pickupEmployee does not open the tracker and is
            // rendered here.
            items = order.items

            codeTextView.text = order.code

            // The !! throws if the order has no created date.
            createdTextView.text = DateUtils.toDisplayString(order.created!!)

            // The total uses "Rp. ", while the item rows use "Rp ".
            totalPriceTextView.text = "Rp. " + Utils.addThousandSeparator(order.price - 0)

            // deliveryType is compared with enum ordinals; any other value, an unset type
            // included, gets the undetermined label.
            typeTextView.text = when(order.deliveryType)
            {
                Order.DeliveryType.EMPLOYEE.ordinal -> "Diantar Kurir"
                Order.DeliveryType.CUSTOMER.ordinal -> "Diambil Sendiri"
                else -> "Cara Pengambilan Belum Ditentukan"
            }

            // A new adapter is attached on every call, so a refresh rebinds the whole list.
            recyclerView.adapter = RecyclerViewAdapter()
            recyclerView.layoutManager = LinearLayoutManager(this)

            setupStatusUI()


        }else{
            // The tracker takes the id under "id"; finishing removes this screen, so the tracker
            // does not return to it.
            var intent: Intent = Intent(this, CourierTrackerLocationActivity::class.java)

            intent.putExtra("id",order.id)

            startActivity(intent)

            this.finish()
        }
    }

    /**
     * Resets all six steps to the outlined style, then lights each step whose threshold ordinal is
     * at or below the order's status. The >= checks treat the Status declaration order as the
     * order of progress: a status at DRY lights every step whose threshold is not later than DRY.
     */
    fun setupStatusUI()
    {
        //Disabled Status
        setupDisableLayout(pickupLayout, pickupIcon, R.drawable.delivery,pickupTextView)
        setupDisableLayout(washLayout, washIcon, R.drawable.wash,wasTextView)
        setupDisableLayout(dryLayout, dryIcon, R.drawable.dry,dryTextView)
        setupDisableLayout(ironLayout, ironIcon, R.drawable.iron,ironTextView)
        setupDisableLayout(finishedLayout, finishedIcon, R.drawable.finished,finishedTextView)
        setupDisableLayout(deliveryLayout, deliveryIcon,R.drawable.delivery,deliveryTextView)

        //Enabled Status
        if(order.status >= Order.Status.CONFIRMED.ordinal)
            setupEnableLayout(pickupLayout, pickupIcon, R.drawable.white_delivery,pickupTextView)
        if(order.status >= Order.Status.WASH.ordinal)
        {
            setupEnableLayout(washLayout, washIcon, R.drawable.white_wash,wasTextView)
            // Hides the skip marker once the order has reached this step.
            skipWashIcon.visibility = View.GONE
        }
        if(order.status >= Order.Status.DRY.ordinal) {
            setupEnableLayout(dryLayout, dryIcon, R.drawable.white_dry,dryTextView)
            skipDryIcon.visibility = View.GONE
        }
        if(order.status >= Order.Status.IRON.ordinal) {

            // At IRON or later with no ironedBy, ironing counts as skipped: the step keeps the
            // outlined circle with the white icon, and the skip marker shows.
            if(order.ironedBy == null) {
                skipIronIcon.visibility = View.VISIBLE
                setupDisableLayout(ironLayout, ironIcon, R.drawable.white_iron, ironTextView)
            }
            else {
                setupEnableLayout(ironLayout, ironIcon, R.drawable.white_iron, ironTextView)
                skipIronIcon.visibility = View.GONE
            }
        }
        if(order.status >= Order.Status.FINISHED.ordinal)
            setupEnableLayout(finishedLayout, finishedIcon, R.drawable.white_finished,finishedTextView)
        // The delivery step is shown only when a courier delivers (deliveryType EMPLOYEE), as the
        // label in setupUI reads it.
        if(order.deliveryType == Order.DeliveryType.EMPLOYEE.ordinal) {
            // Visibility is set in both branches because setupUI, and so this method, can run
            // again after a refresh.
            deliveryLayout.visibility = View.VISIBLE
            if (order.status >= Order.Status.ON_DELIVERY.ordinal)
                setupEnableLayout(deliveryLayout, deliveryIcon, R.drawable.white_delivery,deliveryTextView)
        }
        else
        {
            deliveryLayout.visibility = View.GONE
        }
    }

    /**
     * iconResId is the drawable resource id of the step icon.
     */
    fun setupEnableLayout(layout: RelativeLayout, image: ImageView, iconResId: Int,textView: TextView)
    {
        // The enabled look is a filled orange circle with white text; callers pass the white icon
        // variants.
        layout.background = resources.getDrawable(R.drawable.ic_circle_orange)
        image.setImageResource(iconResId)
        textView.setTextColor(resources.getColor(R.color.white))
    }

    fun setupDisableLayout(layout: RelativeLayout, image: ImageView, iconResId: Int,textView: TextView)
    {
        // The disabled look is an outlined blue circle with black text; the icon is whatever the
        // caller passes, the white iron icon for a skipped ironing step included.
        layout.background = resources.getDrawable(R.drawable.ic_outline_circle_blue)
        image.setImageResource(iconResId)
        textView.setTextColor(resources.getColor(R.color.black))
    }

}
