/*
 * Routes a method call by kind to one handler: 0 holds or releases a foreground hold for
 * subscriptions, 1 works on SQLite backup containers and their raw bytes, 2 writes key marks to
 * the settings store, 3 appends a lifecycle log line, 4 saves applied options, and any other index
 * records the running profiles and announces that the core is running. The container ops share
 * AlrinixRoomSnapshot.handles, so "open" must come before "exec", "query" and "close" on the same
 * handle.
 */
package io.alrinix.flutter

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.util.Base64
import io.alrinix.bridge.AlrinixCommands
import io.alrinix.bridge.AppliedConfigStore
import io.alrinix.bridge.AlrinixImports
import io.alrinix.bridge.AlrinixRoomSnapshot
import io.alrinix.bridge.HeadlessMemoryRuntime
import io.flutter.plugin.common.MethodCall
import io.nekohasekai.sagernet.bg.CoreForeground
import io.nekohasekai.sagernet.bg.KernelRunningState
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs

internal fun platformCallAction(call: MethodCall, kind: Int): Any? = when (kind) {
    0 -> {
        // Only a literal true acquires; a missing or non-Boolean "active" releases.
        if (call.argument<Any>("active") == true) {
            CoreForeground.acquire("subscriptions", null)
        } else {
            CoreForeground.release("subscriptions")
        }
        null
    }
    1 -> {
        // Non-map arguments become an empty map, so "op" is null and the call fails in the else
        // branch.
        val map = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        when (map["op"]) {
            "open" -> {
                // Writable containers may be created; both modes skip localized collators.
                // Without write the container opens read-only.
                val flags = if (AlrinixRoomSnapshot.bool(map["write"])) {
                    SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                } else {
                    SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                }
                val database = SQLiteDatabase.openDatabase(
                    AlrinixRoomSnapshot.confinedContainerFile(AlrinixRoomSnapshot.text(map["path"])).path,
                    null,
                    flags,
                )
                val handle = "container-${AlrinixRoomSnapshot.handleSeq.getAndIncrement()}"
                // The database stays open in this map until "close" removes it; "exec" and "query"
                // look it up by this string.
                AlrinixRoomSnapshot.handles[handle] = database
                mapOf("handle" to handle)
            }
            "close" -> {
                // An unknown handle does nothing, and a failing close is swallowed after the
                // handle is already removed.
                AlrinixRoomSnapshot.handles.remove(AlrinixRoomSnapshot.text(map["handle"]))?.let { database ->
                    runCatching { database.close() }
                }
                null
            }
            "exec" -> {
                val database = AlrinixRoomSnapshot.handles[AlrinixRoomSnapshot.text(map["handle"])]
                    ?: throw IllegalStateException("unknown container handle")
                val sql = AlrinixRoomSnapshot.text(map["sql"])
                // The check runs before compiling, so rejected SQL never reaches the database.
                if (!AlrinixRoomSnapshot.isAllowedSql(sql)) throw AlrinixRoomSnapshot.sqlNotAllowed(sql)
                val params = map["params"] as? List<*> ?: emptyList<Any?>()
                database.compileStatement(sql).use { statement ->
                    AlrinixRoomSnapshot.bindStatement(statement, params)
                    // Returns the number of rows changed, widened to Long.
                    statement.executeUpdateDelete().toLong()
                }
            }
            "query" -> {
                val database = AlrinixRoomSnapshot.handles[AlrinixRoomSnapshot.text(map["handle"])]
                    ?: throw IllegalStateException("unknown container handle")
                val sql = AlrinixRoomSnapshot.text(map["sql"])
                if (!AlrinixRoomSnapshot.isAllowedSql(sql)) throw AlrinixRoomSnapshot.sqlNotAllowed(sql)
                val params = map["params"] as? List<*> ?: emptyList<Any?>()
                // rawQuery binds only strings, so each param is turned into text and nulls stay
                // null.
                val parameters = params.map { it?.toString() }.toTypedArray()
                database.rawQuery(sql, parameters).use { cursor -> AlrinixRoomSnapshot.readCursor(cursor) }
            }
            "readBytes" -> {
                val file = AlrinixRoomSnapshot.confinedContainerFile(map["path"] as? String ?: "")
                // The limit is 64 MiB (67,108,864 bytes), checked from the file length before
                // anything is read into memory.
                if (file.length() > 64L * 1024 * 1024) {
                    throw AlrinixImports.TooLarge("The backup container is too large to read")
                }
                mapOf("bytes" to Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            }
            "writeBytes" -> {
                val file = AlrinixRoomSnapshot.confinedContainerFile(map["path"] as? String ?: "")
                // The whole payload is decoded before the size check; a missing "bytes" decodes to
                // nothing and writes an empty file.
                val bytes = Base64.decode(map["bytes"] as? String ?: "", Base64.DEFAULT)
                if (bytes.size > 64L * 1024 * 1024) {
                    throw AlrinixImports.TooLarge("The backup container is too large to write")
                }
                file.writeBytes(bytes)
                null
            }
            else -> error("unknown backup.container op: ${map["op"]}")
        }
    }
    2 -> AlrinixCommands.markersRestore(call)
    3 -> AlrinixCommands.logNote(call)
    4 -> {
        val fingerprint = call.argument<String>("fingerprint")
        val options = call.argument<Map<String, Any?>>("options")
        // Both values are required; otherwise nothing is stored.
        if (!fingerprint.isNullOrEmpty() && options != null) {
            AppliedConfigStore.store(fingerprint, options)
        }
        null
    }
    else -> {
        // Entries that are not numbers are dropped: [3, "x", 7.0] becomes [3, 7] and is stored as
        // ["3", "7"].
        val profileIds = (call.argument<List<*>>("involvedProfileIds") ?: emptyList<Any?>())
            .mapNotNull { (it as? Number)?.toLong() }
        DataStore.runningProfiles = profileIds.map { it.toString() }
        // The running flag is set before the notification so listeners already see it.
        HeadlessMemoryRuntime.setCoreRunning(true)
        val notify: () -> Unit = { KernelRunningState.apply(true) }
        // Deliver the notification on the main thread.
        val mainLooper = Looper.getMainLooper()
        // Without a main looper, or when already on it, the notification runs at once on this
        // thread.
        if (mainLooper != null && Looper.myLooper() != mainLooper) {
            Handler(mainLooper).post { notify() }
        } else {
            notify()
        }
        null
    }
}
