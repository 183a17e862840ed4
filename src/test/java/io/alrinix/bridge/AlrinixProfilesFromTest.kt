/*
 * Tests the rule the native start's reuse path rests on: AlrinixProfiles.from reads a config
 * stored under a fingerprint back into the accepted start, with ids that came back from the
 * store as Int, and refuses a stored entry without config text so the caller builds afresh.
 */
package io.alrinix.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlrinixProfilesFromTest {
    @Test
    fun storedFieldsBecomeTheAcceptedStartAndAnEmptyConfigIsRefused() {
        val accepted = AlrinixProfiles.from(
            "fp-1",
            mapOf("coreConfig" to "{}", "involvedProfileIds" to listOf(3, 7L, "x"), "deferRuleSets" to "true"),
        )
        assertEquals(AcceptedStart("{}", "fp-1", listOf(3L, 7L), false), accepted)
        assertNull(AlrinixProfiles.from("fp-1", mapOf("coreConfig" to "", "deferRuleSets" to true)))
    }
}
