/*
 * The start: runs the program as Android would (the Application from the manifest, then
 * AlrinixActivity) under Robolectric, and plays the Flutter UI. Each line of standard input is one
 * call, `<method> <json arguments>`, on io.alrinix/box, or on io.alrinix/<prefix> when the method
 * has a prefix (`native_core:core.ownerKind {}`, `secure:...`). Every reply, error and event of
 * io.alrinix/events goes to standard output as one JSON line; byte arrays are base64. The UI's own
 * channels (profiles_doc, ui_subscriptions) get no handler, so the bridge's calls on them see
 * notImplemented. Not a test (Surefire's patterns skip the name): scripts/start.sh runs it.
 */
package io.alrinix.start

import android.os.Looper
import android.util.Base64
import io.alrinix.flutter.AlrinixActivity
import io.alrinix.keystore.stub.AndroidKeyStoreProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class Start {
    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")

    /** Prints [fields] as one JSON line; replies and events may come from any thread. */
    private fun print(vararg fields: Pair<String, Any?>) {
        val line = JSONObject()
        for ((key, value) in fields) line.put(key, json(value))
        synchronized(out) { out.println(line) }
    }

    @Test
    fun start() {
        // The device's parts that Robolectric lacks: its keystore, and log lines stamped with their
        // time for the logcat stand-in (scripts/start.sh names the log file).
        AndroidKeyStoreProvider.install()
        ShadowLog.setTimeSupplier { SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) }
        val activity = Robolectric.buildActivity(AlrinixActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.dartSide
        listen(dart, "io.alrinix/events")
        idle(200)
        // Maven's exec passes standard input on but never its end, so the script names the file to read.
        val input = (System.getProperty("start.input")?.let { java.io.File(it).inputStream() } ?: System.`in`).bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            if (line.isBlank()) continue
            val name = line.trim().substringBefore(' ')
            val text = line.trim().substringAfter(' ', "")
            val channel = if (':' in name) "io.alrinix/" + name.substringBefore(':') else "io.alrinix/box"
            val method = name.substringAfter(':')
            val arguments = try {
                if (text.isBlank()) null else plain(JSONTokener(text).nextValue())
            } catch (e: Exception) {
                print("call" to name, "error" to mapOf("code" to "bad_input", "message" to e.message))
                continue
            }
            val replied = AtomicBoolean(false)
            MethodChannel(dart, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { print("call" to name, "result" to result); replied.set(true) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    print("call" to name, "error" to mapOf("code" to errorCode, "message" to errorMessage, "details" to errorDetails))
                    replied.set(true)
                }
                override fun notImplemented() { print("call" to name, "notImplemented" to true); replied.set(true) }
            })
            // Slow calls answer from a coroutine or another thread: idle until the reply (10 s at
            // most), then a little more so the events it caused are printed after it.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            while (!replied.get() && System.nanoTime() < deadline) idle(10)
            if (!replied.get()) print("call" to name, "error" to mapOf("code" to "no_reply", "message" to "no reply within 10 s"))
            idle(300)
        }
    }

    /** Listens to the event channel [name] as Dart's EventChannel does and prints each event. */
    private fun listen(dart: BinaryMessenger, name: String) {
        val codec = StandardMethodCodec.INSTANCE
        dart.setMessageHandler(name) { message, reply ->
            when {
                message == null -> print("endOfStream" to name)
                else -> try {
                    print("event" to codec.decodeEnvelope(message))
                } catch (e: FlutterException) {
                    print("eventError" to mapOf("code" to e.code, "message" to e.message, "details" to e.details))
                }
            }
            reply.reply(null)
        }
        dart.send(name, codec.encodeMethodCall(MethodCall("listen", null))) { reply ->
            if (reply != null) runCatching { codec.decodeEnvelope(reply) }.onFailure { print("listenError" to it.message) }
        }
    }

    /** Runs the main looper's due tasks for [ms] of its clock, and lets other threads work meanwhile. */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        Thread.sleep(ms)
    }

    /** A value from the codec as org.json holds it. */
    private fun json(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is ByteArray -> Base64.encodeToString(value, Base64.NO_WRAP)
        is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), json(v)) } }
        is Collection<*> -> JSONArray(value.map(::json))
        is IntArray -> JSONArray(value.toList())
        is LongArray -> JSONArray(value.toList())
        is DoubleArray -> JSONArray(value.toList())
        is FloatArray -> JSONArray(value.toList())
        is Array<*> -> JSONArray(value.map(::json))
        else -> JSONObject.wrap(value)
    }

    /** A parsed JSON value as the codec carries it: maps, lists, strings, numbers, booleans, null. */
    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }
}
