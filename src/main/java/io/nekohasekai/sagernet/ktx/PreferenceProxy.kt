/*
 * A property delegate over one preference key: every read asks the getter for the key's current
 * value and every write hands the new value to the setter, so nothing is cached in the property
 * and a value written by another process is seen on the next read. The default is a function,
 * evaluated on each read, so a default that depends on other state (for example the device name)
 * is never frozen at the time the property is declared.
 */
package io.nekohasekai.sagernet.ktx

import kotlin.reflect.KProperty

class PreferenceProxy<T>(
    val key: String,
    val defaultValue: () -> T,
    val getter: (String, T) -> T,
    val setter: (String, T) -> Unit,
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = getter(key, defaultValue())

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = setter(key, value)
}
