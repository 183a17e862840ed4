/*
 * Converts loosely typed bridge values into text, booleans and longs. It reads cursor rows into
 * maps of normalized wire values and binds argument lists to prepared statements by position. It
 * also holds a synchronized handle registry with an atomic id sequence. It gates SQL run on the
 * backup container to one statement of an allowed kind, checked on a copy with literals and
 * comments blanked, and confines a container path to app-private storage away from the live
 * database and data directories. The three settings key sets are read by the restore merge to
 * decide which keys a backup may replace, may only add, or never touches.
 */
package io.alrinix.bridge

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Shared helpers for the Room backup and restore: the handle registry, the
 * settings key sets a restore treats specially, the SQL gate for the backup
 * container, and the conversion of cursor and statement values.
 */
object AlrinixRoomSnapshot {

    // ----- Shared boundary helpers -----------------------------------------

    /** A required-arg that the bridge boundary types as `Any?`. */
    fun text(value: Any?): String = value?.toString() ?: ""

    /** Lenient Boolean of a boundary `Any?` (Bool / 0|1 / "true"|"1"). */
    fun bool(value: Any?): Boolean =
        when (value) {
            // Only these exact values are true: `when` matches by equality, so the Int 2, the
            // string "TRUE" or "yes", and null all fall through to false.
            true, 1, 1L, "true", "1" -> true
            else -> false
        }

    /** Lenient Long of a boundary `Any?`: a number, or a string holding one; else [default]. */
    fun num(value: Any?, default: Long = 0L): Long =
        when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull() ?: default
            else -> default
        }

    /** The restored ids of a boundary list, or null when the value is not a list. */
    fun restoredIds(value: Any?): List<Long>? = (value as? List<*>)?.map { num(it) }

    /**
     * Normalize a cell or boundary value to a wire value: small integers and
     * booleans become Long, Float becomes Double, maps get String keys, and
     * iterables and arrays become lists of normalized values.
     */
    internal fun wire(value: Any?): Any? =
        when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Boolean -> if (value) 1L else 0L
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toDouble()
            is ByteArray, is String -> value
            is Map<*, *> -> value.mapKeys { "${it.key}" }
                .mapValues { wire(it.value) }
            is Iterable<*> -> value.map { wire(it) }
            is Array<*> -> value.map { wire(it) }
            else -> value
        }

    /** Read every remaining row of [cursor] as a column-name to wire-value map. */
    fun readCursor(cursor: Cursor): ArrayList<Map<String, Any?>> {
        // Column names are read once, and their array index is the same index passed to getType
        // and the getters below.
        val columns = cursor.columnNames
        // Rows are collected in cursor order, and each row is a LinkedHashMap, so column order
        // matches the query.
        val rows = ArrayList<Map<String, Any?>>()
        // moveToNext continues from the cursor's current position, so rows the caller already
        // moved past are not read. An empty result returns an empty list.
        while (cursor.moveToNext()) {
            val row = LinkedHashMap<String, Any?>()
            columns.forEachIndexed { index, name ->
                row[name] =
                    wire(
                        when (cursor.getType(index)) {
                            // Each cell is read by its stored SQLite type: INTEGER as Long, FLOAT
                            // as Double, BLOB as bytes, and anything else as text. wire then
                            // passes all four through unchanged.
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                            else -> cursor.getString(index)
                        },
                    )
            }
            rows.add(row)
        }
        return rows
    }

    /** Bind [args] to [statement] by position (1-based); unknown types bind as their string form. */
    fun bindStatement(statement: SQLiteStatement, args: List<Any?>) {
        // Positions are the list index plus one. For example, [5, null, "a"] binds 5 at 1, NULL at
        // 2 and "a" at 3. A Double or Float binds as REAL, so 2.7 stays 2.7; any other Number goes
        // through toLong.
        args.forEachIndexed { index, arg ->
            val position = index + 1
            when (arg) {
                null -> statement.bindNull(position)
                is Double, is Float -> statement.bindDouble(position, (arg as Number).toDouble())
                is Number -> statement.bindLong(position, arg.toLong())
                is Boolean -> statement.bindLong(position, if (arg) 1L else 0L)
                is String -> statement.bindString(position, arg)
                is ByteArray -> statement.bindBlob(position, arg)
                else -> statement.bindString(position, arg.toString())
            }
        }
    }

    /** Open handles; the registry is read and written from several threads. */
    val handles =
        java.util.Collections.synchronizedMap(java.util.HashMap<String, android.database.sqlite.SQLiteDatabase>())

    /** Sequence for new handle ids. */
    val handleSeq = AtomicLong(1L)

    /** Fails when the settings document is not mounted, which the backup needs. */
    fun documents() {
        // check throws IllegalStateException with this message when no directory is set, and
        // returns normally otherwise.
        check(SettingsJsonStore.directory != null) { "the settings document is not mounted; the backup needs it" }
    }

    /**
     * Settings keys that stay device-local: a restore leaves this device's own
     * values for them untouched.
     *  - webdavServer/Username/Password/Path: per-device credentials.
     *  - deviceId/deviceName: the per-installation identity.
     *  - batteryPromptShown/hwidFallback: per-device UI state and ID fallback.
     *  - resumeAfterUpdate/updateSkippedVersionCode: per-device self-update state.
     *  - wifiPermissionAsked/serviceError*: prompt and startup-failure state.
     *  - runningProfiles/runningRoute: runtime state of the source device.
     *  - core_box_api_port: a port the source device's core used.
     */
    internal val DEVICE_LOCAL_SETTINGS: Set<String> =
        setOf(
            "webdavServer", "webdavUsername", "webdavPassword", "webdavPath",
            "deviceId", "deviceName",
            "batteryPromptShown", "hwidFallback",
            "resumeAfterUpdate", "updateSkippedVersionCode",
            "wifiPermissionAsked",
            "serviceError", "serviceErrorDns", "serviceErrorGeo", "serviceErrorRuleSets", "startWithoutRuleSets",
            "runningProfiles", "runningRoute",
            "core_box_api_port",
        )

    /** Security-sensitive settings that never replay from a backup: this device
     *  keeps its own values (LAN exposure, inbound credentials, the core API
     *  secret, the service mode). */
    internal val SENSITIVE_SETTINGS: Set<String> =
        setOf(
            "allowLan", "inboundAuth", "serviceMode",
            "core_box_api_secret", "inbound_address", "inbound_auth",
        )

    /**
     * Settings keys for Android-only machinery and per-device state. When a
     * restore does not include them, keys this device lacks are added and the
     * values it already has stay untouched.
     */
    internal val ANDROID_ONLY_SETTINGS: Set<String> =
        setOf(
            // per-app proxy and service mode
            "serviceMode", "proxyApps", "bypassMode", "individual",
            // VPN behavior
            "appendHttpProxy", "httpProxyBypass", "meteredNetwork", "vpnAllowBypass",
            "wakeResetConnections", "networkChangeResetConnections",
            // notification shaping
            "showDirectSpeed", "showProxySpeed", "showGroupInNotification",
            "notificationActions", "notificationTitlePrefix",
            "notificationTitleTemplate", "notificationContentTemplate", "showTrafficTotal",
            // appearance
            "useSystemTheme", "appTheme", "nightTheme", "amoledTheme", "appLanguage",
            "groupLayoutMode", "compactProfileRows", "compactGroupCards",
            "hideFromRecentApps",
            // log view
            "logBufSize", "logFontSize",
            // TLS version
            "appTLSVersion",
            // per-device state and selection cursors
            "webdavServer", "webdavUsername", "webdavPassword", "webdavPath",
            "deviceId", "deviceName",
            "profileCurrent", "runningProfiles", "runningRoute", "profileId",
            "previewHintDismissedVersion", "updateCheckAuto", "updateSkippedVersionCode",
            "resumeAfterUpdate", "batteryPromptShown", "logExportRedact", "hwidFallback",
            "wifiPermissionAsked",
            "serviceError", "serviceErrorDns", "serviceErrorGeo", "serviceErrorRuleSets", "startWithoutRuleSets",
        )

    internal fun isAllowedSql(sql: String): Boolean {
        // Mask string literals and comments before vetting, so a `;` or a
        // keyword INSIDE a literal/comment can't end a statement early and smuggle
        // a second one past the semicolon check.
        val masked = sql.toCharArray()
        run {
            var index = 0
            val length = masked.size
            while (index < length) {
                // For a quote character the opening quote, the content and the matching close
                // quote are all blanked, so 'a;b' leaves no `;`. A literal that is never closed
                // blanks everything to the end of the input.
                when (val char = masked[index]) {
                    '\'', '"', '`' -> {
                        masked[index] = ' '
                        index++
                        while (index < length) {
                            if (masked[index] == char) {
                                masked[index] = ' '
                                // For 'it''s', the quote pair in the middle is blanked together
                                // and scanning stays inside the literal until the final quote.
                                if (index + 1 < length && masked[index + 1] == char) {
                                    // A doubled quote is an escaped quote INSIDE the
                                    // literal, not its end — mask both and keep going.
                                    masked[index + 1] = ' '
                                    index += 2
                                    continue
                                }
                                index++
                                break
                            }
                            masked[index] = ' '
                            index++
                        }
                    }
                    '-' ->
                        if (index + 1 < length && masked[index + 1] == '-') {
                            var end = index + 2
                            // A line comment ends at the first CR or LF, or at the end of the
                            // input.
                            while (end < length && masked[end] != '\n' && masked[end] != '\r') {
                                end++
                            }
                            // Only blank the comment TEXT — its newline survives so
                            // the line separation of the SQL is kept.
                            for (commentIndex in index until end) {
                                val commentChar = masked[commentIndex]
                                if (commentChar != '\n' && commentChar != '\r') {
                                    masked[commentIndex] = ' '
                                }
                            }
                            index = end
                        } else {
                            index++
                        }
                    '/' ->
                        if (index + 1 < length && masked[index + 1] == '*') {
                            var end = index + 2
                            while (end + 1 < length && !(masked[end] == '*' && masked[end + 1] == '/')) {
                                end++
                            }
                            end = if (end + 1 < length) end + 2 else length
                            // Blank char by char, keeping newlines, so the rest of
                            // the SQL keeps its positions.
                            for (commentIndex in index until end) {
                                val commentChar = masked[commentIndex]
                                if (commentChar != '\n' && commentChar != '\r') masked[commentIndex] = ' '
                            }
                            index = end
                        } else {
                            index++
                        }
                    else -> index++
                }
            }
        }
        // Trimming removes the blanks that masking left at the edges, so input that is only a
        // comment or a literal ends up empty and is refused.
        val stripped = String(masked).trim()
        if (stripped.isEmpty()) return false
        // Exactly one statement: a single trailing `;` is its terminator; any other
        // `;` now means a second statement hidden after it (masking left only real
        // code) — refuse.
        val body = if (stripped.endsWith(";")) stripped.dropLast(1).trimEnd() else stripped
        // "SELECT 1;" becomes the body "SELECT 1" and passes this test. "SELECT 1; DROP TABLE t"
        // still holds a `;` in its body and is refused, as is a lone ";".
        if (body.isEmpty() || body.contains(';')) return false
        // The first SQL KEYWORD decides the statement — NOT any keyword anywhere.
        // Compare whole words so `pragmaX(1)` / `selectfoo` are not mistaken for the keyword.
        val verb = body.takeWhile { it.isLetter() }.uppercase()
        // The verb is the run of letters at the start of the trimmed body, so "select(1)" yields
        // SELECT, while "selectfoo" yields SELECTFOO and fails.
        if (verb !in CONTAINER_KEYWORDS) return false
        // writable_schema edits sqlite_master directly — refuse any statement mentioning it.
        if (body.contains("writable_schema", ignoreCase = true)) return false
        // PRAGMA: allow only the whitelist. `PRAGMA SCHEMA_VERSION=0`,
        // `PRAGMA JOURNAL_MODE=...`, or `PRAGMA WAL_CHECKPOINT(TRUNCATE)` would
        // otherwise change the container's schema, settings, or WAL state.
        if (verb == "PRAGMA") {
            return body.substring(6).trimStart().takeWhile { it.isLetter() || it == '_' }
                .uppercase() in CONTAINER_PRAGMAS
        }
        // CREATE may only make a table or an index; DROP and ALTER may only touch
        // a table. Views, triggers and virtual tables are refused.
        val objectType = body.substring(verb.length).trimStart().takeWhile { it.isLetter() }.uppercase()
        // objectType is the next run of letters after the verb. "CREATE TABLE t(x)" gives TABLE
        // and passes, "CREATE VIEW v" gives VIEW and fails. INSERT, SELECT, BEGIN and the other
        // verbs accept any remainder.
        return when (verb) {
            "CREATE" -> objectType == "TABLE" || objectType == "INDEX"
            "DROP", "ALTER" -> objectType == "TABLE"
            else -> true
        }
    }

    /** The statement keywords a container statement may start with. */
    private val CONTAINER_KEYWORDS =
        setOf("CREATE", "INSERT", "DELETE", "UPDATE", "DROP", "ALTER", "PRAGMA", "SELECT", "BEGIN", "COMMIT", "ROLLBACK")
    /** The only PRAGMAs a container statement may use. Anything else is denied —
     *  see the PRAGMA branch of [isAllowedSql]. */
    private val CONTAINER_PRAGMAS = setOf("TABLE_INFO", "DEFER_FOREIGN_KEYS")

    /** The error for a statement that [isAllowedSql] refused. */
    fun sqlNotAllowed(sql: String): IllegalArgumentException =
        IllegalArgumentException(
            "SQL statement is not allowed on the backup container: '" + sql.take(80) + "'. Only " +
                CONTAINER_KEYWORDS.sorted().joinToString(", ") + " are permitted, one statement at a time.",
        )

    /**
     * Resolve a `backup.container` path and confine it to the app's private
     * storage. The live database file and the live data directories are
     * refused outright. The path is canonicalised and prefix-checked, so `..`
     * or a sibling directory can't pass for a root.
     */
    fun confinedContainerFile(path: String): File {
        // Blank input is refused before any path resolution happens.
        if (path.isBlank()) throw IllegalArgumentException("backup.container needs a path")
        // Canonicalisation resolves `.`, `..` and symbolic links, so every comparison below works
        // on the real location. An IOException from it propagates to the caller.
        val file = File(path).canonicalFile
        // This name check catches the database file and any file named with its "-" suffix, such
        // as the SQLite -wal and -shm companions, in whatever directory they sit.
        require(file.name != "sager_net.db" && !file.name.startsWith("sager_net.db-")) {
            "backup.container must not open the live database: $path"
        }
        // A directory that fails to canonicalise is left out of the list instead of failing the
        // call.
        val liveDirectories =
            listOf("databases", "documents", "routeprofiles")
                .mapNotNull { runCatching { File(app.filesDir, it).canonicalFile }.getOrNull() }
        // Appending the separator means a sibling such as "databases2" does not match "databases".
        // The directory itself, and anything beneath it, still matches.
        require(liveDirectories.none { file == it || file.path.startsWith(it.path + File.separator) }) {
            "backup.container must not open a live data directory: $path"
        }
        // This compares against the exact path Android reports for the database. If that path
        // cannot be resolved, the check is skipped and the name check above still applies.
        val liveDatabase = runCatching { app.getDatabasePath("sager_net.db").canonicalPath }.getOrNull()
        require(liveDatabase == null || file.path != liveDatabase) {
            "backup.container must not open the live database: $path"
        }
        // getExternalFilesDir can return null when external storage is unavailable, so nulls are
        // filtered out before canonicalising.
        val roots =
            arrayOf(app.cacheDir, app.codeCacheDir, app.noBackupFilesDir, app.filesDir, app.getExternalFilesDir(null))
                .filterNotNull()
                .mapNotNull { runCatching { it.canonicalFile }.getOrNull() }
        // A file under cacheDir passes here. A file under filesDir/databases was already refused
        // above, even though filesDir itself is a root.
        if (roots.any { file == it || file.path.startsWith(it.path + File.separator) }) return file
        throw IllegalArgumentException("backup.container path is outside the app's private storage: $path")
    }

}
