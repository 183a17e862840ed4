/*
 * One traffic snapshot as the service notification shows it: rates in bytes per second through
 * the proxy and direct, and the byte totals since the start. The UI reports it (state.stats), the
 * bridge keeps the last one to skip unchanged reports, and ServiceNotification renders it.
 */
package io.nekohasekai.sagernet.aidl

data class SpeedDisplayData(
    val txRateProxy: Long,
    val rxRateProxy: Long,
    val txRateDirect: Long,
    val rxRateDirect: Long,
    val txTotal: Long,
    val rxTotal: Long,
)
