/*
 * Which traffic counter BY_TRAFFIC orders by: the sum of both directions, received bytes (rx) or
 * sent bytes (tx). [value] is what a group stores in its trafficSortBy field; a stored value that
 * matches no entry is read as TOTAL.
 */
package io.nekohasekai.sagernet.database

enum class TrafficBy(val value: Int) {
    TOTAL(0),
    RX(1),
    TX(2),
}
