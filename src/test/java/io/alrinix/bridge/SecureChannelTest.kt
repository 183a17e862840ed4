/*
 * Tests the secure channel as the host wires it: a SecureChannel on the engine's platform
 * messenger, called from the Dart side, with the in-memory AndroidKeyStore stand-in registered as
 * the start registers it: a sealed text opens to the secret, and one altered byte makes open fail
 * with open_failed named by the exception's class. Calls that are not a string, or not seal/open,
 * are answered at once without touching the key.
 */
package io.alrinix.bridge

import android.app.Application
import android.os.Looper
import android.util.Base64
import io.alrinix.keystore.stub.AndroidKeyStoreProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecureChannelTest {
    private val engine = FlutterEngine()
    private val dart = MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/secure")

    init {
        AndroidKeyStoreProvider.install()
        val secure = SecureChannel(engine.dartExecutor.binaryMessenger)
        secure.channel.setMethodCallHandler(secure)
    }

    /** The reply as "ok:<value>", "<code>:<message>" or "notImplemented", waiting on the main looper. */
    private fun call(method: String, arguments: Any?): String {
        var reply: String? = null
        dart.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "ok:$result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "$errorCode:$errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply ?: "no reply to $method"
    }

    @Test
    fun sealedTextOpensAndAlteredTextFails() {
        val sealed = call("seal", mapOf("value" to "secret")).removePrefix("ok:")
        assertEquals("ok:secret", call("open", sealed))
        val altered = Base64.decode(sealed, Base64.NO_WRAP).also { it[it.size - 1] = (it.last() + 1).toByte() }
        val reply = call("open", Base64.encodeToString(altered, Base64.NO_WRAP))
        assertTrue(reply, reply.startsWith("open_failed:") && reply.endsWith("Exception"))
    }

    @Test
    fun malformedCallsAnswerAtOnce() {
        assertEquals("invalid_argument:open needs a string value", call("open", mapOf("value" to 3)))
        assertEquals("notImplemented", call("wipe", null))
    }
}
