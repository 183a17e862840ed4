/*
 * The profile layer's hold on the native instance: NativeCoreOwner starts and closes the core's
 * instance through here and reads the core's last error when a start is refused. Each call hands
 * straight on to Core, whose natives are process-wide; a refused config gives handle 0 and leaves
 * its reason for lastError, while a failure inside the core throws to the caller.
 */
package io.alrinix.bridge

import io.alrinix.core.Core

/**
 * Native start, close and error text of the core instance, as the owner of the instance calls them.
 */
object AlrinixProfiles {

    /** Starts an instance from a core JSON [config]; 0 when the core refuses it. */
    fun startInstance(config: String): Long = Core.startInstance(config)

    /** Closes the instance behind [handle]; closing one already gone is the core's no-op. */
    fun closeInstance(handle: Long) = Core.closeInstance(handle)

    /** The core's text for its last refused start; empty when it has none or cannot say. */
    fun lastError(): String = Core.lastError()
}
