/*
 * Runs one of several activity-bound actions chosen by kind: starting the service, Wi-Fi and
 * camera permissions, QR scanning, log export, and backup import or export. Camera permission and
 * QR scanning turn an activity-result callback into a suspended call through a handler field
 * stored on the activity. That handler is cleared on cancellation or when the launch throws, and
 * while one request is pending a second returns at once (false or null) instead of replacing it.
 */
package io.alrinix.flutter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import io.alrinix.bridge.AlrinixLogs
import io.nekohasekai.sagernet.SagerNet

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AlrinixPlatformBridgeOnMethodCall2(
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
        2 -> bridge.activity.run {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else if (cameraHandler != null) {
                false
            } else suspendCancellableCoroutine<Boolean> { cont ->
                cameraHandler = { granted -> if (cont.isActive) cont.resume(granted) }
                cont.invokeOnCancellation { cameraHandler = null }

                try {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                } catch (_: Throwable) {
                    cameraHandler = null
                    if (cont.isActive) cont.resume(false)
                }
            }
        }

        3 -> bridge.activity.run {
            suspendCancellableCoroutine<String?> { cont ->
                // A scanner already open: never stack a second — finish the
                // newcomer empty instead.
                if (qrScanHandler != null) {
                    cont.resume(null)
                } else {
                    qrScanHandler = { result -> if (cont.isActive) cont.resume(result) }
                    cont.invokeOnCancellation { qrScanHandler = null }

                    try {
                        qrScanLauncher.launch(Intent(this, AlrinixQrScanActivity::class.java))
                    } catch (_: Throwable) {
                        qrScanHandler = null
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }
        }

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
