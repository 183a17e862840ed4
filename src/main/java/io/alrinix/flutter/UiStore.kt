/*
 * The Flutter UI's own documents, kept in one SharedPreferences file ("alrinix_ui") as JSON
 * objects under three keys: "value" (the UI preferences, which the bridge also calls
 * "preferences"), "settings" (the raw settings maps the UI sent) and "ipQuality" (the dashboard's
 * IP-quality cache). readMap decodes one document, updateMap edits one under
 * ParsedCall.documentLock so two writers cannot lose each other's keys, and restore puts a
 * backup's backupUi section back. A preferences write also maps the theme onto DataStore's night
 * mode (AlrinixUiStoreThemeSink). A document that does not parse reads as empty rather than
 * failing the call, as the UI rewrites it on its next save.
 */
package io.alrinix.flutter

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class UiStore(context: Context) {

    /** The store's own preferences file, read raw by the backup documents snapshot. */
    val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("alrinix_ui", Context.MODE_PRIVATE)

    /** Applies the UI theme to DataStore.nightTheme when preferences carry one. */
    private val themeSink = AlrinixUiStoreThemeSink()

    /** The map stored under [name] ("preferences" and "value" name the same document). */
    fun readMap(name: String): Map<String, Any?> = synchronized(ParsedCall.documentLock) {
        readLocked(keyOf(name))
    }

    /** Edits the map under [name] in place and stores it; returns the stored map. */
    fun updateMap(name: String, edit: (MutableMap<String, Any?>) -> Unit): Map<String, Any?> =
        synchronized(ParsedCall.documentLock) {
            val key = keyOf(name)
            val map = LinkedHashMap(readLocked(key))
            edit(map)
            writeLocked(key, map)
            map
        }

    /**
     * Writes the preferences document; the caller holds ParsedCall.documentLock. With [merge] the
     * values are laid over the stored ones, otherwise they replace them.
     */
    fun writePreferencesLocked(values: Map<String, Any?>, merge: Boolean): Map<String, Any?> {
        val map = if (merge) LinkedHashMap(readLocked("value")) else LinkedHashMap()
        map.putAll(values)
        writeLocked("value", map)
        return map
    }

    /**
     * Puts a backup's UI section back: each of preferences, settings and quality that is a map
     * replaces its document; the note lists what was restored, or says there was nothing.
     */
    fun restore(backupUi: Map<*, *>?): AlrinixUiStoreRestoreResult = synchronized(ParsedCall.documentLock) {
        val restored = LinkedHashMap<Any?, Any?>()
        for ((section, key) in listOf("preferences" to "value", "settings" to "settings", "quality" to "ipQuality")) {
            val map = backupUi?.get(section) as? Map<*, *> ?: continue
            val values = map.entries.associate { it.key.toString() to it.value }
            writeLocked(key, values)
            restored[section] = values
        }
        AlrinixUiStoreRestoreResult(
            if (restored.isEmpty()) "The backup holds no UI documents" else "Restored ${restored.keys.joinToString()}",
            restored.takeIf { it.isNotEmpty() },
        )
    }

    private fun keyOf(name: String) = if (name == "preferences") "value" else name

    private fun readLocked(key: String): Map<String, Any?> {
        val text = preferences.getString(key, null) ?: return emptyMap()
        return runCatching { toMap(JSONObject(text)) }.getOrDefault(emptyMap())
    }

    private fun writeLocked(key: String, map: Map<String, Any?>) {
        // commit, not apply: the UI may read the document back in its next call.
        preferences.edit().putString(key, JSONObject(map).toString()).commit()
        if (key == "value") (map["theme"] as? String)?.let(themeSink)
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { fromJson(json.opt(it)) }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
