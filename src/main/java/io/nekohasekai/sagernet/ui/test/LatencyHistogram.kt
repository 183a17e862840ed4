/*
 * Holds latency counts per bin plus failed and connect-only totals; the no-argument constructor
 * gives BIN_COUNT zero bins, that is 15 for the 14 edges, and zero totals.
 */
package io.nekohasekai.sagernet.ui.test

/** Latency distribution for the chart, in fixed bins. */
data class LatencyHistogram(
    val bins: List<Int>,       // count per bin
    val failed: Int,
    val connectOnly: Int,
) {
    constructor() : this(List(BIN_COUNT) { 0 }, 0, 0)

    companion object {
        /** Bin boundaries in ms; there is one more bin than edges. */
        val EDGES = intArrayOf(20, 40, 60, 80, 100, 140, 180, 220, 260, 300, 500, 700, 1000, 2000)
        val BIN_COUNT = EDGES.size + 1
    }
}
