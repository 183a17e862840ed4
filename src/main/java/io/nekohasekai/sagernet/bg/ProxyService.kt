/*
 * The proxy-only foreground service (service mode "proxy"): the same runner as VpnService, with
 * no tun. The core serves its local inbounds only. Each start stops the VPN service if it runs,
 * and a start while the mode is "vpn" (say a sticky restart after the mode changed) stops at once.
 * Its own cleanup is the native core: killProcesses closes it before the runner's common cleanup,
 * and onDestroy closes it on the IO dispatcher if the runner had not stopped it yet.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder

import io.alrinix.bridge.NativeCoreOwner
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProxyService : Service(), BaseService.Interface {
    override val data = BaseService.Data(this)
    override fun createNotification(profileName: String) = ServiceNotification(this, profileName, "service-proxy", false)

    /** Started only; nothing binds to it. */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (DataStore.serviceMode == "vpn") {
            stopRunner(null)
            return START_NOT_STICKY
        }
        SagerNet.stopOtherService()
        super<BaseService.Interface>.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    /**
     * Closes the native core of the generation active at entry, so a core started meanwhile by a
     * newer start is left alone; a close failure comes first and the common cleanup's failure is
     * attached to it.
     */
    override suspend fun killProcesses(): Throwable? {
        val expectedGeneration = NativeCoreOwner.instance?.activeGeneration ?: 0L
        val closeError = runCatching {
            withContext(Dispatchers.IO) { NativeCoreOwner.instance?.close(expectedGeneration) }
        }.exceptionOrNull()
        val serviceCleanupError = super.killProcesses()
        if (closeError == null) return serviceCleanupError
        if (serviceCleanupError != null && serviceCleanupError !== closeError) {
            closeError.addSuppressed(serviceCleanupError)
        }
        return closeError
    }

    override fun onDestroy() {
        // Read before teardown reports Stopped: a runner that still held a start leaves its core
        // to close here.
        val started = data.state.started
        teardownAfterDestroy()
        runCatching { data.notification?.destroy() }.onFailure {
            Logs.w("ProxyService: notification destroy failed: ${it.message}")
        }
        data.notification = null
        if (started) {
            val expectedGeneration = NativeCoreOwner.instance?.activeGeneration ?: 0L
            runOnIoDispatcher {
                runCatching { NativeCoreOwner.instance?.close(expectedGeneration) }.onFailure {
                    Logs.w("ProxyService: native core close failed: ${it.message}")
                }
            }
        }
        super.onDestroy()
    }
}
