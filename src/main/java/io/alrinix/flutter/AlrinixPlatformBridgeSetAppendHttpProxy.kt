/*
 * Stores the append-HTTP-proxy flag, reloads the service only when serviceState reports canStop,
 * and returns the flag read back from DataStore.
 */
package io.alrinix.flutter

import io.alrinix.bridge.AlrinixBridge
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore

internal class AlrinixPlatformBridgeSetAppendHttpProxy(
    private val enabled: Boolean,
) : suspend () -> Map<String, Any?> {
    override suspend fun invoke(): Map<String, Any?> {
        DataStore.appendHttpProxy = enabled
        // When canStop is false, only the stored flag changes and nothing is reloaded.
        if (DataStore.serviceState.canStop) {
            SagerNet.reloadService()
            AlrinixBridge.routeMoved()
        }
        return mapOf(
            "available" to true,
            "enabled" to DataStore.appendHttpProxy,
        )
    }
}
