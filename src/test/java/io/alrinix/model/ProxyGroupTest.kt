/*
 * Tests the hand-written value rules of the UI's group record: groups equal in every field hash
 * alike (a map of groups finds an equal copy), and the single flag or the nodes tell groups apart.
 */
package io.alrinix.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ProxyGroupTest {
    private fun group(single: Boolean, delay: Int) = ProxyGroup(
        2L, "Sub", "selector", "b", 20L,
        arrayListOf(ProxyNode(20L, "b", "vless", delay, 5L, false)), single,
    )

    @Test
    fun equalGroupsHashAlikeAndFieldsTellThemApart() {
        assertEquals(group(false, 90), group(false, 90))
        assertEquals(group(false, 90).hashCode(), group(false, 90).hashCode())
        assertEquals("x", mapOf(group(false, 90) to "x")[group(false, 90)])
        assertNotEquals(group(false, 90), group(true, 90))
        assertNotEquals(group(false, 90).hashCode(), group(true, 90).hashCode())
        assertNotEquals(group(false, 90), group(false, 91))
    }
}
