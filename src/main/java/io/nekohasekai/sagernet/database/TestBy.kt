/*
 * Which test result BY_TEST_RESULT orders by. [value] is what a group stores in its testSortBy
 * field; a stored value that matches no entry is read as LATENCY.
 */
package io.nekohasekai.sagernet.database

enum class TestBy(val value: Int) {
    LATENCY(0),
    DL_SPEED(1),
    UL_SPEED(2),
}
