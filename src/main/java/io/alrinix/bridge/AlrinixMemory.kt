/*
 * The process's memory-release hooks. trims holds the callbacks that want to hear about memory
 * pressure (the Flutter bridge registers its onTrimMemory while it lives); the Application's
 * onTrimMemory and the dashboard's release action run them with the trim level. purgeMemory is the
 * last step of a release: after the callbacks have dropped their caches and the JVM has been
 * asked to collect, it asks the native core to hand the memory it freed back to the system.
 */
package io.alrinix.bridge

import io.alrinix.core.CoreHost
import io.nekohasekai.sagernet.ktx.Logs
import java.util.concurrent.CopyOnWriteArrayList

object AlrinixMemory {
    /**
     * Trim callbacks, each given the ComponentCallbacks2 level. Copy-on-write, because the
     * Application iterates it on the main thread while a bridge may add or remove its own callback,
     * and a callback is removed by the same instance that was added.
     */
    val trims: MutableList<(Int) -> Unit> = CopyOnWriteArrayList()

    /**
     * Returns freed native memory to the system. Returns whether the core did so; false where the
     * native library is not loaded, or when the core failed, which is only logged: a purge is an
     * optimisation that a low-memory path must never die on.
     */
    fun purgeMemory(): Boolean = runCatching { CoreHost.purgeNativeMemory() }
        .onFailure { Logs.w("memory: native purge failed", it) }
        .getOrDefault(false)
}
