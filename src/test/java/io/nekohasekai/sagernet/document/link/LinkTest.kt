/*
 * Checks the link splitter and the host helpers. parse lowercases the scheme and host and drops
 * user info, query and fragment. A port or host it cannot accept raises a flag rather than an
 * error. Hosts turns IPv4 and IPv6 text into bytes and refuses any malformed form, formats a host
 * with its port, converts an internationalized name to its ASCII form and matches dotless names.
 */
package io.nekohasekai.sagernet.document.link

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkTest {
    private fun fields(link: ParsedLink) =
        listOf(link.scheme, link.host, link.port, link.invalidPort, link.invalidHost, link.path)

    @Test
    fun splitsLinks() {
        // User info runs up to the last @, so "u:p@w" is dropped, and the brackets around the IPv6
        // host are removed.
        assertEquals(listOf("https", "::1", 8443, false, false, "/a"), fields(parse("HTTPS://u:p@w@[::1]:8443/a?b#c")))
        // An empty port after the colon gives -1 without being flagged invalid, and a link with no
        // path gives "".
        assertEquals(listOf("http", "example.com", -1, false, false, ""), fields(parse("http://Example.com:")))
        assertEquals(listOf("https", "fe80::1%25eth0", -1, false, false, "/"), fields(parse("https://[fe80::1%25eth0]/")))
        assertEquals(listOf("mailto", "", -1, false, false, "x"), fields(parse("mailto:x")))
        // The three cases are out of range, signed, and a letter among the digits.
        for (badPort in listOf("http://h:99999", "http://h:+80", "http://h:8o")) assertTrue(badPort, parse(badPort).invalidPort)
        for (badHost in listOf("https://exa mple.com", "https://[::1", "https://[::1]x", "https://[1.2.3.4]", "https://a:b:1")) {
            assertTrue(badHost, parse(badHost).invalidHost)
        }
    }

    @Test
    fun parsesAddresses() {
        assertArrayEquals(byteArrayOf(10, 0, 0, -1), Hosts.parseIpv4("10.0.0.255"))
        // A leading zero, a missing or extra part, an empty part and a non-ASCII digit are all
        // refused.
        for (bad in listOf("256.0.0.1", "010.0.0.1", "1.2.3", "1.2.3.4.5", "1..2.3", "١.2.3.4")) assertNull(bad, Hosts.parseIpv4(bad))
        // The mapped form puts 0xff in bytes 10 and 11 and the IPv4 address in the last four. 192
        // shows as -64 because Kotlin bytes are signed.
        val mapped = ByteArray(16).also { it[10] = -1; it[11] = -1; it[12] = -64; it[15] = 1 }
        assertArrayEquals(mapped, Hosts.parseIpv6("::FFFF:192.0.0.1"))
        assertArrayEquals(ByteArray(16).also { it[0] = 0x20; it[15] = 1 }, Hosts.parseIpv6("2000::1"))
        for (bad in listOf("1::2::3", "1:2:3:4:5:6:7:8:9", "1:2:3:4:5:6:7", "::12345", ":::", "1:2:3:4:5:6:7::8", "::1.2.3")) {
            assertNull(bad, Hosts.parseIpv6(bad))
        }
        assertTrue(Hosts.isIpv6Address("[::1]"))
        assertNull(Hosts.hostAddressBytes("example.com"))
        // An IPv6 host is bracketed before the port is added, a port of 0 leaves the host bare,
        // and an empty host gives "".
        assertEquals("[2001:db8::1]:443", Hosts.displayAddress(443, "2001:db8::1"))
        assertEquals("h", Hosts.displayAddress(0, "h"))
        assertEquals("", Hosts.displayAddress(443, ""))
        assertEquals("xn--bcher-kva.example", Hosts.toAceHost("bücher.example"))
        assertEquals(18, Hosts.PRIVATE_RANGES.size)
        // A dotless name takes letters, digits and inner hyphens, but no dot and no hyphen at
        // either end.
        assertTrue(Hosts.DOTLESS_NAME.matches("nas-1") && !Hosts.DOTLESS_NAME.matches("nas.lan") && !Hosts.DOTLESS_NAME.matches("-x"))
        assertFalse(Hosts.DOTLESS_NAME.matches("nas-"))
    }
}
