/*
 * Tests the rules behind the settings fields: the validators refuse a CIDR of the wrong family or
 * width, a bad duration and a bad range; the DNS history keeps a typed server most-recent-first,
 * skips presets and repeats, and the suggestions put the history ahead of the presets without
 * duplicates. Plain JUnit.
 */
package io.nekohasekai.sagernet.database

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingRulesTest {
    @Test
    fun validatorsRefuseMalformedValues() {
        assertTrue(SettingValidators.isCidr("172.19.0.1/30", false))
        assertTrue(SettingValidators.isCidr("fdfe:dcba:9876::1/126", true))
        assertFalse(SettingValidators.isCidr("172.19.0.1/33", false))
        assertFalse(SettingValidators.isCidr("fdfe::1/64", false))
        assertFalse(SettingValidators.isCidr("172.19.0.1", false))
        assertFalse(SettingValidators.isCidr("172.19.0.1/x", false))

        assertTrue(SettingValidators.isDurationOrEmpty(""))
        assertTrue(SettingValidators.isDurationOrEmpty("1m30s"))
        assertFalse(SettingValidators.isDurationOrEmpty("30"))
        assertFalse(SettingValidators.isDurationOrEmpty("s"))

        assertTrue(SettingValidators.RANGE.matches("10-100"))
        assertFalse(SettingValidators.RANGE.matches("10-"))
    }

    @Test
    fun dnsHistoryKeepsTypedServersAheadOfPresets() {
        val presets = DnsServerHistory.REMOTE_PRESETS
        assertNull(DnsServerHistory.remember(emptyList(), presets, presets[1]))
        assertNull(DnsServerHistory.remember(listOf("a"), presets, " a "))
        assertEquals(listOf("b", "a"), DnsServerHistory.remember(listOf("a", "b"), presets, "b"))
        val full = (1..8).map { "s$it" }
        assertEquals(listOf("new") + full.take(7), DnsServerHistory.remember(full, presets, "new"))

        val suggested = DnsServerHistory.suggestions(listOf("tls://9.9.9.9", presets[0]), presets)
        assertEquals(listOf("tls://9.9.9.9") + presets, suggested)
    }
}
