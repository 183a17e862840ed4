/*
 * Tests CoreHost's host calls through Core's natives and the core stand-in: a URL test against a
 * server this test starts on 127.0.0.1, polled to its end, and an error reply turned into
 * HostCallException. It runs under Robolectric like every test that reaches Core: a native library
 * binds to the one class loader that loaded it, and the tests share Robolectric's.
 */
package io.alrinix.core

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreHostTest {
    @Test
    fun urlTestPollsToItsMeasuredResult() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The answer is held back 50 ms, so the measured latency must be at least that.
        server.createContext("/") { exchange -> Thread.sleep(50); exchange.sendResponseHeaders(204, -1); exchange.close() }
        server.start()
        try {
            val request = CoreTestRequest().apply {
                url = "http://127.0.0.1:${server.address.port}/generate_204"
                timeoutMs = 5000
                outboundTags.add("proxy-a")
            }
            val session = CoreHost.startTest("start_test", request)
            val events = mutableListOf<org.json.JSONObject>()
            var batch = CoreHost.pollTest(session, 0)
            val deadline = System.currentTimeMillis() + 10_000
            while (true) {
                events += batch.events
                if (batch.done || System.currentTimeMillis() > deadline) break
                Thread.sleep(20)
                batch = CoreHost.pollTest(session, batch.cursor)
            }
            assertTrue(batch.done)
            assertEquals(1, events.size)
            assertEquals("proxy-a", events[0].getString("tag"))
            assertFalse(events[0].has("error"))
            assertTrue(events[0].getInt("latency") >= 50)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun errorReplyThrowsHostCallException() {
        val error = assertThrows(CoreHost.HostCallException::class.java) { CoreHost.pollTest(-1, 0) }
        assertEquals("unknown test session: -1", error.message)
    }
}
