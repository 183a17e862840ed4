/*
 * Drives EventPump with a recording sink and checks three things. Events queued before attached is
 * set never arrive, and a scheduled drain has not run 10 ms after queuing but has run by 20 ms. A
 * full drain sends the priority lane first, then state items, with bulk given one turn after every
 * eight state items. A lane pushed past its bound loses its oldest entry.
 */
package io.alrinix.bridge

import android.app.Application
import android.os.Looper
import androidx.work.impl.DefaultRunnableScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventPumpTest {
    private val delivered = ArrayList<Map<String, Any?>>()
    /**
     * Each delivered map is appended to the list. The drain is posted through
     * DefaultRunnableScheduler, so idling the main looper in the test is what makes a scheduled
     * drain run.
     */
    private val pump = EventPump(DefaultRunnableScheduler()) { delivered.add(it) }

    @Test
    fun nothingIsDeliveredBeforeAttachAndDrainWaitsSixteenMillis() {
        // This event is queued while the pump is detached, and it is dropped rather than held:
        // only "dashboard" shows up after attaching.
        pump.queue("early", 1, EventPump.Lane.STATE, binary = false)
        pump.attached = true
        pump.queue("dashboard", 2, EventPump.Lane.STATE, binary = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertTrue(delivered.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // A delivered event is a map holding the queued name under "type" and the payload under
        // "value".
        assertEquals(listOf(mapOf("type" to "dashboard", "value" to 2)), delivered)
    }

    @Test
    fun priorityGoesFirstBulkGetsATurnAfterEightStateItemsAndFullLanesDropTheOldest() {
        pump.attached = true
        // Trace: p is priority, so it goes first. Then s0 to s7 (eight state items), then b takes
        // its turn, and the remaining s8 and s9 follow.
        repeat(10) { pump.queue("s$it", it, EventPump.Lane.STATE, binary = false) }
        pump.queue("b", null, EventPump.Lane.BULK, binary = false)
        pump.queue("p", null, EventPump.Lane.PRIORITY, binary = false)
        pump.drain(full = true)
        assertEquals(
            listOf("p", "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "b", "s8", "s9"),
            delivered.map { it["type"] },
        )

        delivered.clear()
        // This queues bound + 1 items, so one is over the limit. The oldest, bulk0, is the one
        // dropped, which leaves bulk1 at the head.
        repeat(EventPump.Lane.BULK.bound + 1) { pump.queue("bulk$it", null, EventPump.Lane.BULK, binary = false) }
        pump.drain(full = true)
        assertEquals(EventPump.Lane.BULK.bound, delivered.size)
        assertEquals("bulk1", delivered.first()["type"])
    }
}
