/*
 * Runs suspending blocks on the IO dispatcher. Each wrapper either returns the block's result or
 * drops it and returns null or true, as its caller expects; refreshOnce triggers a single bridge
 * refresh.
 */
package io.alrinix.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IoRunner {
    suspend fun <T> runPrepare(prepare: suspend CoroutineScope.() -> T): T =
        withContext(Dispatchers.IO, prepare)

    suspend fun <T> runOnIoCreate(block: suspend CoroutineScope.() -> T): T =
        withContext(Dispatchers.IO, block)

    suspend fun <T> runOnIoInstall(block: suspend CoroutineScope.() -> T): Any? {
        // The block's value is dropped, and the caller gets null once it finishes.
        withContext(Dispatchers.IO, block)
        return null
    }

    suspend fun <T> runOnIoCreateTrue(block: suspend CoroutineScope.() -> T): Boolean {
        withContext(Dispatchers.IO, block)
        return true
    }

    suspend fun <T> runOnIoInstallSeven(block: suspend CoroutineScope.() -> T): T =
        withContext(Dispatchers.IO, block)

    suspend fun refreshOnce() {
        AlrinixBridge.refreshNow()
    }
}
