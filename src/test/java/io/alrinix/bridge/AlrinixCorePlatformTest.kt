package io.alrinix.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J41: the core's platform requests always answer a string. */
@RunWith(RobolectricTestRunner::class)
class AlrinixCorePlatformTest {
    @Test
    fun answersKnownUnknownAndFailingRequests() {
        assertEquals("true", AlrinixCorePlatform.platformRequest("use_platform_auto_detect_interface_control", ""))
        assertEquals("unknown platform_request method: nope", AlrinixCorePlatform.platformRequest("nope", ""))
        // No VpnService runs: open_tun reports -1 instead of throwing.
        assertEquals("-1", AlrinixCorePlatform.platformRequest("open_tun", "{\"options\":1}"))
        // A malformed DNS message (one Base64 character ends no quantum; Android skips mere
        // non-alphabet characters) fails into the redacted failure text.
        val failed = AlrinixCorePlatform.platformRequest("dns_exchange", "{\"ctx\":1,\"message\":\"A\"}")
        assertTrue(failed, failed.startsWith("platform_request failed: dns_exchange: ") && failed.endsWith("(IllegalArgumentException)"))
    }
}
