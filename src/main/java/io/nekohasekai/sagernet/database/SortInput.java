/*
 * Four inputs a sort can draw on; ordinal order follows the declaration order, from MEMBERSHIP to
 * TRAFFIC.
 */
package io.nekohasekai.sagernet.database;

public enum SortInput {

    MEMBERSHIP,
    CONFIG,
    TEST_RESULT,
    TRAFFIC;
}
