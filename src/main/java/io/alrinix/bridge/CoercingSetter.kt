/*
 * Applies the same input coercions as the SettingsSchema builders to a held callback, chosen by
 * classId: trimmed non-empty lines, integers, booleans, text, or a Network.
 */
package io.alrinix.bridge

import android.net.Network

class CoercingSetter(
    private val callback: (Any?) -> Unit,
    private val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId) {
            0 -> {
                // Input that is neither a list nor a string returns early without calling the
                // callback.
                val lines = when (value) {
                    is List<*> -> value.filterIsInstance<String>()
                    is String -> value.lines()
                    else -> return
                }.map { it.trim() }.filter { it.isNotEmpty() }
                callback(lines)
            }
            // Unparsable strings and unlisted types never reach the callback.
            1 -> when (value) {
                is Int -> callback(value)
                is Long -> callback(value.toInt())
                is Double -> callback(value.toInt())
                is String -> value.toIntOrNull()?.let(callback)
            }
            2 -> callback(value == true)
            3 -> callback(if (value == null) "" else value.toString())
            4 -> callback(value == true)
            5 -> callback(value == true)
            else -> callback(value as Network?)
        }
    }
}
