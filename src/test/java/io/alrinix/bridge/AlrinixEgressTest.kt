/*
 * Tests AlrinixEgress's rules: the providers' JSON parsed into Info through the code's own parse
 * functions, Info's emptiness and location merge, the alias matching behind the CN -> TW/HK/MO
 * normalisation, and the locked probe racing endpoints served by a server this test starts on
 * 127.0.0.1 (the provider URLs are fixed, so the probe is handed local ones). Plain JUnit.
 */
package io.alrinix.bridge

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress

/**
 * The probe test resets AlrinixEgress's shared cache with invalidate before and after, since
 * isFresh and cachedDirect read state kept outside any one test.
 */
class AlrinixEgressTest {
    @Test
    fun providersParseIntoOneInfoShape() {
        // ip-api fields map onto Info: countryCode as is, country into countryName, org into
        // organization; a status other than success yields null.
        val ipApi = AlrinixEgress.parseIpApi(JSONObject("""{"status":"success","query":"198.51.100.7","country":"Japan",
            "countryCode":"JP","regionName":"Tokyo","city":"Chiyoda","isp":"Example ISP","org":"Example Org","as":"AS64500 Example"}"""))!!
        assertEquals("JP", ipApi.countryCode)
        assertEquals("Japan", ipApi.countryName)
        assertEquals("Example Org", ipApi.organization)
        assertNull(AlrinixEgress.parseIpApi(JSONObject("""{"status":"fail","query":"198.51.100.7"}""")))
        // freeipapi labels version 6 as IPv6 and anything else as IPv4.
        assertEquals("IPv6", AlrinixEgress.parseFreeIpApi(JSONObject("""{"ipAddress":"2001:db8::1","ipVersion":6}""")).ipVersion)
        // Even an empty object parses, with ipVersion falling back to IPv4.
        assertEquals("IPv4", AlrinixEgress.parseFreeIpApi(JSONObject("{}")).ipVersion)
        // An ip.sb object carrying an error field yields null.
        assertNull(AlrinixEgress.parseIpSb(JSONObject("""{"error":"rate limited"}""")))
        assertEquals("Example Net", AlrinixEgress.parseIpSb(JSONObject("""{"ip":"203.0.113.9","organization":"Example Net"}"""))!!.organization)
        val co = AlrinixEgress.parseIpApiCo(JSONObject("""{"ip":"203.0.113.9","country_code":"DE","country_name":"Germany"}"""))!!
        assertEquals("DE" to "Germany", co.countryCode to co.countryName)
    }

    @Test
    fun emptinessAndLocationMerge() {
        // A country code and an IP version alone still count as empty, while an ip by itself does
        // not.
        assertTrue(AlrinixEgress.Info(countryCode = "JP", ipVersion = "IPv4").isEmpty())
        assertFalse(AlrinixEgress.Info(ip = "198.51.100.7").isEmpty())
        val own = AlrinixEgress.Info(ip = "198.51.100.7", countryCode = "de", region = "Berlin", city = "Berlin", ipVersion = "IPv4")
        // Same country, other case: own region and city stay, other's country code wins.
        val same = own.withLocationFrom(AlrinixEgress.Info(countryCode = "DE", countryName = "Germany"))
        assertEquals(listOf("DE", "Germany", "Berlin", "Berlin"), listOf(same.countryCode, same.countryName, same.region, same.city))
        // Another country drops own details it cannot supply; ip and ipVersion stay.
        val moved = own.withLocationFrom(AlrinixEgress.Info(countryCode = "FR", city = "Paris", ipVersion = "IPv6"))
        assertEquals(listOf("FR", null, null, "Paris", "198.51.100.7", "IPv4"),
            listOf(moved.countryCode, moved.countryName, moved.region, moved.city, moved.ip, moved.ipVersion))
        // A blank country code changes nothing: the result equals own.
        assertEquals(own, own.withLocationFrom(AlrinixEgress.Info(countryCode = " ")))
    }

    @Test
    fun aliasesBehindTheChinaNormalisation() {
        // Surrounding spaces do not stop a match against the alias list.
        assertTrue(AlrinixEgress.matchesAlias(" Taiwan, Province of China ", AlrinixEgress.taiwanAliases))
        assertTrue(AlrinixEgress.matchesAlias("中国台湾省", AlrinixEgress.taiwanAliases))
        assertFalse(AlrinixEgress.matchesAlias("Hong Kong SAR", AlrinixEgress.hongKongAliases))
        // A CN record whose region is listed among a SAR's aliases counts as that SAR; a plain
        // region such as Beijing is no Taiwan designator.
        assertTrue(AlrinixEgress.Info(countryCode = "CN", region = "香港").isHongKongSar())
        assertTrue(AlrinixEgress.Info(countryCode = "CN", region = "Macao").isMacauSar())
        assertFalse(AlrinixEgress.Info(countryCode = "CN", region = "Beijing").isTaiwanDesignator())
    }

    @Test
    fun lockedProbeRacesEndpointsAndCachesTheWinner() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // /down always answers 503 with no body; /up answers an ip-api success with country CN and
        // region Taiwan.
        server.createContext("/down") { it.sendResponseHeaders(503, -1); it.close() }
        server.createContext("/up") { exchange ->
            val body = """{"status":"success","query":"192.0.2.44","countryCode":"CN","regionName":"Taiwan"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            AlrinixEgress.invalidate()
            val errors = mutableListOf<String>()
            val failed = runBlocking {
                AlrinixEgress.probeLocked(true, true, { errors += it }, listOf("$base/down" to AlrinixEgress::parseIpApi))
            }
            // With every endpoint failing the probe returns an empty Info, reports each failure as
            // text such as "HTTP 503" and caches nothing, so nothing is fresh afterwards.
            assertTrue(failed.isEmpty())
            assertEquals(listOf("HTTP 503"), errors)
            assertFalse(AlrinixEgress.isFresh(direct = true))
            val info = runBlocking {
                AlrinixEgress.probeLocked(true, true, { errors += it },
                    listOf("$base/down" to AlrinixEgress::parseIpApi, "$base/up" to AlrinixEgress::parseIpApi))
            }
            // /up wins while /down still fails; the winning URL is kept as source and the result
            // becomes cachedDirect.
            assertEquals("192.0.2.44", info.ip)
            assertEquals("$base/up", info.source)
            assertTrue(AlrinixEgress.isFresh(direct = true))
            // Freshness is kept per direct flag, so this probe leaves the direct = false entry not
            // fresh.
            assertFalse(AlrinixEgress.isFresh(direct = false))
            assertEquals(info, AlrinixEgress.cachedDirect)
        } finally {
            server.stop(0)
            // Invalidating again in finally keeps this result from reaching other tests.
            AlrinixEgress.invalidate()
        }
    }
}
