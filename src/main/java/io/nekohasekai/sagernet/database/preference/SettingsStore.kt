/*
 * Keeps app preferences as strings in the `settings` rows of SettingsJsonStore and serves them
 * through the PreferenceDataStore interface. Every getter reads through raw, which uses the
 * calling thread's snapshot inside read() and otherwise reads the rows again. The typed getters
 * parse that string and fall back first to defaults, then to the caller's value. Writes store a
 * string form under SettingsJsonStore's write lock and notify listeners key by key once the lock
 * is released. SettingsJsonStore.directory must be set before any read or write that runs outside
 * read().
 */
package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore

import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.database.SettingsWriteAction
import io.nekohasekai.sagernet.ktx.PreferenceProxy

/**
 * A [PreferenceDataStore] over the `settings` rows of [SettingsJsonStore].
 *
 * [defaults] is where a key the document does not carry answers from: a `PreferenceDataStore`
 * getter has no signature to return null from, so an absent key answers from [defaults] first and
 * only then from the caller's default value.
 */
class SettingsStore(internal val defaults: (String) -> String?) : PreferenceDataStore() {

    companion object {
        /**
         * Fails with a named error when [SettingsJsonStore.directory] has not been set yet, instead
         * of an uncontexted crash deeper in the document path.
         */
        fun requireMounted() {
            if (SettingsJsonStore.directory == null) error(
                "the settings document is not mounted; SagerNet.onCreate must name SettingsJsonStore.directory before the first preference read"
            )
        }
    }

    /** A preference proxy for a list of strings stored under [key]. */
    fun stringList(key: String, defaultValue: () -> List<String> = { emptyList() }) =
        PreferenceProxy(key, defaultValue, ::getStringList, ::putStringList)

    // Lists are stored as one string, one element per line.
    fun getStringList(key: String, defValue: List<String>): List<String> =
        getString(key, null)?.let { if (it.isEmpty()) emptyList() else it.split("\n") } ?: defValue

    /**
     * An empty list joins to "", which getStringList reads back as an empty list rather than as
     * [""].
     */
    fun putStringList(key: String, value: List<String>) = putString(key, value.joinToString("\n"))

    private fun fireChangeListener(key: String) {
        // The set is copied under the lock and the listeners run outside it, so a listener may
        // register or unregister during its callback, and no lock is held while listeners run.
        val snapshot = synchronized(listeners) { listeners.toList() }
        snapshot.forEach { it.onPreferenceDataStoreChanged(key) }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        val current = raw(key)
        // Any stored value other than "true" or "1" reads as false and does not fall back to
        // defaults, so a stored "TRUE" gives false.
        current?.let { return it == "true" || it == "1" }
        // The let turns the default into a Boolean, or into null when there is none, and returns
        // only a non-null result, so a key with no default reaches defValue.
        defaults(key)?.let { it == "true" || it == "1" }.let { v -> if (v != null) return v }
        return defValue
    }

    /**
     * Unlike getBoolean, a stored value that does not parse falls through: stored "abc" with
     * default "5" gives 5, and a stored " 7 " gives 7.
     */
    override fun getInt(key: String, defValue: Int): Int =
        (raw(key)?.trim()?.toIntOrNull() ?: defaults(key)?.trim()?.toIntOrNull()) ?: defValue

    override fun getLong(key: String, defValue: Long): Long =
        (raw(key)?.trim()?.toLongOrNull() ?: defaults(key)?.trim()?.toLongOrNull()) ?: defValue

    /**
     * No parsing happens here, so a stored empty string wins over defaults.
     */
    override fun getString(key: String, defValue: String?): String? =
        raw(key) ?: defaults(key) ?: defValue

    /**
     * Every access is under synchronized(listeners), and because it is a set, registering the same
     * listener twice keeps one entry.
     */
    private val listeners = HashSet<OnPreferenceDataStoreChangeListener>()

    /**
     * Writes a whole group of values under one write lock.
     * Listeners still fire per key: they observe storage, not group boundaries.
     */
    fun putAllAndNotify(values: LinkedHashMap<String, String>) {
        if (values.isEmpty()) return
        requireMounted()
        if (values.isEmpty()) return
        // All values are stored before any listener fires, so the listener for the first key
        // already sees the later keys.
        SettingsJsonStore.withWriteLock(SettingsWriteAction(values, 0))
        values.keys.forEach(::fireChangeListener)
    }

    override fun putBoolean(key: String, value: Boolean) = write(key, if (value) "true" else "false")

    override fun putInt(key: String, value: Int) = write(key, value.toString())

    override fun putLong(key: String, value: Long) = write(key, value.toString())

    override fun putString(key: String, value: String?) {
        // Removing the key, rather than storing anything, lets later reads fall back to defaults.
        if (value == null) remove(key) else write(key, value)
    }

    @PublishedApi
    internal val snapshot = ThreadLocal<Map<String, String>?>()

    /**
     * Runs [block] against ONE consistent view of the settings object, so a group of keys read
     * together never mixes the values of two different writes.
     */
    inline fun <T> read(block: () -> T): T {
        // The view is taken once, before block runs, so writes made during block are not seen by
        // getters on this thread until read returns.
        // A read nested in another keeps the outer view and gives it back when it ends.
        val outer = snapshot.get()
        snapshot.set(outer ?: SettingsJsonStore.readRows("settings"))
        try {
            return block()
        } finally {
            // Clearing the view in finally keeps an exception in block from leaving later reads on
            // this thread tied to an old view.
            snapshot.set(outer)
        }
    }

    internal fun raw(key: String): String? {
        // Under read(): ONE view for the whole group, whatever is writing meanwhile.
        snapshot.get()?.let { return it[key] }
        requireMounted()
        SettingsJsonStore.ensure()
        return SettingsJsonStore.readRows("settings")?.get(key)
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    internal fun remove(key: String) {
        requireMounted()
        SettingsJsonStore.withWriteLock {
            SettingsJsonStore.ensureLocked()
            val settings = SettingsJsonStore.readRows("settings")
            // An absent key leaves the document and its stamp untouched.
            if (settings != null && key in settings) {
                SettingsJsonStore.writeRows("settings", LinkedHashMap(settings).also { it.remove(key) })
            }
        }
        fireChangeListener(key)
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    internal fun write(key: String, value: String) {
        requireMounted()
        SettingsJsonStore.withWriteLock(SettingsWriteAction(linkedMapOf(key to value), 0))
        fireChangeListener(key)
    }
}
