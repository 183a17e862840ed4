/*
 * A URL test as a command asks for it: the profiles, whether the single target is the running
 * profile (then it is tested through the tunnel), the panel's scope label, the test URL and the
 * per-probe timeout. AlrinixCommands.urlTestSpec fills it from the test settings.
 */
package io.nekohasekai.sagernet.bg.test

class TestSpec(
    val kind: Int,
    val profileIds: LongArray,
    val testCurrent: Boolean,
    /** True when the probe goes through the running tunnel rather than a test instance. */
    val viaTunnel: Boolean,
    val scopeLabel: String,
    val url: String,
    val timeoutMs: Int,
)
