/*
 * Tests the rules of SecureBox that the jobs rest on: the typed argument readers refuse missing
 * and wrong-typed values, the snapshot is read back from a profiles document on disk and kept
 * until the cache is cleared, profiles(ids) follows the order of the ids and skips unknown ones,
 * a missing document fails and is remembered as lastError, and a backup container is told by its
 * SQLite header and staged with its profile names. Runs under Robolectric for SQLite.
 */
package io.alrinix.bridge

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

// A plain Application: these rules need no start-up of the app.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecureBoxTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun mount() {
        // TemporaryFolder deletes its root after each test. Clearing the cache under cacheLock
        // stops a snapshot parsed in an earlier test from being reused.
        SecureBox.directory = folder.root
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
    }

    @After
    fun unmount() {
        // Both are reset so later tests in the same JVM start with no directory and no cached
        // snapshot.
        SecureBox.directory = null
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
    }

    private fun writeDocument(text: String) = File(folder.root, "profiles.json").writeText(text)

    /**
     * Groups are listed out of display_order and group 2's profiles out of user_order, so the
     * tests can see the sorting. Profile 12 has no name, test_country is an explicit null, and
     * sub_metadata_json is JSON held inside a string.
     */
    private val document = """
        {"profiles": [
          {"id": 11, "gid": 2, "type": "vless", "name": "b", "user_order": 1, "outbound_json": "{}",
           "latency": 120, "traffic_dl": 5, "test_country": null},
          {"id": 10, "gid": 2, "type": "trojan", "name": "a", "user_order": 0},
          {"id": 12, "gid": 1, "type": "socks", "user_order": 0}
         ],
         "groups": [
          {"id": 2, "name": "Sub", "url": "https://example.com/s", "display_order": 2,
           "sub_metadata_json": "{\"valid\":true,\"total\":100,\"has_quota\":true}", "single": 1},
          {"id": 1, "name": "Default", "display_order": 1, "skip_auto_update": true}
         ]}
    """.trimIndent()

    @Test
    fun accessRequireLongRefusesMissingAndWrongTypedValues() {
        // An Int, a Long and a whole-valued Double are all accepted as a Long. A missing key, a
        // null, a numeric string and 7.5 each throw IllegalArgumentException.
        assertEquals(7L, SecureBox.accessRequireLong("id", mapOf("id" to 7)))
        assertEquals(8L, SecureBox.accessRequireLong("id", mapOf("id" to 8L)))
        assertEquals(9L, SecureBox.accessRequireLong("id", mapOf("id" to 9.0)))
        assertThrows(IllegalArgumentException::class.java) { SecureBox.accessRequireLong("id", emptyMap<String, Any?>()) }
        assertThrows(IllegalArgumentException::class.java) { SecureBox.accessRequireLong("id", mapOf("id" to null)) }
        assertThrows(IllegalArgumentException::class.java) { SecureBox.accessRequireLong("id", mapOf("id" to "7")) }
        assertThrows(IllegalArgumentException::class.java) { SecureBox.accessRequireLong("id", mapOf("id" to 7.5)) }
        // A missing string reads as empty, but a value of the wrong type still throws.
        assertEquals("", SecureBox.accessString("uri", emptyMap<String, Any?>()))
        assertEquals("x", SecureBox.accessString("uri", mapOf("uri" to "x")))
        assertThrows(IllegalArgumentException::class.java) { SecureBox.accessString("uri", mapOf("uri" to 1)) }
    }

    @Test
    fun snapshotIsReadBackFromTheDocumentAndKeptUntilCleared() {
        writeDocument(document)
        // Groups come back sorted by display_order, 1 before 2, even though the document lists 2
        // first.
        assertEquals(listOf(1L, 2L), SecureBox.groups().map { it.id })
        val sub = SecureBox.groups()[1]
        // The numeric "single": 1 reads as true.
        assertTrue(sub.single)
        // The total is parsed out of the JSON string nested in sub_metadata_json.
        assertEquals(100L, sub.subMetadata.total)
        assertTrue(SecureBox.groups()[0].skipAutoUpdate)
        // Members are ordered by user_order: 10 has 0 and 11 has 1.
        assertEquals(listOf(10L, 11L), SecureBox.memberIds(2L))
        val b = SecureBox.profile(11L)!!
        assertEquals("vless", b.type)
        assertEquals(120, b.latency)
        // traffic_dl is exposed as rx.
        assertEquals(5L, b.rx)
        // A JSON null becomes a Kotlin null, not the text "null".
        assertNull(b.testCountry)
        assertNull(SecureBox.profile(12L)!!.name)
        // A changed file is not seen until the cache is cleared.
        writeDocument("""{"profiles": [], "groups": []}""")
        // Still 3 profiles, because the cached snapshot is served until cached is cleared on the
        // next line.
        assertEquals(3, SecureBox.requireSnapshot().profiles.size)
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
        assertEquals(0, SecureBox.requireSnapshot().profiles.size)
    }

    @Test
    fun profilesFollowTheIdOrderAndSkipUnknownIds() {
        writeDocument(document)
        // The result keeps the order of the requested ids, and the unknown 99 is skipped without
        // an error.
        assertEquals(listOf(12L, 10L), SecureBox.profiles(listOf(12L, 99L, 10L)).map { it.id })
        // An unknown group gives an empty list instead of throwing.
        assertTrue(SecureBox.members(5L).isEmpty())
    }

    @Test
    fun missingDocumentFailsAndIsRemembered() {
        assertThrows(ProfilesDocumentUnavailable::class.java) { SecureBox.groups() }
        // The failure message names the missing file.
        assertTrue(SecureBox.lastError!!.contains("profiles.json"))
        writeDocument(document)
        assertEquals(2, SecureBox.groups().size)
        // A successful read clears lastError.
        assertNull(SecureBox.lastError)
        SecureBox.directory = null
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
        // With no directory set at all, the read also fails with ProfilesDocumentUnavailable.
        assertThrows(ProfilesDocumentUnavailable::class.java) { SecureBox.requireSnapshot() }
    }

    @Test
    fun backupContainerIsToldByItsHeaderAndStaged() {
        val text = folder.newFile("profiles.txt").apply { writeText("vless://x@h:1") }
        // A plain text file does not carry the SQLite header.
        assertFalse(SecureBox.hasMagic(text))
        val raw = File(folder.root, "backup.db")
        SQLiteDatabase.openOrCreateDatabase(raw, null).use { db ->
            db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT)")
            // The format is stored as the text '3' but is staged as the Long 3. The ui value is
            // JSON text and is staged as a map.
            db.execSQL("INSERT INTO meta VALUES ('format', '3'), ('created_at', '2025-01-01'), ('ui', ?)", arrayOf("""{"theme":"dark"}"""))
            db.execSQL("CREATE TABLE profiles(id INTEGER, gid INTEGER, user_order INTEGER, type TEXT, name TEXT)")
            // Staging orders rows by gid and then user_order: id 3 (gid 0), id 2 (gid 1, order 0),
            // then id 1 (gid 1, order 1). Row 2's empty name shows as its type, trojan.
            db.execSQL("INSERT INTO profiles VALUES (1, 1, 1, 'vless', 'second'), (2, 1, 0, 'trojan', ''), (3, 0, 0, 'socks', 'first')")
        }
        assertTrue(SecureBox.hasMagic(raw))
        val staged = SecureBox.stageFileBlocking(raw)!!
        assertEquals(raw.absolutePath, staged["path"])
        assertEquals(3L, staged["format"])
        assertEquals(listOf("first", "trojan", "second"), staged["profiles"])
        assertEquals(mapOf("theme" to "dark"), staged["ui"])
        val other = File(folder.root, "other.db")
        SQLiteDatabase.openOrCreateDatabase(other, null).use { it.execSQL("CREATE TABLE t(x)") }
        // A SQLite file without the expected tables stages as null rather than throwing.
        assertNull(SecureBox.stageFileBlocking(other))
        // jsonToWire turns a JSONObject into plain maps and lists, with JSON null becoming null.
        assertEquals(mapOf("a" to listOf(1, null)), SecureBox.jsonToWire(JSONObject("""{"a":[1,null]}""")))
    }
}
