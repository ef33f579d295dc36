package app.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.AppServices

/** Finds the carrier (non-VPN) network that DNS queries can be sent over while a VPN runs. */
object TunnelDispatcherRegistry {
    @JvmStatic
    fun getActiveNetwork(): Network? {
        val context = runCatching { AppServices.appContext }.getOrNull() ?: return null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        fun isCarrier(network: Network): Boolean {
            val caps = cm.getNetworkCapabilities(network) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        cm.activeNetwork?.takeIf(::isCarrier)?.let { return it }
        return cm.allNetworks.firstOrNull(::isCarrier)
    }
}

/** "[::1]" -> "::1"; other text is returned as it is. */
fun String.stripBrackets(): String = removePrefix("[").removeSuffix("]")
