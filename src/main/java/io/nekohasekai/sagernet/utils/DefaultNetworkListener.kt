/*
 * The process-wide default-network listener: one ConnectivityManager default-network callback,
 * registered while at least one listener is started and unregistered after the last stops. The
 * callback turns each event into a NetworkListenerCore message (available → Put, capabilities
 * changed → Update, lost → Lost) and sends it to networkActor, whose single coroutine hands the
 * messages to core one at a time; so listeners are always called in event order and never
 * concurrently. A listener receives the current network right when it starts, if there is one,
 * and null when the default network is lost.
 */
package io.nekohasekai.sagernet.utils

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.Logs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

object DefaultNetworkListener {
    /** Deliveries slower than this are logged: a listener is blocking the others. */
    private const val SLOW_DELIVERY_MS = 1_000L

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networkActor.trySend(NetworkListenerCore.Message.Put(network))
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            networkActor.trySend(NetworkListenerCore.Message.Update(network))
        }

        override fun onLost(network: Network) {
            networkActor.trySend(NetworkListenerCore.Message.Lost(network))
        }
    }

    val core = NetworkListenerCore(
        { SagerNet.connectivity.registerDefaultNetworkCallback(callback) },
        { SagerNet.connectivity.unregisterNetworkCallback(callback) },
        { type, network, listeners, elapsedMs ->
            if (elapsedMs >= SLOW_DELIVERY_MS) {
                Logs.w("DefaultNetworkListener: $type of $network to $listeners listeners took ${elapsedMs}ms")
            }
        },
    )

    /**
     * The single consumer of core's messages. Unlimited capacity, so the system callback never
     * waits on a slow listener; the loop lives as long as the process.
     */
    @OptIn(ObsoleteCoroutinesApi::class)
    val networkActor: SendChannel<NetworkListenerCore.Message> =
        CoroutineScope(SupervisorJob() + Dispatchers.Default).actor(capacity = Channel.UNLIMITED) {
            core.run(channel)
        }

    /**
     * Adds [listener] under [key] (a key already started is replaced) and returns once the start
     * is handled; a failure to register the system callback is thrown here.
     */
    suspend fun start(key: Any, listener: (Network?) -> Unit) {
        val message = NetworkListenerCore.Message.Start(key) { listener(it as Network?) }
        networkActor.send(message)
        message.processed.await()
    }

    /** Removes the listener under [key]; after the last one the system callback is unregistered. */
    suspend fun stop(key: Any) {
        networkActor.send(NetworkListenerCore.Message.Stop(key))
    }
}
