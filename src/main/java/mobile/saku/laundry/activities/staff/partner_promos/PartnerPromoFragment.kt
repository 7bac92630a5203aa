/*
 * Shows the host activity's products of one type as a tappable list. When the view is created, the
 * fragment filters the activity's product list by the integer "type" argument and attaches an
 * adapter. The adapter binds each product's name and formatted price to a row. A tap on a row
 * passes that row's product back to the host. The host must be a PartnerPromoActivity, and the
 * fragment must be given an arguments bundle.
 */
package mobile.saku.laundry.activities.staff.partner_promos

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import mobile.saku.laundry.R
import mobile.saku.laundry.core.Utils

class PartnerPromoFragment : Fragment() {
    /**
     * This is assigned in onViewCreated, so the adapter must not be used before then or an
     * UninitializedPropertyAccessException is thrown.
     */
    lateinit var products: List<PartnerPromoActivity.Product>

    inner class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            /**
             * This is reassigned on every bind, so a recycled row always reports the product it
             * currently displays.
             */
            lateinit var product: PartnerPromoActivity.Product
            val nameTextView: TextView = view.findViewById(R.id.name)
            val priceTextView: TextView = view.findViewById(R.id.price)

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // The cast throws ClassCastException if the fragment is hosted by any other
                // activity.
                val activity = activity as PartnerPromoActivity
                activity.productOnSelected(product)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.partner_promo_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val product = products[position]

            // The product is stored on the holder so onClick can reach it without looking up the
            // adapter position.
            holder.product = product
            holder.nameTextView.text = product.name
            holder.priceTextView.text = "Rp. ${Utils.addThousandSeparator(product.price)}"
        }

        override fun getItemCount(): Int {
            return products.size
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_partner_promo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity() as PartnerPromoActivity
        // The !! throws if the fragment was created without arguments. A bundle that lacks "type"
        // yields 0, so only type-0 products would be listed.
        val type = arguments!!.getInt("type")

        // This is a one-time filtered copy, so later changes to the activity's list are not shown
        // until the view is recreated.
        products = activity.products.filter { it.type == type }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerViewAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
    }
}
