/*
 * Tests the settings table and its documents over a real settings document in a temporary
 * directory: an entry writes through DataStore and answers its Apply tag; reset removes every row
 * that could hold the value and reports the entry's Apply only when the value changed; the
 * markers restore takes a staged table that the snapshot gives back; a settings restore keeps this
 * device's sensitive values and a loopback inbound; the DNS suggestions start with the history.
 * Runs under Robolectric on the app's own Application, as the restore logs through android.util.Log.
 */
package io.alrinix.bridge

import io.flutter.plugin.common.MethodCall
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.DnsServerHistory
import io.nekohasekai.sagernet.database.MountedDocuments
import io.nekohasekai.sagernet.database.SettingsJsonStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTableTest {
    @get:Rule
    val documents = MountedDocuments()

    private fun rows() = SettingsJsonStore.readRows("settings").orEmpty()

    @Test
    fun entriesWriteThroughAndResetReportsOnlyAChange() {
        val mtu = Settings.index.getValue("vpnMtu")
        mtu.set(9000)
        assertEquals(9000, DataStore.vpnMtu)
        assertEquals(Apply.TunnelRestart, mtu.apply)
        assertEquals(9000, Settings.entries.associate { it.bridgeKey to it.get() }["vpnMtu"])
        // The channel brings a set-valued setting as a list.
        Settings.index.getValue("notificationActions").set(listOf("stop", "reset"))
        assertEquals(setOf("stop", "reset"), DataStore.notificationActions)

        DataStore.configurationStore.putString("vpnMtu", "1400")
        assertEquals(Apply.TunnelRestart, Settings.reset("vpnMtu"))
        assertTrue(rows().keys.none { it == "vpn_mtu" || it == "vpnMtu" })
        assertEquals(Apply.None, Settings.reset("vpnMtu"))
        assertNull(Settings.reset("noSuchKey"))
    }

    @Test
    fun markersAndSettingsDocumentsRestore() = runBlocking {
        AlrinixCommands.markersRestore(
            MethodCall("markers.restore", mapOf("rows" to mapOf("columns" to listOf("key", "marked_at"), "rows" to listOf(listOf("a", 5)))))
        )
        assertEquals(mapOf("rows" to listOf(mapOf("key" to "a", "marked_at" to 5L))), AlrinixCommands.markersSnapshot())

        DataStore.configurationStore.putString("serviceMode", "vpn")
        val backup = listOf(
            mapOf("key" to "serviceMode", "value" to "proxy"),
            mapOf("key" to "inbound_address", "value" to "::"),
            mapOf("key" to "test_url", "value" to "https://a/"),
        )
        val notices = AlrinixCommands.restoreSettingsDocuments(MethodCall("settings.documents.restore", mapOf("rows" to backup)))
        assertEquals("vpn", rows()["serviceMode"])
        assertEquals("127.0.0.1", rows()["inbound_address"])
        assertEquals("https://a/", DataStore.testUrl)
        assertEquals(3, notices.size)
    }

    @Test
    fun dnsSuggestionsStartWithTheHistory() = runBlocking {
        DataStore.remoteDnsHistory = DnsServerHistory.remember(DataStore.remoteDnsHistory, DnsServerHistory.REMOTE_PRESETS, "tls://9.9.9.9")!!
        val remote = (AlrinixCommands.dnsSuggestions() as Map<*, *>)["remote"] as List<*>
        assertEquals(listOf("tls://9.9.9.9") + DnsServerHistory.REMOTE_PRESETS, remote)
    }
}
