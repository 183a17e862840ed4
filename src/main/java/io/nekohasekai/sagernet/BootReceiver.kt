/*
 * Starts the service after the device boots. The receiver is declared disabled and the app
 * enables it at run time (through its ComponentName) only while starting on boot is wanted, so
 * receiving BOOT_COMPLETED is itself the setting. The start goes through the same automatic start
 * as the launcher shortcut, marked as a boot start, so the last applied native config is reused
 * when it still matches.
 */
package io.nekohasekai.sagernet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val state = DataStore.serviceState
        // An always-on VPN may already have been started by the system.
        if (state != BaseService.State.Stopped && state != BaseService.State.Idle) {
            Logs.i("boot: service already $state")
            return
        }
        Logs.i("boot: starting the service")
        SagerNet.startServiceQuick(true)
    }
}
