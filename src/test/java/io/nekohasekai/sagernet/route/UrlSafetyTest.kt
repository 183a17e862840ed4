/*
 * Tests the user URL check: a host written with its trailing root dot is the same host, so
 * "localhost." is refused as this device.
 */
package io.nekohasekai.sagernet.route

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UrlSafetyTest {
    @Test
    fun aTrailingDotDoesNotHideTheLocalHost() {
        val refused = assertThrows(IllegalArgumentException::class.java) { UrlSafety.requirePublicHttp("http://localhost./admin") }
        assertEquals("the URL points at \"localhost\", which is this device", refused.message)
    }
}
