/*
 * Rebuilds the activity's product list from the response's "promotions" array, making one Product
 * from each element's id, name, type and price. It then builds the tabs through setupUI.
 */
package mobile.saku.laundry.activities.staff.partner_promos

import com.google.gson.JsonObject

import mobile.saku.laundry.core.API

internal class GetProductsResponseHandler (
    private val callback: GetProductsCallback
) : API.responseHandler {
    override fun onSuccess (response: JsonObject) {
        // The list is replaced rather than added to, so a repeated successful load does not create
        // duplicate entries.
        callback.activity.products = mutableListOf()

        val productsResponse = response.getAsJsonArray("promotions")
        for (p in productsResponse) {
            val product = p.asJsonObject

            val id = product.get("id").asInt
            val name = product.get("name").asString
            val type = product.get("type").asInt
            val price = product.get("price").asDouble

            val objProduct = PartnerPromoActivity.Product(id, name, type, price)
            callback.activity.products.add(objProduct)
        }

        // Called only after the loop, so the list is complete before the tab fragments are
        // created.
        callback.activity.setupUI()
    }
}
