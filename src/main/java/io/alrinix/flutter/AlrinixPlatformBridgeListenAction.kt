/*
 * Runs one bridge task chosen by an integer kind. The three push kinds call `pushState` with
 * different arguments and return Unit. Every other kind, including `KIND_MEMORY` and unknown
 * values, returns a memory snapshot map. That map combines the Java runtime heap figures with the
 * PSS figures from `Debug.MemoryInfo`.
 */
package io.alrinix.flutter

import android.os.Debug
import io.nekohasekai.sagernet.database.DataStore

/**
 * Work run by the bridge while listening: [kind] selects one of the state pushes or a memory snapshot.
 */
internal class AlrinixPlatformBridgeListenAction(private val bridge: AlrinixPlatformBridge, private val kind: Int) {
    fun run(): Any? {
        when (kind) {
            KIND_PUSH_EXPLICIT -> bridge.pushState(true, false)
            KIND_PUSH_DEFAULT -> bridge.pushState()
            KIND_PUSH_FIRST_ONLY -> bridge.pushState(true)
            else -> return memoryStats()
        }
        return Unit
    }

    private fun memoryStats(): Map<String, Any?> {
        val runtime = Runtime.getRuntime()
        // Used heap is the allocated heap minus its free part, for example 64 MB allocated with 20
        // MB free gives 44 MB.
        val heapInUse = runtime.totalMemory() - runtime.freeMemory()
        val info = Debug.MemoryInfo()
        Debug.getMemoryInfo(info)
        // The PSS fields are in KiB and are multiplied by 1024 to give bytes, so 2048 becomes
        // 2097152. `"remote"` is always false here.
        return mapOf(
            // The VM's heap ceiling is reported as the total.
            "total" to runtime.maxMemory(),
            "app" to info.dalvikPss * 1024L,
            "core" to info.nativePss * 1024L,
            "other" to info.otherPss * 1024L,
            "rss" to info.totalPss * 1024L,
            "running" to DataStore.serviceState.connected,
            "remote" to false,
            "heapInuse" to heapInUse,
            "heapIdle" to runtime.totalMemory() - heapInUse,
        )
    }

    companion object {
        const val KIND_PUSH_EXPLICIT = 0
        const val KIND_PUSH_DEFAULT = 1
        const val KIND_PUSH_FIRST_ONLY = 2
        const val KIND_MEMORY = 3
    }
}
