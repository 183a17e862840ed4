/*
 * Remembers the core config that was last applied, so a start without the UI (boot, quick tile,
 * sticky restart) can reuse it instead of building one again. Two preference keys hold it:
 * kernel_applied_fingerprint, the fingerprint of the documents the config was built from, and
 * kernel_applied_options, the built fields (coreConfig, involvedProfileIds, deferRuleSets, or
 * whatever options the UI applied) as one JSON object. The fingerprint is a SHA-256 over the
 * documents a config build reads, so any change to settings, profiles or the selection makes the
 * stored config stale: a caller reuses it only while fingerprint() still equals the stored value.
 * The UI process writes these keys (config.appliedSet) and the service process reads and writes
 * them (automatic start, native build), so prefs() fetches the preferences anew on every call.
 */
package io.alrinix.bridge

import android.content.Context
import android.content.SharedPreferences
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.app
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object AppliedConfigStore {
    private const val PREFS_NAME = "applied_config"
    private const val KEY_FINGERPRINT = "kernel_applied_fingerprint"
    private const val KEY_OPTIONS = "kernel_applied_options"

    /** The documents a config build reads, in a fixed order so the digest is stable. */
    private val inputs = listOf("settings.json", "profiles.json", "profile_selection.json")

    /**
     * The preferences holding the applied config. MODE_MULTI_PROCESS makes each fetch reload the
     * file when the other process has rewritten it since, which is why this is a function and not
     * a cached value.
     */
    @Suppress("DEPRECATION")
    fun prefs(): SharedPreferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)

    /**
     * Hex SHA-256 over each input document's name and bytes in the documents directory (the
     * settings' bytes are those of their rows, less runningProfiles). A missing
     * document (or no mounted directory) still adds its name with a marker, so "settings only" and
     * "settings plus an empty profiles.json" differ.
     */
    fun fingerprint(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val directory = SettingsJsonStore.directory
        for (name in inputs) {
            digest.update(name.toByteArray(Charsets.UTF_8))
            val file = directory?.let { File(it, name) }
            if (file != null && file.isFile) {
                // The settings count as the rows a build reads, without the run's own bookkeeping
                // (runningProfiles, which state.markRunning and clearRunning write); a settings
                // document with no rows to read counts by its bytes.
                val rows = if (name == "settings.json") SettingsJsonStore.readRows("settings") else null
                val bytes = rows?.let { JSONObject(it - SettingsRegistry.RUNNING_PROFILES.key).toString() }
                    ?.toByteArray(Charsets.UTF_8) ?: file.readBytes()
                digest.update(byteArrayOf(1))
                digest.update(bytes.size.toString().toByteArray(Charsets.UTF_8))
                digest.update(bytes)
            } else {
                digest.update(byteArrayOf(0))
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Stores [fields] as the config applied under [fingerprint]. Both keys go in one commit, so a
     * reader never pairs a new fingerprint with old options; commit, not apply, so the service
     * process sees the file as soon as this returns.
     */
    fun store(fingerprint: String, fields: Map<String, Any?>) {
        prefs().edit()
            .putString(KEY_FINGERPRINT, fingerprint)
            .putString(KEY_OPTIONS, JSONObject(fields).toString())
            .commit()
    }

    /**
     * The stored options as plain maps, lists and values, or null when none are stored or the
     * stored text is not a JSON object. Numbers come back at JSON's width: a Long id 3 reads as
     * the Int 3.
     */
    fun appliedOptions(): Map<String, Any?>? {
        val text = prefs().getString(KEY_OPTIONS, null) ?: return null
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
        @Suppress("UNCHECKED_CAST")
        return plain(json) as Map<String, Any?>
    }

    /** JSONObject to LinkedHashMap, JSONArray to List, JSON null to null, all the way down. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWithTo(LinkedHashMap()) { plain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
