/*
 * Holds one parsed JSON value of any kind, chosen by type, with the fields for that kind filled
 * in. Objects keep keys, key spans and members as parallel lists in source order.
 */
package io.nekohasekai.sagernet.ui.json.engine

internal class JsonValue(val type: Int) {
    var span: JsonSpan = JsonSpan(0, 0)
    var string: String = ""          // STRING
    var number: Double = 0.0         // NUMBER (value; span = literal)
    var bool: Boolean = false        // BOOL

    val elements = ArrayList<JsonValue>()             // ARRAY

    val keys = ArrayList<String>()                    // OBJECT: keys, duplicates kept
    val keySpans = ArrayList<JsonSpan>()              // OBJECT: key STRING spans
    val members = ArrayList<JsonValue>()              // OBJECT: values (parallel)

    /** Last member with this key; null if absent. */
    fun member(name: String): JsonValue? {
        // Searching backwards makes a later duplicate win, so {"a":1,"a":2} gives the value 2.
        for (i in keys.indices.reversed()) {
            if (keys[i] == name) return members[i]
        }
        return null
    }
}
