/*
 * Holds one snapshot of a speed test as filled in by querySpeedTest, with speeds kept as strings
 * and byte counts as longs.
 */
package io.alrinix.core

data class SpeedTest(
    val tag: String,
    val dlSpeed: String,
    val ulSpeed: String,
    val latency: Int,
    val serverName: String,
    val serverCountry: String,
    val error: String,
    val cancelled: Boolean,
    val dlBytes: Long,
    val ulBytes: Long,
    val running: Boolean,
)
