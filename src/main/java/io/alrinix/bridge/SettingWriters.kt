/*
 * Maps setting names to writers and defines small lambdas that other bridge code calls for camera,
 * proxy, threading, DNS and core work. Each writer casts its value to the expected type and stores
 * it in DataStore or a SettingsRegistry entry, so a value of the wrong type, or null where a type
 * is required, throws instead of being stored. Only SERVICE_MODE accepts null, which falls back to
 * "vpn". The remaining lambdas are stateless, apart from the DNS cancel map and the core startup
 * record they read.
 */
package io.alrinix.bridge

import android.os.Handler
import android.os.Looper


import io.alrinix.core.Core
import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.Logs

import java.util.concurrent.TimeUnit

/**
 * Per-setting writers. Each lambda writes a single setting.
 */
internal val writeSettings: Map<String, (Any?) -> Unit> = mapOf(
    "SERVICE_MODE" to { v -> DataStore.serviceMode = v?.toString() ?: "vpn" },

    // Profile UI / routing.
    "SHOW_GROUP_IN_NOTIFICATION" to { v -> DataStore.showGroupInNotification = v as Boolean },
    "SHOW_DIRECT_SPEED" to { v -> DataStore.showDirectSpeed = v as Boolean },

    // DNS + policy.
    "REMOTE_DNS_DISABLE_IPV6" to { v ->
        SettingsRegistry.REMOTE_DNS_DISABLE_IPV6.setValue(v as Boolean)
    },
    "MUX_PROTOCOL" to { v -> SettingsRegistry.MUX_PROTOCOL.setValue(v as String) },
    "MUX_MODE" to { v -> SettingsRegistry.MUX_MODE.setValue(v as String) },
    "MUX_CONCURRENCY" to { v -> SettingsRegistry.MUX_CONCURRENCY.setValue(v as Int) },
    "MUX_MAX_CONNECTIONS" to { v -> SettingsRegistry.MUX_MAX_CONNECTIONS.setValue(v as Int) },
    "MUX_MIN_STREAMS" to { v -> SettingsRegistry.MUX_MIN_STREAMS.setValue(v as Int) },
    "MUX_PADDING" to { v -> SettingsRegistry.MUX_PADDING.setValue(v as Boolean) },
    "MUX_BRUTAL" to { v -> SettingsRegistry.MUX_BRUTAL.setValue(v as Boolean) },
    "MUX_BRUTAL_UP_MBPS" to { v -> SettingsRegistry.MUX_BRUTAL_UP_MBPS.setValue(v as Int) },
    "MUX_BRUTAL_DOWN_MBPS" to { v ->
        SettingsRegistry.MUX_BRUTAL_DOWN_MBPS.setValue(v as Int)
    },
    "MUX_DEFAULT_ON" to { v -> SettingsRegistry.MUX_DEFAULT_ON.setValue(v as Boolean) },
    "FRAGMENT_DEFAULT_ON" to { v ->
        SettingsRegistry.FRAGMENT_DEFAULT_ON.setValue(v as Boolean)
    },
    "FRAGMENT_IMPLEMENTATION" to { v ->
        SettingsRegistry.FRAGMENT_IMPLEMENTATION.setValue(v as String)
    },
    "SPEED_TEST_TIMEOUT_MS" to { v ->
        SettingsRegistry.SPEED_TEST_TIMEOUT_MS.setValue(v as Int)
    },
    "SPEED_TEST_MODE" to { v -> SettingsRegistry.SPEED_TEST_MODE.setValue(v as Int) },
    "SIMPLE_DL_URL" to { v -> SettingsRegistry.SIMPLE_DL_URL.setValue(v as String) },
    "EXIT_LOOKUP_PROVIDER" to { v ->
        SettingsRegistry.EXIT_LOOKUP_PROVIDER.setValue(v as String)
    },
)

/**
 * Key extractors over a ProxyEntity, usable for ordering or mapping proxies.
 */
internal val proxyUserOrder = { proxy: ProxyEntity -> proxy.userOrder }

internal val proxyId = { proxy: ProxyEntity -> proxy.id }

// Posts to the main thread; false when posting fails or throws.
internal val postToMainThread = { runnable: Runnable ->
    runCatching { Handler(Looper.getMainLooper()).post(runnable) }.getOrDefault(false)
}

// Completes and releases the pending DNS exchange for the id, then cancels its signal.
internal val cancelDnsExchange = { id: Long ->
    AlrinixCorePlatform.dnsCancelStates.remove(id)?.let { state ->
        state.wait.completed.compareAndSet(false, true)
        // The completed flag is set before release, so a woken waiter already sees the exchange as
        // completed; compareAndSet leaves an already completed exchange unchanged, and remove lets
        // only one caller handle an id, while an unknown id does nothing.
        state.wait.release()
        // A failed cancel is logged rather than rethrown, since the state is already removed and
        // released; the lambda always returns an empty string.
        runCatching { state.signal.cancel() }.exceptionOrNull()?.let { Logs.w(it) }
    }
    ""
}

// Only touches AlrinixEgress so that it gets initialized.
internal val touchEgress: (String) -> Unit = { AlrinixEgress }

/**
 * Runs a core action once startup allows it and throws IllegalStateException from check when
 * startup is not ready.
 */
internal val runCoreAction = { action: String ->
    val startup = CoreRuntime.startup
    // Outside the startup thread, waits up to a second for a dispatched startup to finish.
    val ready = when {
        // No startup record means there is nothing to wait for.
        startup == null -> true
        // On the startup thread itself, waiting for the latch would block the thread that has to
        // count it down.
        startup.startupThread.get() == true -> true
        // The dispatched flag is read under the startup lock; startup that has not been dispatched
        // does not delay the action.
        !synchronized(startup.lock) { startup.dispatched } -> true
        else -> try {
            // Returns false after 1000 ms, so a slow startup makes the check fail instead of
            // blocking longer.
            startup.ready.await(1000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag for the caller; the interrupted wait counts as not
            // ready.
            Thread.currentThread().interrupt()
            false
        }
    }
    check(ready) { "core is still starting" }
    Core.runAction(action)
}

/**
 * Starts the process at once; the caller owns the returned Process and its streams.
 */
internal val startProcess = { command: List<String> -> ProcessBuilder(command).start() }
