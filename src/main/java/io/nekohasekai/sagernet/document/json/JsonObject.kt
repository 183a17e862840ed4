/*
 * A JSON object over an insertion-ordered map, with every stored value normalized on the way in.
 * Typed reads never fail: a missing key, or a value of the wrong kind, yields false, "", 0 or an
 * empty container. Numbers held as Double count as whole numbers only when exact and in range;
 * variantLong alone rounds and accepts booleans and decimal strings.
 */
package io.nekohasekai.sagernet.document.json

class JsonObject : Iterable<Map.Entry<String, Any?>> {
    internal val map = linkedMapOf<String, Any?>()

    /**
     * A missing or non-array value gives a new empty JsonArray that is not stored, so adding to it
     * leaves this object unchanged.
     */
    fun array(key: String): JsonArray = (map[key] as? JsonArray) ?: JsonArray()

    fun bool(key: String): Boolean = (map[key] as? Boolean) ?: false

    fun containsKey(key: String): Boolean = map.containsKey(key)

    /**
     * Map equality ignores key order, so two objects with the same entries in different orders are
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is JsonObject && other.map == map

    override fun hashCode(): Int = map.hashCode()

    /** 32-bit read; Doubles coerce only when whole and in range. */
    fun int(key: String): Int = when (val value = map[key]) {
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else 0
        is Double -> if (value == kotlin.math.truncate(value) && value >= -2147483648.0 && value <= 2147483647.0) value.toInt() else 0
        else -> 0
    }

    /** A JSON number read as a Long; Doubles coerce only when whole and in range. */
    fun integer(key: String): Long = when (val raw = map[key]) {
        is Long -> raw
        is Double -> if (raw == kotlin.math.truncate(raw) && raw >= -9223372036854775808.0 && raw < 9223372036854775808.0) raw.toLong() else 0L
        else -> 0L
    }

    /**
     * Iteration follows insertion order, and setting an existing key again keeps its original
     * position.
     */
    override fun iterator(): Iterator<Map.Entry<String, Any?>> = map.entries.iterator()

    /**
     * As with array, the fallback JsonObject is detached, so writes to it never reach this object.
     */
    fun obj(key: String): JsonObject = (map[key] as? JsonObject) ?: JsonObject()

    fun remove(key: String) {
        map.remove(key)
    }

    /** Every value that enters the tree goes through one normalization; callers pass the value first. */
    fun set(value: Any?, key: String) {
        map[key] = normalize(value)
    }

    val size: Int get() = map.size

    /**
     * A number or boolean stored under the key reads as "", not as its text.
     */
    fun string(key: String): String = (map[key] as? String).orEmpty()

    override fun toString(): String = write(this)

    /** A number, boolean or integer string read as a Long: strings coerce when they match the decimal grammar. */
    fun variantLong(key: String): Long = when (val value = map[key]) {
        is Long -> value
        // Rounds half away from zero.
        is Double -> if (value >= 0.0) (value + 0.5).toLong() else (value - 0.5).toLong()
        is Boolean -> if (value) 1L else 0L
        is String -> value.trim().takeIf { QtStrings.INTEGER.matches(it) }?.toLongOrNull() ?: 0L
        else -> 0L
    }
}
