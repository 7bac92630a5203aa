/*
 * Turns a successful response's "url" field into a plain-text message and offers it through the
 * system share chooser, started from the callback's activity.
 */
package mobile.saku.laundry.activities.staff.orders

import android.content.Intent
import com.google.gson.JsonObject
import mobile.saku.laundry.core.API

internal class InvoiceUrlResponseHandler(private val callback: InvoiceUrlCallback<*>): API.responseHandler {
    override fun onSuccess(response: JsonObject) {
        // "url" must be present as a string; the shared text is the fixed prefix followed by it.
        val url = "Transaki Saku Laundry: ${response["url"].asString}"
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        callback.activity.startActivity(Intent.createChooser(intent, "Share"))
    }
}
