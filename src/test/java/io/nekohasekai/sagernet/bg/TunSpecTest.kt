/*
 * Checks how TunSpec reads a JSON tun spec, running under a plain Application so that none of the
 * app's own start-up runs.
 */
package io.nekohasekai.sagernet.bg

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TUN spec's address lists as openTunJson reads them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TunSpecTest {
    @Test
    fun readsPrefixesArraysAndSingleStrings() {
        val spec = TunSpec(JSONObject("""{"inet4Address":["172.19.0.1/30"],"inet6Address":"fdfe::1","excludePackage":["", "a.b"]}"""))
        val v4 = spec.prefixes("inet4Address").single()
        assertEquals("172.19.0.1" to 30, v4.address to v4.prefix)
        // A bare string with no "/n" suffix counts as a one-item list, and an IPv6 address takes
        // the full 128-bit prefix.
        assertEquals(128, spec.prefixes("inet6Address").single().prefix)
        // The empty package name is dropped.
        assertEquals(listOf("a.b"), spec.strings("excludePackage"))
        // An absent key reads as an empty list.
        assertEquals(emptyList<String>(), spec.strings("includePackage"))
    }
}
