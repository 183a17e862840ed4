/*
 * The Wi-Fi watch reports the SSID the platform holds, unquoted, once per change, and
 * nothing after it was stopped (a late system event must not reach the UI).
 */
package io.nekohasekai.sagernet.utils

import android.app.Application
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WifiStateAccessTest {
    @Test
    fun reportsEachChangeOnceUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        // The platform's connection info holds the SSID Home, which the monitor should report.
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val seen = mutableListOf<String?>()
        val monitor = WifiStateAccess.Monitor(app) { seen.add(it) }
        monitor.start()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // start must register exactly one network callback, or single() fails; the test then
        // drives that callback by hand.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = connectivity.activeNetwork!!
        callback.onAvailable(network)
        // These are two events for the same network and SSID, yet the list shows one report, so an
        // unchanged SSID is not repeated.
        callback.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
        assertEquals(listOf<String?>("Home"), seen)

        monitor.stop()
        // The SSID changes after stop, and the kept callback is called directly, as a late system
        // event would be; seen must still hold only Home.
        shadowOf(info).setSSID("Office")
        callback.onAvailable(network)
        assertEquals(listOf<String?>("Home"), seen)
    }
}
