/*
 * Applies the same input coercions as the SettingsSchema builders to a held callback, chosen by
 * classId: trimmed non-empty lines, integers, booleans, text, or a Network.
 */
package io.alrinix.bridge

import android.net.Network

class SettingsSchemaLambda1(
    private val callback: (Any?) -> Unit,
    private val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                // Input that is neither a list nor a string returns early without calling the
                // callback.
                val lines = when (p1) {
                    is List<*> -> p1.filterIsInstance<String>()
                    is String -> p1.lines()
                    else -> return
                }.map { it.trim() }.filter { it.isNotEmpty() }
                callback(lines)
            }
            // Unparsable strings and unlisted types never reach the callback.
            1 -> when (p1) {
                is Int -> callback(p1)
                is Long -> callback(p1.toInt())
                is Double -> callback(p1.toInt())
                is String -> p1.toIntOrNull()?.let(callback)
            }
            2 -> callback(p1 == true)
            3 -> callback(if (p1 == null) "" else p1.toString())
            4 -> callback(p1 == true)
            5 -> callback(p1 == true)
            else -> callback(p1 as Network?)
        }
    }
}
