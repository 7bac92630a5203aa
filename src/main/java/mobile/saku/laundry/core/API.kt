/*
 * Builds every server request with Ion and sorts replies into one of three outcomes. The URL is
 * pref TEST_BASE_URL when set, else the base_url string, with the path appended. JSON params start
 * from getJSONParams. Callers attach a callback to the returned future and hand the response to
 * handleIonResponse, which shows an error, logs out on 403, or calls onSuccess with the parsed
 * body.
 */
package mobile.saku.laundry.core

import android.content.Context
import android.widget.Toast

import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response

import io.realm.Realm

import mobile.saku.laundry.R
import mobile.saku.laundry.models.DateUtils
import mobile.saku.laundry.models.RequestLog

object API {

    /** Placeholder of a valid AES length; no working key. */
    const val AES_ENCRYPT_KEY = "0000000000000000"

    /**
     * In milliseconds, as Ion's setTimeout takes it.
     */
    private const val TIMEOUT = 30000

    interface responseHandler {
        fun onSuccess(response: JsonObject)
    }

    /** Base params of every request; carries the session key once logged in. */
    fun getJSONParams(context: Context): JsonObject {
        val params = JsonObject()
        val sessionKey = Preferences(context).getString("sessionKey")
        // With no stored key, the field is left out rather than sent empty.
        if (sessionKey.isNotEmpty()) params.addProperty("session_key", sessionKey)
        return params
    }

    private fun getURL(context: Context, path: String): String {
        val baseURL = Preferences(context).getString("TEST_BASE_URL")
        // The path is appended with no separator added, so the base and path must join on their
        // own.
        return (if (baseURL.isNotEmpty()) baseURL else context.getString(R.string.base_url)) + path
    }

    /* The Ion platform type is kept, so callers may pass any FutureCallback form */
    @JvmOverloads
    fun createPostRequest(context: Context, path: String, params: JsonObject, logRequest: Boolean = false, timeout: Int = TIMEOUT) =
        Ion.with(context).load("POST", getURL(context, path)).setTimeout(timeout)
            .setJsonObjectBody(params).asJsonObject().withResponse().also {
                // The log is written when the request is built, not when it completes. It is
                // written only if the caller asks and the pref is on, and it records the params,
                // session key included.
                if (logRequest && Preferences(context).getBoolean("employeeStoreTrackLogRequest")) saveRequestLog(path, params)
            }

    /* Every param becomes a query parameter */
    fun createGetRequest(context: Context, path: String, params: JsonObject) =
        Ion.with(context).load("GET", getURL(context, path)).setTimeout(TIMEOUT)
            .addQueries(params.entrySet().filter { !it.value.isJsonNull }
                .associate { it.key to listOf(if (it.value.isJsonPrimitive) it.value.asString else it.value.toString()) })
            .asJsonObject().withResponse()

    private fun saveRequestLog(path: String, params: JsonObject) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            val log = RequestLog()
            // The next id is one above the largest stored id, or 1 for the first log.
            log.id = (realm.where(RequestLog::class.java).findAll().maxOfOrNull { it.id } ?: 0) + 1
            log.detail = "${DateUtils.toFullString(log.date)} $path $params"
            realm.copyToRealmOrUpdate(log)
        }
    }

    fun handleIonResponse(context: Context, response: Response<out JsonObject?>?, handler: responseHandler) {
        val result = response?.result
        // A null response or an empty result shows the generic server error and never reaches the
        // handler.
        if (response == null || result == null) {
            Alert.dialog(context, getResourcesString(context, R.string.server_error_response_message))
            return
        }
        val code = response.headers.code()
        when {
            // 403 is taken as an ended session. It is checked before the general error branch, so
            // it never shows the error dialog.
            code == 403 -> promptForLogin(context)
            // Any other code besides 200, 201 included, goes to handleErrorResponse.
            code != 200 -> handleErrorResponse(context, code, result)
            else -> handler.onSuccess(result)
        }
    }

    /* No context to show anything: only a successful reply is handled */
    fun handleResponseInBackground(response: Response<out JsonObject?>?, handler: responseHandler) {
        val result = response?.result
        // Any other outcome is dropped without a message.
        if (response != null && result != null && response.headers.code() == 200) handler.onSuccess(result)
    }

    /* The session was rejected: log out and go back to the login screen */
    fun promptForLogin(context: Context) {
        Toast.makeText(context, "Sesi telah berakhir, silahkan login kembali", Toast.LENGTH_LONG).show()
        Session.clear(context)
    }

    /* Shows the server's "message" */
    fun handleErrorResponse(context: Context, code: Int, response: JsonObject) {
        val message = response["message"]
        // A message that is an object or array is not used. The fallback then appends the code,
        // e.g. the generic text followed by (500).
        Alert.dialog(context, if (message != null && message.isJsonPrimitive) message.asString
            else getResourcesString(context, R.string.server_error_response_message) + " ($code)")
    }
}
