/*
 * Keeps a short, most-recent-first list of DNS servers the user entered and merges it with preset
 * lists for autocomplete. remember builds the list to store, and suggestions reads it back ahead
 * of the presets.
 */
package io.nekohasekai.sagernet.database

object DnsServerHistory {

    /**
     * Default DNS-server suggestions for the Custom DNS page autocomplete. The
     * user's own recent entries are kept separately (see [remember]/[suggestions]).
     */
    val REMOTE_PRESETS = listOf(
        "https://8.8.8.8/dns-query",
        "tls://8.8.8.8",
        "tls://1.1.1.1",
        "8.8.8.8",
        "1.1.1.1",
    )

    val DIRECT_PRESETS = listOf(
        "localhost",
        "223.5.5.5",
        "119.29.29.29",
        "178.22.122.100",
        "77.88.8.8",
    )

    private const val MAX_HISTORY = 8

    /**
     * Records a DNS server value picked/typed by the user so it surfaces faster
     * next time. Returns the list to persist, or null when the address is blank,
     * already covered by a built-in preset [defaults], or already most-recent.
     */
    fun remember(existing: List<String>, defaults: List<String>, address: String): ArrayList<String>? {
        val value = address.trim()
        // Returning null lets the caller skip a write. For example, existing ["a","b"] with address "
        // a " trims to "a", which is already first, so nothing changes.
        if (value.isEmpty() || value in defaults || existing.firstOrNull() == value) return null
        val updated = ArrayList<String>(existing.size + 1)
        updated.add(value)
        // Older copies of the value are dropped so it appears only once. For example, ["a","b"] with
        // "b" becomes ["b","a"].
        existing.forEach { if (it != value) updated.add(it) }
        // Removes the oldest entries from the end so at most MAX_HISTORY remain.
        while (updated.size > MAX_HISTORY) updated.removeAt(updated.size - 1)
        return updated
    }

    /** Suggested addresses for an autocomplete field: the user's own history first, then built-in presets. */
    fun suggestions(history: List<String>, defaults: List<String>): ArrayList<String> {
        val list = ArrayList<String>(history)
        // Presets already present in the history are skipped, so the result has no duplicates.
        for (item in defaults) if (item !in list) list.add(item)
        return list
    }
}
