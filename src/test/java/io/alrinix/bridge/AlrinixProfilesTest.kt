/*
 * Tests the profiles document relay and the editor paths that rest on it (platform duties,
 * imports, calls into the document's Dart owner), with a fake Dart owner on
 * io.alrinix/profiles_doc: relay returns the owner's reply, an unknown
 * platform duty fails, saving a group sends applyDocument and takes the owner's id (a save cancelled
 * before the owner answers fails instead of reporting the group saved), and a file's
 * share links decode to nodes through the codec (the native core stand-in's profileImport).
 */
package io.alrinix.bridge

import android.app.Application
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.database.ProxyGroup
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlrinixProfilesTest {
    private val engine = FlutterEngine()
    private val calls = ArrayList<Map<*, *>>()

    @Before
    fun attachOwner() {
        MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/profiles_doc").setMethodCallHandler { call, result ->
            val envelope = call.arguments as Map<*, *>
            calls.add(envelope)
            // The owner allocates 41 for the first temporary group id it is sent.
            result.success(mapOf("nextGroupId" to 42L, "groupIds" to mapOf("-1" to 41L)))
        }
        DartProfileWriter.isMainThread = { true }
        DartProfileWriter.channel = MethodChannel(engine.dartExecutor.binaryMessenger, "io.alrinix/profiles_doc")
    }

    @After
    fun detachOwner() {
        DartProfileWriter.channel = null
    }

    @Test
    fun relayReturnsTheOwnersReplyAndAnUnknownDutyFails() = runBlocking {
        val reply = AlrinixProfiles.relay("applyDocument", mapOf("replaceAll" to false)) as Map<*, *>
        assertEquals(42L, (reply["nextGroupId"] as Number).toLong())
        assertEquals("applyDocument", calls.single()["method"])
        val failure = runCatching { AlrinixProfiles.platform("bogus", emptyMap<String, Any?>()) }.exceptionOrNull()
        assertTrue(failure!!.message!!.startsWith("unknown profile platform duty"))
    }

    @Test
    fun savingAGroupSendsApplyDocumentAndTakesTheOwnersId() = runBlocking {
        val group = ProxyGroup(name = "Work")
        DartProfileWriter.addGroups(listOf(group))
        val arguments = calls.single()["arguments"] as Map<*, *>
        assertEquals(true, arguments["allocateIds"])
        assertEquals("Work", ((arguments["groups"] as List<*>).single() as Map<*, *>)["name"])
        assertEquals(41L, group.id)
    }

    @Test
    fun aGroupSaveCancelledBeforeTheOwnerAnswersFails() = runBlocking {
        var asked = false
        MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/profiles_doc").setMethodCallHandler { _, _ -> asked = true }
        val group = ProxyGroup(name = "Work")
        val outcome = CompletableDeferred<Result<List<ProxyGroup>>>()
        val save = launch { outcome.complete(runCatching { DartProfileWriter.addGroups(listOf(group)) }) }
        while (!asked) yield()
        save.cancel()
        assertTrue(outcome.await().exceptionOrNull() is CancellationException)
        assertEquals(0L, group.id)
    }

    @Test
    fun fileTextDecodesToNodesAndARefusalKeepsItsReason() {
        val decoded = AlrinixProfiles.decode("vless://id@host:443?security=tls#a\ntrojan://secret@[2001:db8::1]:8443#b")
        val nodes = (decoded["nodes"] as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("a" to "VLESS", "b" to "Trojan"), nodes.map { it["name"] to it["type"] })
        assertTrue(nodes[1]["json"].toString(), (nodes[1]["json"] as String).contains("\"server\": \"2001:db8::1\""))
        assertEquals(
            "hello: not a share link of a known scheme",
            assertThrows(IllegalStateException::class.java) { AlrinixProfiles.decode("hello") }.message,
        )
    }
}
