/*
 * Tests the two guards the bridge's replies and events rest on: a ReplyGate lets exactly one of
 * many racing completions through, and each BridgeThreads dispatcher runs its tasks one at a time
 * in the order they were dispatched. Plain JUnit: nothing here needs Android.
 */
package io.alrinix.bridge

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class BridgeGuardsTest {
    @Test
    fun replyGateLetsOneOfManyRacingRepliesThrough() {
        val pool = Executors.newFixedThreadPool(8)
        try {
            repeat(200) {
                val gate = ReplyGate()
                assertFalse(gate.settled)
                val start = CountDownLatch(1)
                val winners = AtomicInteger()
                val done = CountDownLatch(8)
                // Eight paths (reply, error, cancellation...) claim at the same moment.
                repeat(8) {
                    pool.execute {
                        start.await()
                        if (gate.claim()) winners.incrementAndGet()
                        done.countDown()
                    }
                }
                start.countDown()
                assertTrue(done.await(5, TimeUnit.SECONDS))
                assertEquals(1, winners.get())
                assertTrue(gate.settled)
                assertFalse(gate.claim())
            }
        } finally {
            pool.shutdownNow()
        }
    }

    @Test
    fun wireDispatchersRunTasksSeriallyInDispatchOrder() = runBlocking {
        for (dispatcher in listOf(BridgeThreads.uiWire, BridgeThreads.bulkWire)) {
            val seen = mutableListOf<Int>()
            val inside = AtomicInteger()
            val overlaps = AtomicInteger()
            val jobs = (0 until 100).map { i ->
                launch(dispatcher) {
                    if (inside.incrementAndGet() > 1) overlaps.incrementAndGet()
                    Thread.sleep(if (i % 10 == 0) 2L else 0L)
                    seen += i
                    inside.decrementAndGet()
                }
            }
            jobs.forEach { it.join() }
            assertEquals(0, overlaps.get())
            assertEquals((0 until 100).toList(), seen)
        }
    }
}
