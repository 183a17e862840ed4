package io.alrinix.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J41: the core's platform requests always answer a string. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AlrinixCorePlatformTest {
    @Test
    fun answersKnownUnknownAndFailingRequests() {
        assertEquals("true", AlrinixCorePlatform.platformRequest("use_platform_auto_detect_interface_control", ""))
        assertEquals("unknown platform_request method: nope", AlrinixCorePlatform.platformRequest("nope", ""))
        // No VpnService runs: open_tun reports -1 instead of throwing.
        assertEquals("-1", AlrinixCorePlatform.platformRequest("open_tun", "{\"options\":1}"))
        // A malformed DNS message fails into the redacted failure text.
        assertTrue(AlrinixCorePlatform.platformRequest("dns_exchange", "{\"ctx\":1,\"message\":\"%%\"}")
            .startsWith("platform_request failed: dns_exchange: "))
    }
}
