/*
 * Immutable snapshot of one profile's speed test in progress, with current rates, byte totals,
 * ping, the server used and a finished flag.
 */
package io.nekohasekai.sagernet.ui.test

data class SpeedLive(
    val profileId: Long,
    val name: String,                       // profile name
    val stage: String,
    val dlBps: Double,
    val ulBps: Double,
    val dlBytes: Long,                      // running totals this test
    val ulBytes: Long,
    val pingMs: Long,                       // in-test latency
    val server: String,                     // server host
    val serverCountry: String,              // where that server answered from
    val finished: Boolean,
    val samples: List<SpeedSample>,
)
