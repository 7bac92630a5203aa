/*
 * Gives number-checking screens a shared loading dialog field and a way to route the whole
 * process's traffic over Wi-Fi.
 */
package mobile.saku.laundry.activities

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import mobile.saku.laundry.core.LoadingDialog

open class BaseValidationMobileNumberActivity : BaseActivity() {

    /**
     * lateinit: a subclass must assign it before first use, or reading it throws.
     */
    lateinit var loadingDialog: LoadingDialog

    /* Binds the process to Wi-Fi, so the machines on the store's LAN stay reachable (API 23+) */
    fun forceConnectionToWifi(context: Context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        // The callback stays registered, so each Wi-Fi network that becomes available rebinds the
        // process to it. Until one does, the process keeps its current routing.
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connectivityManager.bindProcessToNetwork(network)
            }
        })
    }
}
