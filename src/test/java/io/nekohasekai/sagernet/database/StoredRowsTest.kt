/*
 * Tests the rules of the stored profile and group rows: a latency is recorded with its time, a
 * group is a subscription by its URL and falls back to the URL's host or its id for a name, the
 * subscription options keep keys this side does not read, and saved header text is read back
 * into metadata. Plain JUnit: org.json comes with the Android jar.
 */
package io.nekohasekai.sagernet.database

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoredRowsTest {
    @Test
    fun recordLatencySetsLatencyAndItsTime() {
        val profile = ProxyEntity(3L, "vless", null, "")
        val before = System.currentTimeMillis()
        profile.recordLatency(-1)
        assertEquals(-1, profile.latency)
        assertTrue(profile.latencyAt in before..System.currentTimeMillis())
    }

    @Test
    fun groupIsSubscriptionByUrlAndNamesItselfByHostOrId() {
        assertFalse(ProxyGroup(id = 7L, url = " ").isSubscription())
        assertEquals("Group 7", ProxyGroup(id = 7L).displayName())
        val sub = ProxyGroup(id = 8L, url = "https://www.example.com/sub?token=x")
        assertTrue(sub.isSubscription())
        assertEquals("example.com", sub.displayName())
        assertEquals("Home", sub.copy(name = "Home").displayName())
    }

    @Test
    fun subOptionsKeepUnknownKeysAndFallBackOnBadJson() {
        val options = ProxyGroup.SubOptions.parse("""{"userAgent":"x","respectServerInterval":true}""")
        options.updateInterval = 60
        val stored = JSONObject(options.toJsonString())
        assertEquals("x", stored.getString("userAgent"))
        assertEquals(60, stored.getInt("updateInterval"))
        assertEquals(true, options.respectServerInterval)
        val broken = ProxyGroup.SubOptions.parse("{not json")
        assertEquals(0, broken.updateInterval)
        assertNull(broken.respectServerInterval)
        assertEquals(ProxyGroup.SubOptions.parse("{}"), ProxyGroup.SubOptions.parse(null))
    }

    @Test
    fun parseHeaderReadsTrafficAndProviderLines() {
        val bare = SubUserInfo.parseHeader("upload=10; download=20; total=1.5E3; expire=1700000000; junk")
        assertEquals(SubUserInfo(10L, 20L, 1500L, 1700000000L, hasQuota = true, valid = true), bare)
        val named = SubUserInfo.parseHeader(
            "subscription-userinfo: upload=1\nprofile-update-interval: 12\nprofile-title: Mine\nx-other: 5",
        )
        assertEquals(12, named.serverInterval)
        assertEquals("Mine", named.title)
        assertEquals(1L, named.upload)
        assertFalse(named.hasQuota)
        assertEquals(SubUserInfo(), SubUserInfo.parseHeader(" "))
    }
}
