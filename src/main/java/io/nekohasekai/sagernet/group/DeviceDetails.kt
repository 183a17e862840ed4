/*
 * Device identity fields, plus one process-wide androidId kept in a volatile companion field.
 * headers() turns the fields into the identifying headers a subscription request may carry.
 */
package io.nekohasekai.sagernet.group

data class DeviceDetails(
    val hwid: String,
    val os: String,
    val osVersion: String,
    val model: String,
) {
    /**
     * x-hwid, x-device-os, x-ver-os and x-device-model, in that order. A header value may only hold
     * printable ASCII (OkHttp rejects anything else), so other characters are dropped and a field
     * left blank sends no header: model "Pixel 8 Pro" stays as it is, "小米 13" becomes "13".
     */
    fun headers(): List<Pair<String, String>> {
        val added = ArrayList<Pair<String, String>>(4)
        fun add(name: String, value: String) {
            val clean = value.filter { it in ' '..'~' }.trim()
            if (clean.isNotEmpty()) added.add(name to clean)
        }
        add("x-hwid", hwid)
        add("x-device-os", os)
        add("x-ver-os", osVersion)
        add("x-device-model", model)
        return added
    }

    companion object {
        @Volatile
        var androidId: String? = null
    }
}
