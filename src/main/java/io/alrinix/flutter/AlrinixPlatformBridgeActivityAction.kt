/*
 * Runs one of several activity-bound actions chosen by kind: starting the service, Wi-Fi and
 * camera permissions, QR scanning, log export, and backup import or export. The permission and
 * scan kinds are the activity's own suspending calls (ensureWifiPermissions,
 * requestCameraPermission, scanQrCode), which answer at once (false or null) while one request is
 * pending instead of replacing it.
 */
package io.alrinix.flutter

import io.alrinix.bridge.AlrinixLogs
import io.nekohasekai.sagernet.SagerNet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlrinixPlatformBridgeActivityAction(
    private val kind: Int,
    private val bridge: AlrinixPlatformBridge
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> {
            // Waits for the tun interface with an empty list and always returns null.
            SubscriptionRouter.startServiceAndAwaitTun(emptyList())
            null
        }

        1 -> bridge.activity.ensureWifiPermissions()
        2 -> bridge.activity.requestCameraPermission()
        3 -> bridge.activity.scanQrCode()

        4 -> {
            val batch: AlrinixLogs.Batch = withContext(Dispatchers.IO) {
                // The snapshot is taken on the IO dispatcher before the bulk emit.
                AlrinixLogs.snapshot()
            }

            // Sends the whole batch in one emit under the "logs" key, then returns null.
            bridge.emitBulk(AlrinixLogs.wire(batch), "logs")
            null
        }

        5 -> bridge.openBackupDocument()

        6 -> {
            withContext(Dispatchers.IO) {
                // The export runs on the IO dispatcher, and its result is what the caller
                // receives.
                SagerNet.exportBackup()
            }
        }

        else -> bridge.importFile()
    }
}
