/*
 * The ways a group's profiles can be ordered. Each method reads one input of a profile (its stored
 * config, its last test result or its traffic counters), so a change of that input, or a change of
 * the group's members, is what can put a sorted group out of order.
 */
package io.nekohasekai.sagernet.database

enum class GroupSortMethod(private val input: SortInput) {
    BY_TEST_RESULT(SortInput.TEST_RESULT),
    BY_SECURITY(SortInput.CONFIG),
    BY_LATENCY(SortInput.TEST_RESULT),
    BY_TYPE(SortInput.CONFIG),
    BY_TRAFFIC(SortInput.TRAFFIC),
    BY_NAME(SortInput.CONFIG),
    BY_ADDRESS(SortInput.CONFIG);

    /**
     * Whether a change of [changed] can move profiles under this method. New members have to be
     * placed under every method; a new latency moves profiles under BY_LATENCY but not BY_NAME.
     */
    fun drawsOn(changed: SortInput): Boolean = changed == SortInput.MEMBERSHIP || changed == input
}
