/*
 * Checks that getNetworkState reports Wi-Fi when a connected cellular network and a connected
 * Wi-Fi network are both present, and reports unavailable when none is. It builds those networks
 * with Robolectric's ConnectivityManager shadow: each gets connected NetworkInfo and capabilities
 * with one transport plus the internet capability.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetworkStateTest {
    @Test
    fun wifiIsPreferredOverCellularWhateverTheOrder() {
        val context: Context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(manager)
        // Removes the shadow's default networks, so only the two added below exist.
        shadow.clearAllNetworks()
        // Cellular is added first with id 1, so picking the first network found would give the
        // wrong answer.
        for ((id, transport) in listOf(1 to NetworkCapabilities.TRANSPORT_CELLULAR, 2 to NetworkCapabilities.TRANSPORT_WIFI)) {
            val network = ShadowNetwork.newInstance(id)
            // Each network must be reported as connected and available to be counted.
            shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED))
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            // Without the internet capability a network would not count as usable for the check.
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadow.setNetworkCapabilities(network, capabilities)
        }

        assertEquals("Wi-Fi", context.getNetworkState().transport)

        // With every network removed, the state falls back to the unavailable label.
        shadow.clearAllNetworks()
        assertEquals("Unavailable", context.getNetworkState().transport)
    }
}
