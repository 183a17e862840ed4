package io.nekohasekai.sagernet.ui.test

/** One node row in the host's sheet. */
data class RowState(
    val phase: RowPhase,
    val latency: Int = 0,                 // ms
    val error: String = "",
    val dlSpeed: String = "",
    val ulSpeed: String = "",
    val country: String = "",             // exit country
    val ip: String = "",                  // exit IP
    val ok: Boolean = false,
    val failed: Boolean = false,
)
