/*
 * Checks that Semver parses version strings and orders them totally, and which changelog sections
 * ReleaseNotes.select keeps for a target version.
 */
package io.nekohasekai.sagernet.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SemverTest {
    @Test
    fun ordersVersions() {
        // The list is in ascending order: numeric identifiers compare by number (pre.2 before
        // pre.10) and come before alphanumeric ones, a longer prerelease follows its prefix, and a
        // prerelease comes before its release.
        val ordered = listOf("4.9.9", "v4.20-alpha", "4.20.0-pre", "4.20.0-pre.2", "4.20.0-pre.10", "4.20.0-pre.a", "4.20.0-pre.a.1", "4.20.0+build.5", "4.20.1")
            .map { Semver.parse(it)!! }
        assertEquals(ordered.map { it.toString() }, ordered.shuffled(java.util.Random(1)).sorted().map { it.toString() })
        assertEquals(0, Semver.compare(Semver.parse("4.20")!!, Semver.parse("4.20.0")!!))
        for (bad in listOf("", "4.", "x4.1", "4.1-", "99999999999.0")) assertNull(bad, Semver.parse(bad))
    }

    @Test
    fun selectsNotesBetweenBaseAndTarget() {
        // The body mixes CRLF and LF line ends, and the expected output uses LF only.
        val body = "intro\r\n#### 4.19.0\r\nold\n#### 4.20.0-pre\npre notes\n#### 4.20.0\n**new**\n#### 4.20.1\n\n#### 4.21.0\nlater"
        assertEquals("#### 4.20.0\n\n**new**", ReleaseNotes.select(body, "4.20.1"))
        assertEquals("#### 4.20.0-pre\n\npre notes\n\n#### 4.20.0\n\n**new**", ReleaseNotes.select(body, "4.21.0-rc"))
        assertEquals("", ReleaseNotes.select(body, "latest"))
    }
}
