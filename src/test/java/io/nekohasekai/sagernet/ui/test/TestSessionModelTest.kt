/*
 * The test session's folding rules: a result passes only without an error and with a latency,
 * rows without a result end as aborted (DONE, neither ok nor failed), removed ids leave the panel,
 * and the histogram, ranking and country counts come from passing rows only.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.bg.test.ProbeResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TestSessionModelTest {
    @Test
    fun resultsFoldIntoCountsAndAbortedRows() {
        val model = TestSessionModel(0, "", 0L, false, 1L)
        model.queue(listOf(1L, 2L, 3L, 4L))
        model.apply(ProbeResult(1L, 50, "1.1.1.1", "DE", null, true, false))
        model.apply(ProbeResult(2L, 0, "", "", null, false, false))
        model.apply(ProbeResult.failed(3L, "refused"))
        model.removed.add(4L)
        model.finish(TestFailure.NONE)
        val s = model.snapshot()
        assertFalse(s.running)
        assertEquals(listOf(3, 3, 1, 2), listOf(s.total, s.done, s.ok, s.failed))
        assertEquals("timeout", s.rows[2L]!!.error)
        assertEquals(1, s.histogram.bins[2])
        assertEquals(listOf(1L), s.ranking.map { it.profileId })
        assertEquals(listOf(CountryCount("DE", 1)), s.countries)
    }

    @Test
    fun rowWithoutResultIsAborted() {
        val model = TestSessionModel(0, "", 0L, false, 2L)
        model.queue(listOf(7L))
        model.markTesting(listOf(7L))
        model.finish(TestFailure.NONE)
        val row = model.snapshot().rows.getValue(7L)
        assertEquals(RowPhase.DONE, row.phase)
        assertFalse(row.ok || row.failed)
    }
}
