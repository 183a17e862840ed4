/*
 * The mutable state of one test session, owned by TestSessionClient and changed only while its
 * lock is held. Results fold into rows keyed by profile id; snapshot() turns the whole model into
 * the immutable TestUiState the panel shows. The ranking is rebuilt only when rankingDirty says a
 * result or a name changed, since sorting every publish would cost more than the rest together.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.bg.test.ProbeResult

class TestSessionModel(
    val kind: Int,
    val scopeLabel: String,
    val groupId: Long,
    val testCurrent: Boolean,
    /** Increases with every session, so the UI tells two runs apart. */
    val session: Long,
    val startedAt: Long = System.currentTimeMillis(),
) {
    var speedMode = 0
    var running = true
    var preparing = true
    var stopping = false
    var cancelled = false
    var failure = TestFailure.NONE
    var finishedAt = 0L
    val rows = LinkedHashMap<Long, RowState>()
    val names = HashMap<Long, String>()
    val removed = LinkedHashSet<Long>()
    /** Profiles whose probe only reached the server without a full round trip. */
    val connectOnly = HashSet<Long>()
    var rankingDirty = true
    private var ranking = emptyList<RankedResult>()

    /** The profile whose speed test is running now, named once its profile name is known. */
    var live: Live? = null

    class Live(val profileId: Long, var name: String, var snapshot: SpeedLive? = null)

    /** Queues a row per profile; ids already removed stay out. */
    fun queue(ids: Collection<Long>) {
        for (id in ids) if (id !in removed) rows[id] = RowState(RowPhase.QUEUED)
    }

    fun markTesting(ids: Collection<Long>) {
        for (id in ids) rows[id]?.takeIf { it.phase == RowPhase.QUEUED }?.let { rows[id] = it.copy(phase = RowPhase.TESTING) }
    }

    /**
     * Folds one probe result into its row. A result without an error and with a latency above 0
     * passes; anything else fails with its error text ("timeout" when the core gave none).
     */
    fun apply(result: ProbeResult) {
        val id = result.profileId
        if (id in removed) return
        val ok = result.error.isNullOrEmpty() && result.latency > 0
        rows[id] = RowState(
            phase = RowPhase.DONE,
            latency = if (ok) result.latency else 0,
            error = if (ok) "" else result.error?.ifEmpty { null } ?: "timeout",
            country = result.country.orEmpty(),
            ip = result.ip.orEmpty(),
            ok = ok,
            failed = !ok,
        )
        if (ok && result.connectOnly && !result.measured) connectOnly.add(id) else connectOnly.remove(id)
        rankingDirty = true
    }

    /**
     * Ends the session: rows that never got a result are DONE without ok or failed, which the
     * panel shows as aborted.
     */
    fun finish(failure: TestFailure) {
        for ((id, row) in rows) if (row.phase != RowPhase.DONE) rows[id] = row.copy(phase = RowPhase.DONE)
        if (this.failure == TestFailure.NONE) this.failure = failure
        running = false
        preparing = false
        stopping = false
        finishedAt = System.currentTimeMillis()
    }

    fun snapshot(): TestUiState {
        val visible = rows.filterKeys { it !in removed }
        val passed = visible.filterValues { it.ok }
        if (rankingDirty) {
            ranking = passed.entries.sortedBy { it.value.latency }.map { (id, row) ->
                RankedResult(id, names[id].orEmpty(), row.latency, row.dlSpeed, row.ulSpeed, 0.0, 0.0, row.country)
            }
            rankingDirty = false
        }
        // Bin i counts latencies up to EDGES[i]; the last bin takes everything above the top edge.
        val bins = IntArray(LatencyHistogram.BIN_COUNT)
        for (row in passed.values) {
            val index = LatencyHistogram.EDGES.indexOfFirst { row.latency <= it }
            bins[if (index < 0) bins.size - 1 else index]++
        }
        val failedCount = visible.values.count { it.failed }
        return TestUiState(
            kind = kind,
            scopeLabel = scopeLabel,
            running = running,
            cancelled = cancelled,
            total = visible.size,
            done = visible.values.count { it.phase == RowPhase.DONE },
            ok = passed.size,
            failed = failedCount,
            testing = visible.values.count { it.phase == RowPhase.TESTING },
            preparing = preparing,
            stopping = stopping,
            failure = failure,
            groupId = groupId,
            testCurrent = testCurrent,
            speedMode = speedMode,
            session = session,
            startedAt = startedAt,
            finishedAt = finishedAt,
            rows = LinkedHashMap(visible),
            histogram = LatencyHistogram(bins.toList(), failedCount, passed.keys.count { it in connectOnly }),
            ranking = ranking.filter { it.profileId !in removed },
            rankable = !running && passed.isNotEmpty(),
            countries = passed.values.map { it.country }.filter { it.isNotEmpty() }
                .groupingBy { it }.eachCount().map { CountryCount(it.key, it.value) }.sortedByDescending { it.count },
            distinctIps = passed.values.map { it.ip }.filter { it.isNotEmpty() }.distinct().size,
            speed = live?.snapshot,
            removed = LinkedHashSet(removed),
        )
    }
}
