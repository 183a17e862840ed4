/*
 * Tests the settings storage layer against real documents in a temporary directory: values written
 * through SettingsStore read back from settings.json after the cache is dropped, removal falls back
 * to the defaults, legacy keys and unreadable documents are repaired, concurrent writers lose no
 * key, a store write nested in a locked task does not trip over the file lock, and a failed atomic
 * write leaves the old document whole. Plain JUnit: nothing here needs Android.
 */
package io.nekohasekai.sagernet.database

import io.alrinix.bridge.DocumentAtomicWrite
import io.nekohasekai.sagernet.database.preference.SettingsStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class SettingsJsonStoreTest {
    @get:Rule
    val documents = MountedDocuments()

    private val logged = mutableListOf<String>()
    private val store = SettingsStore { key -> if (key == "mtu") "1500" else null }

    @Before
    fun mount() {
        SettingsJsonStore.logger = { message, _ -> synchronized(logged) { logged += message } }
    }

    private fun settingsOnDisk(): Map<String, String> {
        val rows = JSONObject(File(documents.dir, "settings.json").readText()).getJSONArray("rows")
        return (0 until rows.length()).associate { rows.getJSONObject(it).let { r -> r.getString("key") to r.getString("value") } }
    }

    @Test
    fun valuesRoundTripThroughTheDocumentAndRemovalFallsBackToDefaults() {
        store.putInt("mtu", 9000)
        store.putStringList("dns", listOf("1.1.1.1", "8.8.8.8"))
        store.putStringList("empty", emptyList())
        documents.dropCaches()
        assertEquals(mapOf("mtu" to "9000", "dns" to "1.1.1.1\n8.8.8.8", "empty" to ""), settingsOnDisk())
        assertEquals(9000, store.getInt("mtu", 0))
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), store.getStringList("dns", listOf("x")))
        assertEquals(emptyList<String>(), store.getStringList("empty", listOf("x")))

        store.putString("mtu", null)
        assertEquals(1500, store.getInt("mtu", 0))
        assertEquals(7, store.getInt("absent", 7))
        assertEquals(setOf("dns", "empty"), settingsOnDisk().keys)
    }

    @Test
    fun legacyKeysAreMigratedAndBrokenDocumentsRebuilt() {
        File(documents.dir, "settings.json").writeText(
            """{"rows":[{"key":"bbox_outbound_mode","value":"rule"},{"key":"dns_object","value":"{}"},{"key":"a","value":"b"}]}"""
        )
        File(documents.dir, "markers.json").writeText("not json")
        assertEquals("b", store.getString("a", null))
        assertEquals(mapOf("a" to "b", "alrinix_outbound_mode" to "rule"), settingsOnDisk())
        assertTrue(logged.single().contains("markers.json is unreadable"))
        // The rebuilt markers document is an empty written one, which reads as empty, not missing.
        documents.dropCaches()
        assertEquals(emptyMap<String, String>(), SettingsJsonStore.readRows("markers"))
    }

    @Test
    fun concurrentWritersLoseNoKey() {
        val writers = (0 until 8).map { w ->
            thread { repeat(25) { i -> store.putString("k$w-$i", "$i") } }
        }
        writers.forEach { it.join() }
        documents.dropCaches()
        assertEquals(200, settingsOnDisk().size)
    }

    @Test
    fun storeWriteInsideALockedTaskReentersTheFileLock() {
        SettingsJsonStore.withWriteLock {
            store.putBoolean("nested", true)
            SettingsJsonStore.writeMarks(mapOf("seen" to 42.9))
        }
        documents.dropCaches()
        assertEquals(mapOf("nested" to "true"), settingsOnDisk())
        assertEquals(mapOf("seen" to "42"), SettingsJsonStore.readRows("markers"))
    }

    @Test
    fun failedAtomicWriteKeepsTheOldDocument() {
        val target = File(documents.dir, "host_facts.json").apply { writeText("old") }
        assertThrows(IOException::class.java) {
            DocumentAtomicWrite.writePayload(target) { it.write("partial".toByteArray()); throw IOException("disk full") }
        }
        assertEquals("old", target.readText())
        assertEquals(listOf("host_facts.json"), documents.dir.list()!!.toList())
    }
}
