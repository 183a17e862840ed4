/*
 * An insertion-ordered list of JSON values, each normalized on add, compared and hashed by
 * contents, and written as text by write.
 */
package io.nekohasekai.sagernet.document.json

class JsonArray : Iterable<Any?> {
    internal val list = mutableListOf<Any?>()

    /** Appends with the object's normalization (see [JsonObject.set]). */
    fun add(value: Any?) {
        list.add(normalize(value))
    }

    override fun equals(other: Any?): Boolean = other is JsonArray && other.list == list

    override fun hashCode(): Int = list.hashCode()

    override fun iterator(): Iterator<Any?> = list.iterator()

    /** Every element as a string; elements that are not strings read as empty. */
    fun strings(): List<String> = list.map { (it as? String).orEmpty() }

    val size: Int get() = list.size

    override fun toString(): String = write(this)
}
