/*
 * Device headers of a subscription request carry printable ASCII only (OkHttp refuses the rest),
 * and a field with nothing left sends no header.
 */
package io.nekohasekai.sagernet.group

import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceDetailsTest {
    @Test
    fun headersKeepPrintableAsciiAndSkipBlanks() {
        val headers = DeviceDetails(hwid = "abc", os = "Android", osVersion = " ", model = "小米 13").headers()
        assertEquals(listOf("x-hwid" to "abc", "x-device-os" to "Android", "x-device-model" to "13"), headers)
    }
}
