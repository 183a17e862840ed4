package io.nekohasekai.sagernet.ui.test

/** A finished row for the leaderboard and the picker. */
data class RankedResult(
    val profileId: Long,
    val name: String,
    val latency: Int,
    val dlSpeed: String,
    val ulSpeed: String,
    val dlBps: Double,
    val ulBps: Double,
    val country: String,       // exit country, ISO, or empty
)
