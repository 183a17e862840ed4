/*
 * The two dispatchers the Flutter bridge encodes its wire events on. Each runs one task at a time
 * over the Default pool, in the order the tasks were dispatched, so events sent through one of
 * them reach the event pump in the order they were produced. They are separate so that a large
 * bulk payload (a profile list of thousands of nodes, a logcat batch) being encoded never holds
 * back the small UI-state events (visibility flags, dashboard re-emits) behind it.
 */
package io.alrinix.bridge

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Process-wide wire dispatchers, shared by every bridge instance so that a bridge recreated with
 * a new Flutter engine keeps the same ordering as the one before it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
object BridgeThreads {
    /**
     * UI-state changes and their re-emits. Serial, so a visibility flag set and the emit that
     * follows it cannot overtake one another: hidden-then-visible re-emits after the flag flips.
     */
    val uiWire: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Large payload emits launched by emitBulk. Serial, so two bulk events of one name arrive in
     * the order they were launched and the later one is the one the UI keeps.
     */
    val bulkWire: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
}
