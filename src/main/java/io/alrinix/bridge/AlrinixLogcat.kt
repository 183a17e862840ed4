/*
 * The logcat viewer's feed: one process-wide LogcatReader whose batches go to the UI as "logcat"
 * events {entries[{id,level,message,receivedAt}], reset, firstId}. start replaces any running
 * follow, stop ends it, clear empties the device ring and the viewer (a reset batch follows).
 */
package io.alrinix.bridge

import kotlinx.coroutines.CoroutineScope

object AlrinixLogcat {

    data class Entry(
        val id: Long,
        val level: String,
        val message: String,
        val receivedAt: Long,
    )

    /** firstId is the id of the oldest entry still buffered, or 0 when the buffer is empty. */
    data class Batch(
        val entries: List<Entry>,
        val reset: Boolean,
        val firstId: Long,
    )

    val reader = LogcatReader()

    /** [emit] receives each batch already in its wire form. */
    fun start(scope: CoroutineScope, level: String?, emit: (Map<String, Any?>) -> Unit) {
        reader.start(scope, level) { emit(wire(it)) }
    }

    fun stop() = reader.stop()

    /** Returns null, the reply the channel sends once the ring is cleared. */
    suspend fun clear(): Any? {
        reader.clear()
        return null
    }

    internal fun wire(batch: Batch): Map<String, Any?> = mapOf(
        "entries" to batch.entries.map {
            mapOf(
                "id" to it.id,
                "level" to it.level,
                "message" to it.message,
                "receivedAt" to it.receivedAt,
            )
        },
        "reset" to batch.reset,
        "firstId" to batch.firstId,
    )
}
