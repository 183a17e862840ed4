/*
 * Exposes a SettingsStore as a (String, Int) function that keeps ints as strings: kind 0 reads
 * and any other value writes.
 */
package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.database.preference.SettingsStore

private class SettingsIntStringAccessor(private val store: SettingsStore, private val kind: Int) : (String, Int) -> Any {
    override fun invoke(key: String, value: Int): Any {
        return when (kind) {
            // Missing or non-numeric text returns the passed default; for example, stored "abc"
            // yields value.
            0 -> store.getString(key, value.toString())?.toIntOrNull() ?: value
            else -> store.putString(key, value.toString())
        }
    }

}
