/*
 * Tests the name rules of the China-apps filter (apps.china): platform packages are skipped,
 * and one prefix test covers package names and component class names alike. Plain JUnit.
 */
package io.alrinix.bridge

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChinaAppRulesTest {
    @Test
    fun skipsPlatformPackagesAndMatchesNamespacesAtTheirDot() {
        assertTrue(ChinaAppRules.isSkipped("android"))
        assertTrue(ChinaAppRules.isSkipped("com.android.settings"))
        assertFalse(ChinaAppRules.isSkipped("com.tencent.mm"))
        assertTrue(ChinaAppRules.matchesPrefix("com.tencent.mm"))
        assertTrue(ChinaAppRules.matchesPrefix("com.umeng.message.UmengIntentService"))
        assertTrue(ChinaAppRules.matchesPrefix("com.eg.android.AlipayGphone"))
        assertTrue(ChinaAppRules.matchesPrefix("cn.wps.moffice_eng"))
        assertFalse(ChinaAppRules.matchesPrefix("cnn.news"))
        assertFalse(ChinaAppRules.matchesPrefix("org.mozilla.firefox"))
    }
}
