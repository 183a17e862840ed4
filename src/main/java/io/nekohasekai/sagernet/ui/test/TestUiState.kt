/*
 * Immutable snapshot of the test panel that TestSessionClient publishes; HostActions.testState
 * turns it into the testSession event map. The no-argument form is the idle panel: nothing run,
 * no rows. A new session gets a new session number, so two runs with equal counts still differ.
 */
package io.nekohasekai.sagernet.ui.test

data class TestUiState(
    val kind: Int = 0,                    // 0 = URL test, 2 = speed test
    val scopeLabel: String = "",
    val running: Boolean = false,
    val cancelled: Boolean = false,
    val total: Int = 0,
    val done: Int = 0,
    val ok: Int = 0,
    val failed: Int = 0,
    val testing: Int = 0,
    val preparing: Boolean = false,
    val stopping: Boolean = false,
    val failure: TestFailure = TestFailure.NONE,
    val groupId: Long = 0L,
    val testCurrent: Boolean = false,
    val speedMode: Int = 0,
    val session: Long = 0L,
    val startedAt: Long = 0L,
    val finishedAt: Long = 0L,
    val rows: Map<Long, RowState> = emptyMap(),
    val histogram: LatencyHistogram = LatencyHistogram(),
    val ranking: List<RankedResult> = emptyList(),
    val rankable: Boolean = false,
    val countries: List<CountryCount> = emptyList(),
    val distinctIps: Int = 0,
    val speed: SpeedLive? = null,
    val testingProgress: TestingProgress? = null,
    val removed: Set<Long> = emptySet(),
)
