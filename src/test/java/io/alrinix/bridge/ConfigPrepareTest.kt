/*
 * Tests the resolution that config.prepare and the UI catalog share: a stored selection that the
 * document still holds stays in force and makes its group current; a stale one falls back to the
 * first node of the current group; no document gives the empty catalog while prepare fails. Also
 * that a forced refresh request drops the parsed document. Robolectric for the settings store.
 */
package io.alrinix.bridge

import android.app.Application
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigPrepareTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun mount() {
        SettingsJsonStore.directory = folder.newFolder("settings")
        SecureBox.directory = folder.root
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
    }

    @After
    fun unmount() {
        SettingsJsonStore.directory = null
        SecureBox.directory = null
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
    }

    private fun writeDocument() = File(folder.root, "profiles.json").writeText(
        """
        {"profiles": [
          {"id": 10, "gid": 1, "type": "socks", "name": "a", "user_order": 0},
          {"id": 20, "gid": 2, "type": "vless", "name": "b", "user_order": 1, "latency": 90},
          {"id": 21, "gid": 2, "type": "trojan", "user_order": 0}
         ],
         "groups": [
          {"id": 1, "name": "Local", "display_order": 1},
          {"id": 2, "name": "Sub", "url": "https://example.com/s", "display_order": 2,
           "sub_metadata_json": "{\"valid\":true,\"total\":2048,\"upload\":512,\"download\":1024,\"has_quota\":true}"}
         ]}
        """.trimIndent(),
    )

    @Test
    fun storedSelectionWinsAndMakesItsGroupCurrent() {
        writeDocument()
        DataStore.selectedProxy = 20L
        SettingsRegistry.CURRENT_GROUP.value = 1L
        val prepared = ConfigPrepare.prepare()
        assertEquals(20L, prepared["selectedProfileId"])
        assertEquals(2L, prepared["currentGroupId"])
        assertEquals(folder.root.absolutePath, prepared["documentsDir"])

        val catalog = ConfigPrepare.catalog()
        assertEquals(2L, catalog.current?.id)
        assertEquals("1.5 KiB / 2.0 KiB", catalog.current?.traffic)
        assertEquals(3, catalog.totalNodes)
        val group = catalog.groups.single()
        // Members in their stored order; an unnamed node shows its type.
        assertEquals(listOf("trojan", "b"), group.nodes.map { it.tag })
        assertEquals("b", group.selected)
    }

    @Test
    fun staleSelectionFallsBackToTheCurrentGroupsFirstNode() {
        writeDocument()
        DataStore.selectedProxy = 99L
        SettingsRegistry.CURRENT_GROUP.value = 2L
        assertEquals(21L, ConfigPrepare.prepare()["selectedProfileId"])
    }

    @Test
    fun noDocumentGivesAnEmptyCatalogButPrepareFails() {
        val catalog = ConfigPrepare.catalog()
        assertTrue(catalog.profiles.isEmpty())
        assertNull(catalog.current)
        assertThrows(ProfilesDocumentUnavailable::class.java) { ConfigPrepare.prepare() }
    }

    @Test
    fun forcedRefreshDropsTheParsedDocument() {
        writeDocument()
        assertEquals(2, SecureBox.groups().size)
        File(folder.root, "profiles.json").writeText("""{"profiles": [], "groups": []}""")
        AlrinixBridge.scheduleRefresh(force = true)
        assertTrue(SecureBox.groups().isEmpty())
    }
}
