/*
 * Buffers events in bounded lanes under one lock and hands them to `deliver` as maps with "type"
 * and "value" keys. `queue` appends an event and keeps at most one drain scheduled, recording its
 * canceller in `tick` and its delay in `tickDelay`. The scheduled runnable clears both and calls
 * `drain`, which takes batches under the lock and delivers them outside it. Per-lane counters
 * track enqueued, flushed and dropped items, and `maxDepth` keeps the largest total seen. Nothing
 * is accepted or drained while `attached` is false.
 */
package io.alrinix.bridge

import androidx.work.impl.DefaultRunnableScheduler

/**
 * Per-lane event queues delivered in batches from a scheduled drain. Lane 0 always goes
 * first; lane 2 gets a turn after a run of lane-1 items. Each lane holds at most its
 * bound and drops its oldest item when full.
 */
class EventPump(
    private val scheduler: DefaultRunnableScheduler,
    private val deliver: (Map<String, Any?>) -> Unit,
) {
    /** Whether events are accepted and drained; cleared by [detach]. */
    @Volatile var attached: Boolean = false

    internal val lock = Any()
    internal val queues = Array(Lane.entries.size) { ArrayDeque<Item>() }
    internal val enqueued = IntArray(Lane.entries.size)
    internal val flushed = IntArray(Lane.entries.size)
    internal val dropped = IntArray(Lane.entries.size)
    var maxDepth = 0
        internal set
    internal var tick: (() -> Unit)? = null
    internal var tickDelay = Long.MAX_VALUE

    /**
     * Adds an event to its lane and schedules a drain: right away once 32 events are
     * queued, else after 16 ms. An earlier drain replaces a later one already scheduled.
     */
    fun queue(type: String, value: Any?, lane: Lane, binary: Boolean) {
        synchronized(lock) {
            if (!attached) {
                // Not attached: the event is dropped and counted.
                dropped[lane.ordinal]++
                return
            }
            val payloadBytes = if (binary) (value as ByteArray).size else 0
            val q = queues[lane.ordinal]
            // When a lane is full, its oldest item is evicted and counted as dropped, so the
            // newest event always gets in.
            if (q.size >= lane.bound) {
                q.removeFirst()
                dropped[lane.ordinal]++
            }
            q.addLast(Item(lane, type, value))
            enqueued[lane.ordinal]++
            val total = queues.sumOf { it.size }
            if (total > maxDepth) maxDepth = total
            val delay = if (total >= 32) 0L else 16L
            // Example: with a 16 ms drain pending, the event that brings the total to 32 computes
            // a delay of 0. Since 16 > 0, the pending drain is cancelled and a 0 ms one is
            // scheduled. A pending 0 ms drain is never replaced.
            if (tick == null || tickDelay > delay) {
                tick?.invoke()
                tickDelay = delay
                val postDrain = Runnable {
                    synchronized(lock) {
                        tick = null
                        tickDelay = Long.MAX_VALUE
                    }
                    drain(full = false)
                }
                scheduler.scheduleWithDelay(delay, postDrain)
                tick = { scheduler.cancel(postDrain) }
            }
        }
    }

    /** Delivers queued events in batches of up to 32 (one unbounded batch when [full]) until none are left. */
    fun drain(full: Boolean) {
        while (true) {
            val batch = synchronized(lock) {
                // Returning here stops draining as soon as the pump is detached, even partway
                // through the loop.
                if (!attached) return
                take(full)
            }
            if (batch.isEmpty()) return
            for (item in batch) {
                try {
                    // Delivery runs outside the lock, so `queue` can keep adding events while a
                    // batch is handed out.
                    deliver(mapOf("type" to item.type, "value" to item.payload))
                } catch (e: Throwable) {
                    // A failed delivery drops the event.
                }
            }
            // Every taken item counts as flushed, including items whose delivery threw.
            synchronized(lock) { for (item in batch) flushed[item.lane.ordinal]++ }
            // A partial drain stops once all queues are empty. A full drain loops until `take`
            // returns an empty batch.
            if (!full && synchronized(lock) { queues.sumOf { it.size } } == 0) return
        }
    }

    /** Stops accepting events, cancels the scheduled drain and drops everything queued. */
    fun detach() {
        synchronized(lock) {
            attached = false
            tick?.invoke(); tick = null; tickDelay = Long.MAX_VALUE
            queues.forEachIndexed { i, q ->
                dropped[i] += q.size
                q.clear()
            }
            // Resetting the count gives lane 2 a fresh run after a later attach.
            burst = 0
        }
    }

    /** Lane-1 items taken since lane 2 was last served; lane 2 gets a turn after 8. */
    internal var burst = 0

    private fun take(full: Boolean): ArrayList<Item> {
        val cap = if (full) Int.MAX_VALUE else 32
        val out = ArrayList<Item>(kotlin.math.min(cap, 32))
        // Example: with lane 0 empty, lane 1 holding 20 and lane 2 holding 3, the order is 8
        // lane-1 items, 1 lane-2, 8 lane-1, 1 lane-2, the last 4 lane-1 items and then the final
        // lane-2 item, 23 in all.
        while (out.size < cap) {
            val item = when {
                queues[0].isNotEmpty() -> queues[0].removeFirst()
                burst >= 8 && queues[2].isNotEmpty() -> {
                    burst = 0
                    queues[2].removeFirst()
                }
                queues[1].isNotEmpty() -> {
                    burst++
                    queues[1].removeFirst()
                }
                queues[2].isNotEmpty() -> {
                    burst = 0
                    queues[2].removeFirst()
                }
                else -> break
            }
            out.add(item)
        }
        return out
    }

    internal class Item(val lane: Lane, val type: String, val payload: Any?)

    /**
     * The lanes in drain order, each with the most items it holds before its oldest is dropped.
     * PRIORITY carries commands and replies the UI waits on, STATE the coalescing state pushes
     * (dashboard, settings, ...), BULK the large encoded batches (logs), of which few are worth
     * keeping.
     */
    enum class Lane(val bound: Int) {
        PRIORITY(64),
        STATE(256),
        BULK(16),
    }
}
