/*
 * Bundles many small, unrelated zero-argument actions into one function type, and the
 * constructor's classId chooses which branch runs on every invoke. The branches read settings and
 * system services, start or reload the service, load the native library, snapshot settings files
 * and hand out the private subnet list of Hosts. Apart from that list nothing is cached: each call
 * re-evaluates its branch, so service lookups repeat and case 19 creates a fresh executor every time.
 */
package io.alrinix.bridge

import android.content.ComponentName
import android.os.Binder
import io.alrinix.core.Core
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.KernelRunningState
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.document.link.Hosts
import io.nekohasekai.sagernet.ktx.app
import java.util.concurrent.Executors

/**
 * Any classId above 28 falls through to the subnet list, so the id range is open-ended.
 */
class AppSupplier(private val classId: Int) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> DataStore.remoteDnsDisableIPv6
        1 -> ComponentName(app, io.nekohasekai.sagernet.BootReceiver::class.java)
        2 -> SagerNet.reloadService()
        3 -> SagerNet.startServiceQuick(false)
        // Television UI mode, or a device that advertises leanback support
        4 -> SagerNet.uiMode.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
            app.packageManager.hasSystemFeature("android.software.leanback")
        5 -> io.nekohasekai.sagernet.SagerNetLambda(0)
        6 -> app.getSystemService(android.content.ClipboardManager::class.java)
        7 -> app.getSystemService(android.net.ConnectivityManager::class.java)
        8 -> app.getSystemService(android.app.NotificationManager::class.java)
        9 -> app.getSystemService(android.os.UserManager::class.java)
        10 -> app.getSystemService(android.app.UiModeManager::class.java)
        11 -> app.getSystemService(android.os.PowerManager::class.java)
        12 -> {
            // With no handler registered the safe call does nothing, and the branch still returns
            // Unit. The handler gets the SSID without its quotes, or null when it is unknown.
            SecureBox.onWifiChanged?.invoke(
                SagerNet.wifiManager.connectionInfo?.ssid?.takeIf { it != android.net.wifi.WifiManager.UNKNOWN_SSID }?.removeSurrounding("\""),
            )
            Unit
        }
        13 -> DartProfileWriter.attached()
        14 -> !DartProfileWriter.attached()
        15 -> {
            System.loadLibrary("throne")
            Core.setPlatform(AlrinixCorePlatform)
        }
        16 -> KernelRunningState.apply(false)
        17 -> KernelRunningState.apply(true)
        18 -> AlrinixBridge.state.value.dashboard
        // The single worker thread of VpnService's destroy executor; a daemon, so a close stuck
        // in the core never keeps the process alive.
        19 -> Executors.newSingleThreadExecutor { Thread(it, "vpn-destroy").apply { isDaemon = true } }
        20 -> ""
        21 -> 0
        22 -> true
        23 -> Binder.getCallingUserHandle().hashCode()
        24 -> "vpn"
        25 -> SettingsJsonStore.ensureLocked()
        // Both keys are always present. A missing name, or a path that is not a regular file,
        // gives a null value instead of bytes.
        26 -> mapOf(
            "settings" to SettingsJsonStore.fileOf("settings")?.takeIf { it.isFile }?.readBytes(),
            "markers" to SettingsJsonStore.fileOf("markers")?.takeIf { it.isFile }?.readBytes(),
        )
        // If two entries share a key, associateBy keeps the later one.
        27 -> SettingsRegistry.entries.associateBy { it.key }
        28 -> emptyList<String>()
        // Reserved, private and special-purpose address ranges
        else -> Hosts.PRIVATE_RANGES
    }
}
