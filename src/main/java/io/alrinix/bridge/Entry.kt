/*
 * One row of the Settings table: the key the UI names the setting by, the Apply effect a change
 * needs, and the reader and writer that reach the stored value. The writer takes the untyped value
 * that arrived on the channel and converts it to the property's type itself, so the table can hold
 * settings of every type side by side.
 */
package io.alrinix.bridge

/**
 * A setting as the bridge sees it. [read] and [write] run on every [get]/[set]; nothing is cached,
 * so a value written by another process is seen on the next read.
 */
class Entry(
    val key: String,
    val apply: Apply,
    private val read: () -> Any?,
    private val write: (Any?) -> Unit,
) {
    /**
     * The name of the setting in the settings map sent to the UI. It is the table key itself:
     * settings.set and settings.reset name a setting by what the map showed, and Settings.index
     * finds it under the same string.
     */
    val bridgeKey: String get() = key

    fun get(): Any? = read()

    /**
     * Throws ClassCastException when [value] does not fit the setting's type; nothing is written then.
     * The channel carries no sets, so a list for a set-valued setting (notificationActions,
     * perAppList, ...) is handed on as the set of its items.
     */
    fun set(value: Any?) = write(if (value is List<*> && read() is Set<*>) value.toMutableSet() else value)
}
