/*
 * Tests backup.container (platformCallAction kind 1): a writable container opened under the app's cache
 * takes a CREATE TABLE and an INSERT through exec and gives the row back through query, a fractional
 * value whole; an ATTACH is refused by the SQL gate; a path outside the app's storage is refused.
 * Robolectric (app dirs, SQLite).
 */
package io.alrinix.flutter

import io.flutter.plugin.common.MethodCall
import io.nekohasekai.sagernet.ktx.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupContainerTest {

    private fun op(args: Map<String, Any?>): Any? = platformCallAction(MethodCall("backup.container", args), 1)

    @Test
    fun execThenQueryReturnsTheRows() {
        val path = File(app.cacheDir, "c.db").path
        val handle = (op(mapOf("op" to "open", "path" to path, "write" to true)) as Map<*, *>)["handle"]
        op(mapOf("op" to "exec", "handle" to handle, "sql" to "CREATE TABLE meta(key TEXT, value TEXT)"))
        assertEquals(1L, op(mapOf("op" to "exec", "handle" to handle,
            "sql" to "INSERT INTO meta(key, value) VALUES (?, ?)", "params" to listOf("format", "1"))))
        val rows = op(mapOf("op" to "query", "handle" to handle, "sql" to "SELECT key, value FROM meta")) as List<*>
        assertEquals(listOf(mapOf("key" to "format", "value" to "1")), rows)
        op(mapOf("op" to "exec", "handle" to handle, "sql" to "CREATE TABLE stats(ratio REAL)"))
        op(mapOf("op" to "exec", "handle" to handle, "sql" to "INSERT INTO stats(ratio) VALUES (?)", "params" to listOf(2.5)))
        assertEquals(listOf(mapOf("ratio" to 2.5)), op(mapOf("op" to "query", "handle" to handle, "sql" to "SELECT ratio FROM stats")))

        assertThrows(IllegalArgumentException::class.java) {
            op(mapOf("op" to "exec", "handle" to handle, "sql" to "ATTACH DATABASE 'x.db' AS x"))
        }
        op(mapOf("op" to "close", "handle" to handle))
        assertThrows(IllegalArgumentException::class.java) {
            op(mapOf("op" to "open", "path" to "/tmp/elsewhere.db", "write" to true))
        }
    }
}
