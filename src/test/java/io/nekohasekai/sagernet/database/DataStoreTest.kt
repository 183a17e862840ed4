/*
 * Tests DataStore's rules over a real settings document in a temporary directory: a property write
 * lands under its registry key and reads back after the cache drops; the signed API ports and the
 * subscription interval keep magnitude and on/off apart; the per-app, LAN and private-range views
 * map onto their stored rows; ensureClashApiSecret fills only an empty secret. Plain JUnit.
 */
package io.nekohasekai.sagernet.database

import io.alrinix.bridge.PerAppMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class DataStoreTest {
    @get:Rule
    val documents = MountedDocuments()

    @Test
    fun propertiesShareTheRegistryRows() {
        DataStore.vpnMtu = 9000
        DataStore.httpProxyBypass = linkedSetOf("a.example", "b.example")
        documents.dropCaches()
        assertEquals(9000, SettingsRegistry.VPN_MTU.value)
        assertEquals(setOf("a.example", "b.example"), DataStore.httpProxyBypass)
        assertEquals("1500", SettingsRegistry.byKey.getValue("vpn_mtu").encodedDefault)

        DataStore.allowLan = true
        assertEquals("::", DataStore.inboundAddress)
        DataStore.allowBypass = false
        assertTrue(SettingsRegistry.DISABLE_PRIVATE_RANGE_BYPASS.value)
        DataStore.perAppMode = PerAppMode.Bypass
        DataStore.perAppList = linkedSetOf("com.a", "com.b")
        assertTrue(DataStore.bypass)
        assertEquals("com.a\ncom.b", DataStore.individual)
    }

    @Test
    fun signedValuesKeepPortAndSwitchApart() {
        assertFalse(DataStore.clashApiEnabled)
        assertEquals(9090, DataStore.clashApiPort)
        DataStore.clashApiPort = 8080
        assertEquals(-8080, DataStore.coreBoxClashApi)
        DataStore.clashApiEnabled = true
        assertEquals(8080, DataStore.coreBoxClashApi)
        DataStore.coreBoxApiPort = 0
        DataStore.boxApiEnabled = true
        assertEquals(9091, DataStore.coreBoxApiPort)

        DataStore.subAutoUpdateMinutes = 10
        assertEquals(-30, DataStore.subAutoUpdate)
        DataStore.subAutoUpdateEnabled = true
        assertEquals(30, DataStore.subAutoUpdate)
    }

    @Test
    fun clashSecretIsGeneratedOnlyWhenEmpty() {
        DataStore.ensureClashApiSecret()
        val made = DataStore.clashApiSecret
        assertTrue(made.matches(Regex("[0-9a-f]{32}")))
        DataStore.clashApiSecret = "mine"
        DataStore.ensureClashApiSecret()
        assertEquals("mine", DataStore.clashApiSecret)
    }
}
