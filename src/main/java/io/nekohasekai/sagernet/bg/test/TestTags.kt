/*
 * Outbound tags in use by a running core test. Two probes over the same tag at once would share
 * the core's outbound and spoil each other's timing, so holding takes one lock per tag, always in
 * sorted order (two probes wanting {a, b} and {b, a} then never wait on each other), runs the
 * block, and gives every lock back even when the block throws or is cancelled.
 */
package io.nekohasekai.sagernet.bg.test

import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

object TestTags {
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> holding(tags: Collection<String>, block: suspend () -> T): T {
        val held = ArrayList<Mutex>()
        try {
            for (tag in tags.toSortedSet()) {
                val mutex = locks.getOrPut(tag) { Mutex() }
                mutex.lock()
                held.add(mutex)
            }
            return block()
        } finally {
            held.asReversed().forEach { it.unlock() }
        }
    }
}
