/*
 * Process-wide state of the bridge, one object that the method-channel handlers, the services and
 * the stores all reach:
 *  - typed readers for method-call argument maps (accessRequireLong fails on a missing or
 *    non-integral value, accessString reads a missing or null one as "");
 *  - the UI callbacks that the Flutter bridge installs (wifi changed, reload/start/stop wanted),
 *    each a plain nullable function the bridge sets and clears by identity;
 *  - who owns the FFI mode (ffiMode and its owner token change together under ffiLock), the route
 *    version, the low-RAM answer and the directories of the profiles and host-facts documents;
 *  - the snapshot of the profiles document. profiles.json in [directory] is written by the Dart
 *    owner (DartProfileWriter sends it the rows) and read here as
 *    {"profiles": [row, ...], "groups": [row, ...]}, each row keyed as DartProfileWriter.profileRow
 *    and groupRow write them. The parsed snapshot is kept in [cached] until someone who knows the
 *    document changed (a write through the owner, data.refresh, a new owner or directory) sets it
 *    to null under [cacheLock]; the next read parses the file again.
 *  - helpers for backup containers. A Throne backup is an SQLite database (the UI builds it through
 *    backup.container), so a file is one when it starts with SQLite's header. Its table
 *    meta(key, value) holds "format", "created_at" and "ui" (the UI settings as JSON text), and its
 *    table profiles holds the profile rows under the profiles document's keys.
 */
package io.alrinix.bridge

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import io.alrinix.model.AlrinixUiState
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubUserInfo
import io.nekohasekai.sagernet.document.json.JsonObject
import io.nekohasekai.sagernet.ktx.app
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object SecureBox {

    /** The profiles document, parsed once: rows in document order plus the lookups built from them. */
    class Snapshot(
        /** Every profile row, in the order the document lists them. */
        val profiles: List<ProxyEntity>,
        /** Every group, by ascending display order (then id). */
        val groups: List<ProxyGroup>,
    ) {
        internal val byId: Map<Long, ProxyEntity> = profiles.associateBy { it.id }

        /** Members of each group by their position in it (user order, then id). */
        internal val byGroup: Map<Long, List<ProxyEntity>> =
            profiles.groupBy { it.groupId }
                .mapValues { (_, rows) -> rows.sortedWith(compareBy({ it.userOrder }, { it.id })) }
    }

    // ----- Argument maps of method calls -----------------------------------

    /**
     * The integral number under [key]. Flutter sends a Dart int as an Int or a Long; a whole
     * Double such as 7.0 is accepted too. Missing, null, fractional and non-number values fail,
     * so a call never runs on a made-up id.
     */
    fun accessRequireLong(key: String, args: Map<*, *>): Long {
        val value = args[key] ?: throw IllegalArgumentException("missing argument: $key")
        val number = value as? Number
            ?: throw IllegalArgumentException("argument $key must be an integer, not ${value.javaClass.simpleName}")
        val long = number.toLong()
        // 7.5 or NaN would be cut to another number, so only values that convert exactly pass.
        if ((number is Double || number is Float) && long.toDouble() != number.toDouble()) {
            throw IllegalArgumentException("argument $key must be an integer, not $number")
        }
        return long
    }

    /** The text under [key]; a missing or null value reads as "", any other kind fails. */
    fun accessString(key: String, args: Map<*, *>): String =
        when (val value = args[key]) {
            null -> ""
            is String -> value
            else -> throw IllegalArgumentException("argument $key must be a string, not ${value.javaClass.simpleName}")
        }

    /**
     * The start request of a test session as the core sends it to test_session_start:
     * {kind, groupId, ids, testCurrent, speedMode}. Missing values mean a URL test (kind 0) of no
     * group; ids keep only their numbers, in order.
     */
    fun parse(args: JSONObject): TestSessionStart {
        val array = args.optJSONArray("ids") ?: JSONArray()
        val ids = (0 until array.length()).mapNotNull { (array.opt(it) as? Number)?.toLong() }
        return TestSessionStart(
            args.optInt("kind", 0),
            args.optLong("groupId", 0L),
            ids,
            args.optBoolean("testCurrent", false),
            args.optInt("speedMode", 0),
        )
    }

    /**
     * The address of one connection end as the core writes it: "1.2.3.4:443" or "[::1]:53".
     * Only literal addresses come from the core, so no name lookup happens here.
     */
    @JvmStatic
    fun socketAddress(text: String): InetSocketAddress {
        val colon = text.lastIndexOf(':')
        require(colon > 0) { "not an address with a port: $text" }
        val host = text.substring(0, colon).removeSurrounding("[", "]")
        val port = text.substring(colon + 1).toInt()
        return InetSocketAddress(InetAddress.getByName(host), port)
    }

    /** Converts org.json values into what the method channel carries: maps, lists and null. */
    fun jsonToWire(value: Any?): Any? =
        when (value) {
            is JSONObject -> LinkedHashMap<String, Any?>().also { map ->
                value.keys().forEach { key -> map[key] = jsonToWire(value.opt(key)) }
            }
            is JSONArray -> (0 until value.length()).map { jsonToWire(value.opt(it)) }
            JSONObject.NULL -> null
            else -> value
        }

    // ----- UI callbacks and process flags ----------------------------------

    /** Told the current SSID (null when unknown) when the Wi-Fi network changes. */
    @Volatile var onWifiChanged: ((String?) -> Unit)? = null

    /** Asked to reload the running service, with the reason shown to the user. */
    @Volatile var onReloadWanted: ((String?) -> Unit)? = null

    /** Asked to stop the running service. */
    @Volatile var onStopWanted: (() -> Unit)? = null

    /** Asked to start the service, with the reason shown to the user. */
    @Volatile var onStartWanted: ((String?) -> Unit)? = null

    /** Guards [ffiMode] and [ffiModeOwner], which always change together. */
    val ffiLock = Any()

    /** Whether the UI drives the core through FFI itself, so the bridge stays out of its way. */
    @Volatile var ffiMode: Boolean = false

    /** The token of the bridge that turned [ffiMode] on; only that bridge turns it off again. */
    @Volatile var ffiModeOwner: Any? = null

    /** Guards [version] increments. */
    val lock = Any()

    /** Bumped whenever the live route moves, so egress results name the route they were taken on. */
    @Volatile var version: Long = 0L

    /** ActivityManager.isLowRamDevice, asked once; null until then. */
    @Volatile var lowRamCached: Boolean? = null

    /**
     * The key of everything the dashboard shows from [value] and the catalog: while it stays the
     * same, the dashboard need not be rebuilt.
     */
    fun stateKey(value: AlrinixUiState, catalogRevision: Long): String {
        val dashboard = value.dashboard
        val status = dashboard.status
        return listOf(
            status.connected, status.switching, status.label, dashboard.activeMode,
            value.profiles.size, dashboard.groups.size, catalogRevision,
        ).joinToString("|")
    }

    // ----- The profiles document ------------------------------------------

    /** Where profiles.json lives; null until [install] or the UI mounts the documents. */
    @Volatile var directory: File? = null

    /** Where the host facts document is written. */
    @Volatile var factsDirectory: File? = null

    /** Guards [cached]; whoever knows the document changed sets it to null under this lock. */
    val cacheLock = Any()

    /** The last parse of profiles.json, or null when it must be read again. */
    @Volatile var cached: Snapshot? = null

    /** Why the last read of profiles.json failed; null after a read that worked. */
    @Volatile var lastError: String? = null
        private set

    /** Main process start: the documents live in filesDir/documents. */
    fun install(app: Application) {
        val documents = File(app.filesDir, "documents")
        directory = documents
        factsDirectory = documents
        synchronized(cacheLock) { cached = null }
    }

    /**
     * The snapshot of profiles.json, parsed now unless a parse is cached. Fails with
     * ProfilesDocumentUnavailable when no directory is mounted or the file is missing or broken.
     */
    fun requireSnapshot(): Snapshot =
        synchronized(cacheLock) {
            cached ?: try {
                readDocument().also {
                    cached = it
                    lastError = null
                }
            } catch (e: ProfilesDocumentUnavailable) {
                lastError = e.message
                throw e
            }
        }

    private fun readDocument(): Snapshot {
        val dir = directory ?: throw ProfilesDocumentUnavailable("the profiles document is not mounted")
        val file = File(dir, "profiles.json")
        if (!file.isFile) throw ProfilesDocumentUnavailable("profiles.json does not exist in $dir")
        val document = try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            throw ProfilesDocumentUnavailable("profiles.json cannot be read: ${e.message}", e)
        }
        val profiles = rows(document, "profiles").map(::profileOf)
        val groups = rows(document, "groups").map(::groupOf)
            .sortedWith(compareBy({ it.displayOrder }, { it.id }))
        return Snapshot(profiles, groups)
    }

    /** All groups, by display order. */
    fun groups(): List<ProxyGroup> = requireSnapshot().groups

    /** The profile with [profileId], or null when the document has none. */
    fun profile(profileId: Long): ProxyEntity? = requireSnapshot().byId[profileId]

    /** The profiles with [ids], in the order of [ids]; ids the document lacks are left out. */
    fun profiles(ids: List<Long>): List<ProxyEntity> {
        val byId = requireSnapshot().byId
        return ids.mapNotNull { byId[it] }
    }

    /** The profiles of a group in their order in it; empty for an unknown group. */
    fun members(groupId: Long): List<ProxyEntity> = requireSnapshot().byGroup[groupId].orEmpty()

    /** The ids of [members]. */
    fun memberIds(groupId: Long): List<Long> = members(groupId).map { it.id }

    private fun rows(document: JSONObject, key: String): List<JSONObject> {
        val array = document.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /** Text of a row value; a missing key or JSON null is null (optString would say "null"). */
    private fun text(row: JSONObject, key: String): String? =
        row.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()

    /** A flag the owner may store as a boolean or as 0/1. */
    private fun flag(row: JSONObject, key: String): Boolean =
        when (val value = row.opt(key)) {
            is Boolean -> value
            is Number -> value.toLong() != 0L
            is String -> value == "true" || value == "1"
            else -> false
        }

    /** A nested JSON value that is stored either as an object or as its text. */
    private fun jsonText(row: JSONObject, key: String): String? =
        when (val value = row.opt(key)) {
            is JSONObject -> value.toString()
            is String -> value
            else -> null
        }

    private fun profileOf(row: JSONObject) =
        ProxyEntity(
            groupId = row.optLong("gid"),
            type = text(row, "type").orEmpty(),
            name = text(row, "name"),
            outboundJson = jsonText(row, "outbound_json").orEmpty(),
            id = row.optLong("id"),
            userOrder = row.optLong("user_order"),
            latency = row.optInt("latency"),
            latencyAt = row.optLong("latency_at"),
            tx = row.optLong("traffic_up"),
            rx = row.optLong("traffic_dl"),
            dlSpeed = text(row, "dl_speed").orEmpty(),
            ulSpeed = text(row, "ul_speed").orEmpty(),
            testCountry = text(row, "test_country"),
            ipOut = text(row, "ip_out"),
            testError = text(row, "test_error"),
        )

    private fun groupOf(row: JSONObject) =
        ProxyGroup(
            id = row.optLong("id"),
            name = text(row, "name").orEmpty(),
            url = text(row, "url").orEmpty(),
            info = text(row, "info").orEmpty(),
            archive = flag(row, "archive"),
            skipAutoUpdate = flag(row, "skip_auto_update"),
            subLastUpdate = row.optLong("sub_last_update"),
            frontProxyId = row.optLong("front_proxy_id"),
            landingProxyId = row.optLong("landing_proxy_id"),
            columnWidthJson = text(row, "column_width_json").orEmpty(),
            scrollLastProfile = row.optLong("scroll_last_profile"),
            autoClearUnavailable = flag(row, "auto_clear_unavailable"),
            testSortBy = row.optInt("test_sort_by"),
            trafficSortBy = row.optInt("traffic_sort_by"),
            testItemsToShow = row.optInt("test_items_to_show"),
            typeSortBy = row.optInt("type_sort_by"),
            subOptions = ProxyGroup.SubOptions.parse(jsonText(row, "sub_options_json")),
            subMetadata = metadataOf(jsonText(row, "sub_metadata_json")),
            sortMethod = row.optInt("sort_method"),
            sortDescending = flag(row, "sort_descending"),
            displayOrder = row.optLong("display_order"),
            routeId = row.optLong("route_id"),
            importSubRoute = flag(row, "import_sub_route"),
            single = flag(row, "single"),
        )

    /** Reads sub_metadata_json as groupRow writes it; anything unreadable is the empty metadata. */
    private fun metadataOf(json: String?): SubUserInfo {
        val meta = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return SubUserInfo()
        if (!flag(meta, "valid")) return SubUserInfo()
        return SubUserInfo(
            upload = meta.optLong("upload"),
            download = meta.optLong("download"),
            total = meta.optLong("total"),
            expire = meta.optLong("expire"),
            hasQuota = flag(meta, "has_quota"),
            serverInterval = meta.optInt("server_interval"),
            title = text(meta, "title").orEmpty(),
            webUrl = text(meta, "web_url").orEmpty(),
            supportUrl = text(meta, "support_url").orEmpty(),
            announce = text(meta, "announce").orEmpty(),
            valid = true,
        )
    }

    // ----- Backup containers ----------------------------------------------

    /** The 16 bytes every SQLite database file starts with. */
    private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    /**
     * A new empty file for a container under the app's cache, where backup.container may open it
     * again by path; the caller deletes it unless it hands it on.
     */
    fun newContainerFile(): File {
        val dir = File(app.cacheDir, "containers")
        dir.mkdirs()
        return File.createTempFile("container-", ".db", dir)
    }

    /** Whether [raw] starts as an SQLite database does, the form a Throne backup takes. */
    fun hasMagic(raw: File): Boolean {
        if (raw.length() < SQLITE_HEADER.size) return false
        val head = ByteArray(SQLITE_HEADER.size)
        raw.inputStream().use { input ->
            var read = 0
            while (read < head.size) {
                val n = input.read(head, read, head.size - read)
                if (n < 0) return false
                read += n
            }
        }
        return head.contentEquals(SQLITE_HEADER)
    }

    /**
     * Reads the backup in [raw] for the UI: {path, format, createdAt, profiles, ui}, where path is
     * the container the UI opens next. Null when the database carries no backup format, that is,
     * it is some other SQLite file. Blocks on the database, so callers run it on the IO dispatcher.
     */
    fun stageFileBlocking(raw: File): Map<String, Any?>? {
        val meta = openReadOnly(raw).use { db ->
            val hasMeta = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf("meta"),
            ).use { it.moveToFirst() }
            if (!hasMeta) return null
            db.rawQuery("SELECT key, value FROM meta", null).use { cursor ->
                val map = HashMap<String, String?>()
                while (cursor.moveToNext()) map[cursor.getString(0)] = cursor.getString(1)
                map
            }
        }
        val format = meta["format"]?.trim()?.toLongOrNull() ?: return null
        return mapOf(
            "path" to raw.absolutePath,
            "format" to format,
            "createdAt" to meta["created_at"].orEmpty(),
            "profiles" to profileNames(raw),
            "ui" to uiOf(meta["ui"]),
        )
    }

    /**
     * Names of the profiles in the backup database [plain], in group and user order; an unnamed
     * profile is listed by its type, so the list counts every profile.
     */
    fun profileNames(plain: File): List<String> =
        openReadOnly(plain).use { db ->
            db.rawQuery(
                "SELECT name, type FROM profiles ORDER BY gid, user_order, id", null,
            ).use { cursor ->
                val names = ArrayList<String>()
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: cursor.getString(1).orEmpty()
                    names.add(name)
                }
                names
            }
        }

    /** The UI settings a backup's meta carries under "ui", as an object or as JSON text. */
    fun uiFromMeta(meta: JsonObject): Map<String, Any?> =
        uiOf(meta.string("ui").ifEmpty { meta.obj("ui").toString() })

    /** UI settings from their JSON text; absent or unreadable text gives no settings. */
    private fun uiOf(text: String?): Map<String, Any?> {
        val json = text?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        @Suppress("UNCHECKED_CAST")
        return jsonToWire(json) as Map<String, Any?>
    }

    private fun openReadOnly(file: File): SQLiteDatabase =
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
}
