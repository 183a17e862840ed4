/*
 * Tests the subscription fetch (AlrinixCoroutineTask kind 0) against a
 * one-shot HTTP server on 127.0.0.1 that the test starts: the reply carries status 200, the body
 * and the traffic figures of the subscription-userinfo header; an ftp:// URL is not supported.
 * Also runs one IP probe on an AlrinixProbeSession against the same kind of server, and checks a
 * closed session refuses to start. Robolectric (app resources, DataStore).
 */
package io.nekohasekai.sagernet.group

import io.alrinix.bridge.AlrinixProbeSession
import io.alrinix.flutter.AlrinixCoroutineTask
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SubscriptionFetchTest {

    /** Serves one request with [headers] and [body]; returns the server's base URL. */
    private fun serveOnce(headers: String, body: String): String {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            server.use {
                it.accept().use { socket ->
                    val input = socket.getInputStream().bufferedReader()
                    while (input.readLine().orEmpty().isNotEmpty()) Unit
                    val bytes = body.toByteArray()
                    socket.getOutputStream().write(
                        ("HTTP/1.1 200 OK\r\n$headers" +
                            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes
                    )
                }
            }
        }
        return "http://127.0.0.1:${server.localPort}"
    }

    private fun fetch(url: String) = AlrinixCoroutineTask(mapOf("url" to url), null, 0)
        .invokeSuspend(Result.success(Unit)) as Map<*, *>

    @Test
    fun fetchesBodyAndUserInfo() {
        val base = serveOnce("subscription-userinfo: upload=1; download=2; total=1024; expire=0\r\n", "vless://x")
        val reply = fetch("$base/sub")
        assertEquals(null, reply["error"])
        assertEquals(200, reply["statusCode"])
        assertEquals("vless://x", reply["body"])
        assertEquals(1024L, (reply["metadata"] as Map<*, *>)["total"])
    }

    @Test
    fun ftpIsNotSupported() {
        val reply = fetch("ftp://x")
        assertEquals(false, reply["supported"])
        assertEquals("Unsupported subscription scheme: ftp", reply["error"])
    }

    @Test
    fun probeSessionRunsUntilClosed() {
        val session = AlrinixProbeSession(OkHttpClient())
        val reply = session.start(serveOnce("", "{\"ip\":\"127.0.0.1\"}") + "/ip", 8000)
        assertEquals(200, reply["statusCode"])
        assertEquals("{\"ip\":\"127.0.0.1\"}", reply["body"])
        assertEquals(1, session.snapshot()["started"])
        synchronized(session) { session.closed = true }
        assertThrows(CancellationException::class.java) { session.start("http://127.0.0.1:1/", 1000) }
    }
}
