/*
 * Answers one platform method call per instance, choosing a branch by the integer kind and
 * returning a value for the Flutter side. Each branch reads or resets shared singletons such as
 * AlrinixBridge state, SecureBox, RouteJsonStore, DataStore and the bridge's ui store. Some
 * branches also write back into the bridge so it keeps a record of what was last sent. Branches 3
 * and 6 repoint the document directories and drop parsed caches before anything else, so reads
 * after them see the files under filesDir/documents. Failures from intents and optional reads are
 * caught and become logs, defaults or -1 counts rather than exceptions.
 */
package io.alrinix.flutter

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import io.alrinix.bridge.DocumentAtomicWrite
import io.alrinix.bridge.AlrinixBridge
import io.alrinix.bridge.AlrinixRoomSnapshot
import io.alrinix.bridge.SecureBox
import io.alrinix.core.CoreHost
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.RouteJsonStore
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app

import java.io.File
import java.io.IOException
import java.util.UUID

import okhttp3.Credentials

import org.json.JSONObject

/**
 * As a suspend () -> Any? the block can run as a coroutine body; kind is fixed at construction, so
 * an instance always serves the same branch.
 */
internal class AlrinixPlatformBridgeHostAction(
    private val bridge: AlrinixPlatformBridge,
    private val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Kinds 0 through 8 are distinct calls; any other value, negative ones included, falls to
        // the notification-permission check at the end.
        when (kind) {
            0 -> {
                // State and catalog revision are read once, so every wire section and the
                // bookkeeping below describe the same snapshot.
                val s = AlrinixBridge.state.value
                val rev = AlrinixBridge.catalogRevision
                // coreVersion goes through runCatching, so a failing or non-string core call
                // yields an empty string instead of aborting the whole payload.
                val map = mapOf<String, Any?>(
                    "version" to "4.19.0",
                    "coreVersion" to (runCatching { CoreHost.call("version") as? String ?: "" }.getOrNull()?.trim() ?: ""),
                    "coreRef" to "8cf3333e3feee7733b04fbf8407ff6c1b18da92a",
                    "flavor" to "lite",
                    "systemAccentColor" to 0xFF6750A4.toInt(),
                    "dashboard" to bridge.dashboardWire(s),
                    "profiles" to AlrinixPlatformBridge.profilesWire(s),
                    "groups" to AlrinixPlatformBridge.groupsWire(s, bridge.groupsVisible),
                    "settings" to bridge.settingsWire(),
                    "capabilities" to mapOf(
                        "connections" to true,
                        "logs" to true,
                        "memory" to true,
                        "proxyGroups" to true,
                        "perApp" to true,
                        "backup" to true,
                        "lanProxy" to true,
                        "tv" to SagerNet.isTv,
                    ),
                    "preferences" to bridge.uiStore.readMap("value"),
                    "lan" to AlrinixPlatformBridge.lanWire(),
                    "tools" to emptyMap<String, Any>(),
                    "diagnostics" to mapOf("stun" to emptyMap<String, Any>(), "quality" to emptyMap<String, Any>()),
                    "intent" to bridge.takeIntent(),
                    // Low-RAM state is looked up once and then cached.
                    "lowRam" to (SecureBox.lowRamCached ?: runCatching {
                        (app.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
                    }.getOrDefault(false).also { SecureBox.lowRamCached = it }),
                    "applyRequired" to if (bridge.restartPending) "Restart" else null
                )
                // The sections just sent are kept on the bridge; a section that is not a Map or
                // List leaves its field null through the safe casts.
                bridge.lastDashboard = map["dashboard"] as? Map<*, *>
                bridge.lastProfiles = map["profiles"] as? List<*>
                bridge.lastGroups = map["groups"] as? List<*>
                // sentCatalog pairs the revision with the group visibility that the groups list
                // was built for.
                bridge.sentCatalog = rev to bridge.groupsVisible
                // The key joins SecureBox.stateKey of the same snapshot and revision with a fixed
                // "|0|0" suffix.
                bridge.lastDashboardState = SecureBox.stateKey(s, rev) + "|0|0"
                // readyServed is set only after every field above has been filled from this
                // payload.
                bridge.readyServed = true
                return map
            }
            // A failed start is only logged, so the call reports true whether or not the settings
            // screen opened.
            1 -> {
                runCatching {
                    bridge.activity.startActivity(
                        android.content.Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.onFailure { Logs.w(it) }
                return true
            }
            2 -> return AlrinixPlatformBridge.lanWire()
            3 -> {
                // Kind 3 returns the host description used for backup: database path, app version,
                // device identity, default group name and the UI documents.
                val db = bridge.activity.getDatabasePath("sager_net.db")
                // RouteJsonStore is repointed and its parsed cache cleared before SecureBox gets
                // the same directory, so both stores drop anything parsed from an earlier
                // location.
                RouteJsonStore.directory = File(bridge.activity.filesDir, "documents")
                synchronized(RouteJsonStore.parsedLock) {
                    RouteJsonStore.parsed.clear()
                }
                SecureBox.directory = RouteJsonStore.directory
                synchronized(SecureBox.cacheLock) {
                    SecureBox.cached = null
                }
                // Seeds the rule-set list from the bundled asset; an unreadable asset seeds null.
                try {
                    // Any exception from the seeding step, including one from seedIfChanged, is
                    // logged and does not stop the host map from being returned.
                    val manifest = File(File(app.filesDir, "routeprofiles"), "srslist.h")
                    val text = try {
                        app.assets.open("routeprofiles/srslist.h").bufferedReader().use { it.readText() }
                    } catch (e: IOException) {
                        null
                    }
                    DocumentAtomicWrite.seedIfChanged(manifest, text)
                } catch (e: Exception) {
                    Logs.w("routeprofiles: cannot seed srslist.h", e)
                }
                // Locking on DataStore makes read-or-create atomic against other code that
                // synchronizes on it; a blank stored id counts as missing and is replaced by a
                // fresh random UUID that is saved.
                val deviceId = synchronized(DataStore) {
                    val store = DataStore.configurationStore
                    store.raw("deviceId")?.takeIf { it.isNotBlank() }
                        ?: UUID.randomUUID().toString().also { store.putString("deviceId", it) }
                }
                // Name order is the stored name, then on API 25 and up the system DEVICE_NAME
                // setting, then manufacturer and model; an empty stored name on API 24 gives
                // "MANUFACTURER MODEL".
                val deviceName = DataStore.deviceName.trim().ifEmpty {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                        runCatching { android.provider.Settings.Global.getString(app.contentResolver, android.provider.Settings.Global.DEVICE_NAME) }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                    } else null
                } ?: "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()
                val host = listOf(
                    "path" to db.absolutePath,
                    "appVersion" to "4.19.0",
                    "deviceId" to deviceId,
                    "deviceName" to deviceName,
                    "defaultGroupName" to GroupRepo.defaultGroupName(),
                )
                // webdavAccount is filtered out of the preferences, so it never appears in
                // backupUi.
                val ui = bridge.uiStore.readMap("value").filterKeys { it != "webdavAccount" }
                // The host keys and backupUi do not overlap, so the plus only merges the two maps.
                return host.toMap() + mapOf(
                    "backupUi" to mapOf(
                        "preferences" to ui,
                        "settings" to bridge.uiStore.readMap("settings"),
                        "quality" to bridge.uiStore.readMap("ipQuality")
                    )
                )
            }
            // Kind 4 reports on the SecureBox document store; each count is tried separately, so
            // one failing read does not hide the other.
            4 -> {
                val groups = runCatching { SecureBox.groups().size }
                val profiles = runCatching { SecureBox.requireSnapshot().profiles.size }
                // A count that threw is reported as -1; the groups error wins over the profiles
                // error, and an empty or null message falls back to SecureBox.lastError, then to
                // an empty string.
                return mapOf(
                    "directory" to (SecureBox.directory?.absolutePath ?: ""),
                    "exists" to (SecureBox.directory?.let { File(it, "profiles.json") }?.isFile == true),
                    "groups" to groups.getOrDefault(-1),
                    "profiles" to profiles.getOrDefault(-1),
                    "error" to ((groups.exceptionOrNull() ?: profiles.exceptionOrNull())?.let { e ->
                        e.message?.takeIf { it.isNotEmpty() }
                            ?: SecureBox.lastError
                            ?: ""
                    } ?: "")
                )
            }
            5 -> {
                // documents() is called first and its result discarded; the stored backup
                // documents are then read under the SettingsJsonStore write lock.
                AlrinixRoomSnapshot.documents()
                val stored = SettingsJsonStore.withWriteLock(SettingsJsonStore::readBackupDocuments)
                // Only settings and markers are kept, and a missing entry maps to null.
                val documents = mapOf(
                    "settings" to stored["settings"],
                    "markers" to stored["markers"]
                )
                val uiStore = bridge.uiStore
                // Raw preference strings are read under ParsedCall.documentLock.
                val ui = synchronized(ParsedCall.documentLock) {
                    val prefs = uiStore.preferences
                    mapOf(
                        "uiPreferences" to prefs.getString("value", null),
                        "uiSettings" to prefs.getString("settings", null),
                        "uiQuality" to prefs.getString("ipQuality", null)
                    )
                }
                return documents + ui
            }
            // Kind 6 repoints the stores as kind 3 does, also sets the facts directory, then
            // writes the host facts document.
            6 -> {
                val documents = File(bridge.activity.filesDir, "documents")
                RouteJsonStore.directory = documents
                synchronized(RouteJsonStore.parsedLock) {
                    RouteJsonStore.parsed.clear()
                }
                SecureBox.directory = documents
                synchronized(SecureBox.cacheLock) {
                    SecureBox.cached = null
                }
                SecureBox.factsDirectory = documents
                val facts = mapOf<String, Any?>("batteryExempt" to bridge.batteryExempt())
                val dir = SecureBox.factsDirectory
                // Nothing is written and null is returned when there is no facts directory or it
                // cannot be created; mkdirs is tried only when the path is not already a
                // directory.
                if (dir == null || !dir.isDirectory && !dir.mkdirs()) {
                    return null
                }
                val payload = JSONObject()
                payload.put("version", 1)
                payload.put("name", "host_facts")
                val rows = JSONObject()
                for ((key, value) in facts) {
                    // Null values become JSONObject.NULL so the key stays in the document, because
                    // org.json put with null removes the key.
                    rows.put(key, value ?: JSONObject.NULL)
                }
                payload.put("rows", rows)
                // The text holds version 1, name host_facts and rows with batteryExempt, for
                // example true for an exempt app.
                val text = payload.toString()
                DocumentAtomicWrite.writePayload(File(dir, "host_facts.json")) { it.write(text.toByteArray(Charsets.UTF_8)) }
                return null
            }
            // Kind 7 installs the bridge's sinks as SecureBox callbacks, replacing any set
            // earlier.
            7 -> {
                SecureBox.onReloadWanted = bridge.reloadWantedSink
                SecureBox.onStopWanted = bridge.stopWantedSink
                SecureBox.onStartWanted = bridge.startWantedSink
                return null
            }
            8 -> {
                val activity = bridge.activity
                // The direct exemption request for this package is tried first; if it cannot
                // start, the general battery optimization list is opened, and only that fallback's
                // failure is logged.
                runCatching {
                    activity.startActivity(
                        android.content.Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(android.net.Uri.parse("package:${app.packageName}"))
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.onFailure {
                    runCatching {
                        activity.startActivity(
                            android.content.Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }.onFailure(Logs::w)
                }
                // Settings are returned at once, so they reflect state at return time, not a
                // choice made later in the opened screen.
                return bridge.settingsWire()
            }
            else -> {
                val sdk = android.os.Build.VERSION.SDK_INT
                // Before API 33 POST_NOTIFICATIONS is not a runtime permission, so granted is
                // true; enabled is read separately, so the two can differ.
                val granted = sdk < android.os.Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(app, android.Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                return mapOf(
                    "granted" to granted,
                    "enabled" to NotificationManagerCompat.from(app).areNotificationsEnabled(),
                    "sdk" to sdk
                )
            }
        }
    }
}
