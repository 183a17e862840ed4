/*
 * Packs several unrelated runnables into one class. `run` casts `receiver` to the type chosen by
 * `classId` and performs that case's action. Case 0 repeats the EventPump drain runnable: it
 * clears the scheduled tick under the pump's lock and then runs a partial drain. Case 5 runs a
 * core action once a dispatched core startup is ready. Any other id has no runnable and throws.
 */
package io.alrinix.bridge

import io.alrinix.core.Core
import io.nekohasekai.sagernet.bg.CoreRuntime
import java.util.concurrent.TimeUnit

internal class BridgeRunnable(private val classId: Int, private val receiver: Any) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val pump = receiver as EventPump
                synchronized(pump.lock) {
                    pump.tick = null
                    pump.tickDelay = Long.MAX_VALUE
                }
                pump.drain(full = false)
            }
            5 -> {
                val action = receiver as String
                // Off the startup thread, wait up to 10 s for a dispatched core startup to finish.
                val startup = CoreRuntime.startup
                // The startup thread skips the wait, since it would be waiting on its own work.
                // Other threads wait only when a startup has been dispatched, and they read that
                // flag under the startup lock.
                if (startup != null && startup.startupThread.get() != true) {
                    val dispatched = synchronized(startup.lock) { startup.dispatched }
                    if (dispatched) {
                        try {
                            startup.ready.await(10000L, TimeUnit.MILLISECONDS)
                        } catch (e: InterruptedException) {
                            // The interrupt status is restored rather than swallowed, and
                            // execution still continues to the action.
                            Thread.currentThread().interrupt()
                        }
                    }
                }
                // After a timeout or an interrupt, the action still runs if the core is loaded.
                // Any failure it throws is discarded.
                if (KernelActions.getCoreLoaded()) runCatching { Core.runAction(action) }
            }
            else -> throw IllegalArgumentException("no runnable with id $classId")
        }
    }
}
