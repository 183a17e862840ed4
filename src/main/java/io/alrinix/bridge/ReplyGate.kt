/*
 * A one-shot guard for a call that several paths may try to finish: a channel reply, an error, a
 * notImplemented, a synchronous send failure, an owner change or the caller's cancellation. Each
 * path calls claim() and goes on only when it gets true; the first claim wins and every later one
 * gets false, from whichever thread it comes. A coroutine resumed through the gate is thus resumed
 * at most once, and a reply that arrives after a cancellation is dropped.
 */
package io.alrinix.bridge

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets exactly one of several racing completions through. Not reusable: once claimed it stays
 * claimed.
 */
class ReplyGate {
    private val claimed = AtomicBoolean(false)

    /**
     * True for the first caller only. The compare-and-set makes two threads claiming at the same
     * moment (a Flutter reply on the main thread and a cancellation on a worker) see one winner.
     */
    fun claim(): Boolean = claimed.compareAndSet(false, true)

    /** Whether some path has already claimed the gate, so the call is finished or abandoned. */
    val settled: Boolean
        get() = claimed.get()
}
