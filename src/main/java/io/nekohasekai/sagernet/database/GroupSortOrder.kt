/*
 * The rules of group sorting that need no stored rows: the criteria of one sort, fixed when the
 * order is built from a GroupSortAction and the group's stored sub-criteria; the SortKey each
 * profile is turned into; the strict less-than between two keys; and the keys of the measured
 * inputs (latency, test speeds, traffic). GroupSort turns stored profiles into keys and writes the
 * resulting order. Unknown stored sub-criteria fall back to defaults: LATENCY for the test
 * criterion, TOTAL for traffic and BY_TYPE for the type sort.
 */
package io.nekohasekai.sagernet.database

/**
 * One profile's place under a sort: compared by level first, then number, then text. A missing
 * key stands for a profile that could not be read, and sorts last in both directions.
 */
data class SortKey(
    val missing: Boolean = false,
    val level: Int = 0,
    val number: Double = 0.0,
    val text: String = "",
)

/**
 * The criteria of one sort. [skipCert] is called only for BY_SECURITY, and only here, so changing
 * the skip-certificate setting later does not affect an order that already exists.
 */
class GroupSortOrder(
    action: GroupSortAction,
    testSortBy: Int,
    trafficSortBy: Int,
    typeSortBy: Int,
    skipCert: () -> Boolean,
) {
    /** The method after the type sort was resolved to BY_TYPE or BY_SECURITY. */
    val method: GroupSortMethod

    /** Descending order swaps the operands in every comparison of [less]. */
    val descending: Boolean

    val testBy: TestBy

    val trafficBy: TrafficBy

    /** The skip-certificate setting, read at construction for a security sort, else false. */
    val skipCert: Boolean

    init {
        var method = action.method
        descending = action.descending
        testBy = TestBy.entries.firstOrNull { it.value == testSortBy } ?: TestBy.LATENCY
        trafficBy = TrafficBy.entries.firstOrNull { it.value == trafficSortBy } ?: TrafficBy.TOTAL
        // For the two type-like methods, the group's typeSortBy chooses between BY_SECURITY and
        // BY_TYPE, and an unknown value gives BY_TYPE. Every other method is kept as it is.
        if (method == GroupSortMethod.BY_SECURITY || method == GroupSortMethod.BY_TYPE) {
            val typeBy = TypeBy.entries.firstOrNull { it.value == typeSortBy } ?: TypeBy.BY_TYPE
            method = if (typeBy == TypeBy.BY_SECURITY) {
                GroupSortMethod.BY_SECURITY
            } else {
                GroupSortMethod.BY_TYPE
            }
        }
        this.method = method
        this.skipCert = if (method == GroupSortMethod.BY_SECURITY) {
            skipCert()
        } else {
            false
        }
    }

    /**
     * The key of a latency, test-result or traffic sort; any other method gives every profile the
     * same default key, so [less] returns false for any pair and order is left to the caller.
     */
    fun measuredKey(latency: Int, dlSpeed: String?, ulSpeed: String?, ipOut: String?, rx: Long, tx: Long): SortKey {
        val byLatency = method == GroupSortMethod.BY_LATENCY ||
            (method == GroupSortMethod.BY_TEST_RESULT && testBy == TestBy.LATENCY)
        if (byLatency) {
            // Special values move to fixed large numbers. Example: latencies 120, -2, -5 and 0 sort
            // ascending as 120, 99998, 99999, 100000.
            var latency = latency
            // Untested, failed and other error results sort after every measured latency
            if (latency == 0) {
                latency = 100000
            } else if (latency == -2) {
                latency = 99998
            } else if (latency < 0) {
                latency = 99999
            }
            return SortKey(number = latency.toDouble())
        }
        if (method == GroupSortMethod.BY_TEST_RESULT) {
            // DL_SPEED sorts by download speed and UL_SPEED by upload speed, both converted to bits
            // per second.
            return when (testBy) {
                TestBy.DL_SPEED -> SortKey(number = bitrateToBps(dlSpeed))
                TestBy.UL_SPEED -> SortKey(number = bitrateToBps(ulSpeed))
                TestBy.LATENCY -> SortKey(text = ipOut ?: "")
            }
        }
        if (method == GroupSortMethod.BY_TRAFFIC) {
            return when (trafficBy) {
                TrafficBy.TOTAL -> SortKey(number = (rx + tx).toDouble())
                TrafficBy.RX -> SortKey(number = rx.toDouble())
                TrafficBy.TX -> SortKey(number = tx.toDouble())
            }
        }
        return SortKey()
    }

    /**
     * A strict less-than that compares level first, then number, then text.
     */
    fun less(key: SortKey, other: SortKey): Boolean {
        // Keys without an entity always sort last
        if (key.missing != other.missing) {
            // If only one key is missing, the result is true exactly when the other key is the missing
            // one.
            return other.missing
        }
        // Descending order swaps the operands in every comparison. Example: ascending less(50, 80) is
        // true, descending less(80, 50) is true, and fully equal keys give false in both modes.
        return if (descending) {
            when {
                other.level != key.level -> other.level < key.level
                other.number == key.number -> other.text < key.text
                else -> other.number < key.number
            }
        } else {
            when {
                key.level != other.level -> key.level < other.level
                key.number == other.number -> key.text < other.text
                else -> key.number < other.number
            }
        }
    }

    /** [items] in this order; items with equal keys keep their relative order. */
    fun <T> sorted(items: List<T>, key: (T) -> SortKey): List<T> =
        items.map { it to key(it) }
            .sortedWith { a, b -> if (less(a.second, b.second)) -1 else if (less(b.second, a.second)) 1 else 0 }
            .map { it.first }

    /**
     * Moves only the [moved] items to their place among the others, which keep their order. Each
     * one goes before the first other item it is less than, so after any equal ones. Example: with
     * latencies 40, 90, 300 in place, a new 90 lands between the old 90 and 300.
     */
    fun <T> reposition(items: List<T>, moved: (T) -> Boolean, key: (T) -> SortKey): List<T> {
        val keyed = items.map { it to key(it) }
        val placed = keyed.filterNot { moved(it.first) }.toMutableList()
        for (entry in keyed.filter { moved(it.first) }) {
            val at = placed.indexOfFirst { less(entry.second, it.second) }
            placed.add(if (at < 0) placed.size else at, entry)
        }
        return placed.map { it.first }
    }

    companion object {
        private val BITRATE = Regex("""([0-9]+(?:\.[0-9]+)?)\s*([kKmMgGtT]?)(?:bps|bit/s)?""")

        /**
         * A speed as the core reports it, such as "12.5 Mbps" or "800 Kbps", in bits per second
         * (decimal prefixes: 12.5 Mbps is 12 500 000). A bare number is already bits per second.
         * Anything else, such as the "N/A" of a failed test or an empty string, is 0, so it
         * sorts with the slowest.
         */
        fun bitrateToBps(text: String?): Double {
            val match = BITRATE.matchEntire(text?.trim() ?: return 0.0) ?: return 0.0
            val scale = when (match.groupValues[2].lowercase()) {
                "k" -> 1e3
                "m" -> 1e6
                "g" -> 1e9
                "t" -> 1e12
                else -> 1.0
            }
            return match.groupValues[1].toDouble() * scale
        }
    }
}
