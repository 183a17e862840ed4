/*
 * Tests the setting descriptors against a real settings document in a temporary directory: a
 * typed write reads back from settings.json after the cache drops, an absent key and an
 * unparsable one answer the default (through the descriptor and through the store's defaults),
 * and the list forms keep their elements. Plain JUnit.
 */
package io.nekohasekai.sagernet.database

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.io.File

class SettingsRegistryTest {
    @get:Rule
    val documents = MountedDocuments()


    /**
     * Reads settings.json directly, without the store's cache, from its "rows" array of key/value
     * objects. It answers the value of the first row with that key, or null if no row has it.
     */
    private fun onDisk(key: String): String? {
        val rows = JSONObject(File(documents.dir, "settings.json").readText()).getJSONArray("rows")
        return (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.getString("key") == key }?.getString("value")
    }

    @Test
    fun typedWritesReadBackFromTheDocument() {
        SettingsRegistry.VPN_MTU.value = 9000
        SettingsRegistry.CURRENT_GROUP.setValue(42L)
        SettingsRegistry.VPN_PRIVATE_RANGES.value = listOf("10.0.0.0/8", "fc00::/7")
        SettingsRegistry.WARP_RESERVED.value = listOf(0, 0, 7)
        SettingsRegistry.NOTIFICATION_ACTIONS.value = listOf("stop", "reset")
        // After the caches drop, every read below comes from the file rather than from what the
        // writes left in memory.
        documents.dropCaches()
        assertEquals("9000", onDisk("vpn_mtu"))
        // The notification actions are stored as JSON array text, unlike the other list settings.
        assertEquals("""["stop","reset"]""", onDisk("notificationActions"))
        assertEquals(9000, SettingsRegistry.VPN_MTU.getValue())
        // CURRENT_GROUP is read back through read(store) with the registry's own store, a second
        // route beside value and getValue.
        assertEquals(42L, SettingsRegistry.CURRENT_GROUP.read(SettingsRegistry.store))
        assertEquals(listOf("10.0.0.0/8", "fc00::/7"), SettingsRegistry.VPN_PRIVATE_RANGES.value)
        assertEquals(listOf(0, 0, 7), SettingsRegistry.WARP_RESERVED.value)
        assertEquals(listOf("stop", "reset"), SettingsRegistry.NOTIFICATION_ACTIONS.value)
    }

    @Test
    fun absentAndUnparsableKeysAnswerTheDefault() {
        assertEquals(1500, SettingsRegistry.VPN_MTU.value)
        // The store answers "1500" for vpn_mtu though nothing was written, so the default is held
        // in the store as well as in the descriptor. An unknown key gets the caller's null.
        assertEquals("1500", SettingsRegistry.store.getString("vpn_mtu", null))
        assertEquals(null, SettingsRegistry.store.getString("no_such_key", null))
        // The raw writes skip the descriptors' encoding. "abc" then reads as the default 1500, and
        // "1\nx" as an empty list rather than just the good element. "not json" gives the three
        // default actions, and "1" reads as true.
        SettingsRegistry.store.putString("vpn_mtu", "abc")
        SettingsRegistry.store.putString("warp_reserved", "1\nx")
        SettingsRegistry.store.putString("notificationActions", "not json")
        SettingsRegistry.store.putString("vpn_ipv6", "1")
        assertEquals(1500, SettingsRegistry.VPN_MTU.value)
        assertEquals(emptyList<Int>(), SettingsRegistry.WARP_RESERVED.value)
        assertEquals(listOf("stop", "next", "switch"), SettingsRegistry.NOTIFICATION_ACTIONS.value)
        assertEquals(true, SettingsRegistry.VPN_IPV6.value)
        // An empty list is written as an empty string, which reads back as an empty list and not
        // as the default.
        SettingsRegistry.VPN_PRIVATE_RANGES.value = emptyList()
        assertEquals("", onDisk("vpn_private_ranges"))
        assertEquals(emptyList<String>(), SettingsRegistry.VPN_PRIVATE_RANGES.value)
    }
}
