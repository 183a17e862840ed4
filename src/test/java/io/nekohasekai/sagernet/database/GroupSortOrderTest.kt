/*
 * Tests the rules group sorting rests on: where untested and failed latencies go, how speed
 * strings become bits per second, what the descending flag and missing keys do, how stored
 * sub-criteria are resolved, and that repositioning moves only the changed entries. Plain JUnit.
 */
package io.nekohasekai.sagernet.database

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupSortOrderTest {
    private fun order(method: GroupSortMethod, descending: Boolean = false, testBy: Int = 0, typeBy: Int = 0, skipCert: () -> Boolean = { false }) =
        GroupSortOrder(GroupSortAction(method, descending), testBy, 0, typeBy, skipCert)

    private fun GroupSortOrder.byLatency(latencies: List<Int>) =
        sorted(latencies) { measuredKey(it, "", "", null, 0, 0) }

    @Test
    fun latencyPutsMeasuredFirstThenFailedThenUntested() {
        // -2 and the other negatives are failures, 0 is untested.
        assertEquals(listOf(40, 120, -2, -5, 0), order(GroupSortMethod.BY_LATENCY).byLatency(listOf(0, 120, -5, -2, 40)))
        // BY_TEST_RESULT with an unknown stored criterion falls back to latency.
        assertEquals(listOf(40, 120, -2), order(GroupSortMethod.BY_TEST_RESULT, testBy = 9).byLatency(listOf(-2, 120, 40)))
        // Descending swaps every comparison, so untested comes first.
        assertEquals(listOf(0, -5, -2, 120, 40), order(GroupSortMethod.BY_LATENCY, true).byLatency(listOf(40, -2, 0, 120, -5)))
    }

    @Test
    fun missingKeysStayLastInBothDirections() {
        for (descending in listOf(false, true)) {
            val order = order(GroupSortMethod.BY_NAME, descending)
            assertTrue(order.less(SortKey(text = "z"), SortKey(missing = true)))
            assertFalse(order.less(SortKey(missing = true), SortKey(text = "a")))
        }
        // Level decides before number and text.
        assertTrue(order(GroupSortMethod.BY_SECURITY).less(SortKey(level = 1, number = 9.0), SortKey(level = 2, text = "a")))
    }

    @Test
    fun speedStringsBecomeBitsPerSecond() {
        assertEquals(12_500_000.0, GroupSortOrder.bitrateToBps("12.5 Mbps"), 0.0)
        assertEquals(800_000.0, GroupSortOrder.bitrateToBps("800Kbps"), 0.0)
        assertEquals(2e9, GroupSortOrder.bitrateToBps(" 2 Gbps "), 0.0)
        assertEquals(0.0, GroupSortOrder.bitrateToBps("N/A"), 0.0)
        // Stored UL_SPEED picks the upload column; descending puts the fastest first.
        val order = order(GroupSortMethod.BY_TEST_RESULT, true, TestBy.UL_SPEED.value)
        val speeds = listOf("900 Kbps" to "N/A", "1 Kbps" to "3 Mbps", "5 Mbps" to "1 Mbps")
        assertEquals(listOf("3 Mbps", "1 Mbps", "N/A"), order.sorted(speeds) { order.measuredKey(0, it.first, it.second, null, 0, 0) }.map { it.second })
    }

    @Test
    fun typeSortResolvesAndReadsSkipCertOnlyForSecurity() {
        var reads = 0
        val security = order(GroupSortMethod.BY_TYPE, typeBy = TypeBy.BY_SECURITY.value) { reads++; true }
        assertEquals(GroupSortMethod.BY_SECURITY, security.method)
        assertTrue(security.skipCert)
        val type = order(GroupSortMethod.BY_SECURITY, typeBy = 7) { reads++; true }
        assertEquals(GroupSortMethod.BY_TYPE, type.method)
        assertEquals(1, reads)
    }

    @Test
    fun repositionMovesOnlyTheChangedEntries() {
        val order = order(GroupSortMethod.BY_LATENCY)
        // 300 stays before 40 although out of order: only the moved entries are placed.
        val items = listOf(90 to false, 300 to false, 40 to false, 0 to true, 90 to true)
        val placed = order.reposition(items, { it.second }) { order.measuredKey(it.first, "", "", null, 0, 0) }
        assertEquals(listOf(90 to false, 90 to true, 300 to false, 40 to false, 0 to true), placed)
    }

    @Test
    fun methodsDrawOnTheirInputAndMembership() {
        assertTrue(GroupSortMethod.BY_NAME.drawsOn(SortInput.MEMBERSHIP))
        assertTrue(GroupSortMethod.BY_LATENCY.drawsOn(SortInput.TEST_RESULT))
        assertFalse(GroupSortMethod.BY_NAME.drawsOn(SortInput.TEST_RESULT))
        assertFalse(GroupSortMethod.BY_TRAFFIC.drawsOn(SortInput.CONFIG))
    }
}
