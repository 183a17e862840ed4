/*
 * Device identity fields, plus one process-wide androidId kept in a volatile companion field.
 */
package io.nekohasekai.sagernet.group

data class DeviceDetails(
    val hwid: String,
    val os: String,
    val osVersion: String,
    val model: String,
) {
    companion object {
        @Volatile
        var androidId: String? = null
    }
}
