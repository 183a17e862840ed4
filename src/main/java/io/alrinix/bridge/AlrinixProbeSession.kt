/*
 * One dashboard IP-probe session: an OkHttp client routed as the egress probe is (through the
 * mixed inbound while connected, direct otherwise) plus the calls it has in flight. The UI opens
 * a session under an id of its own (dashboard.probe.open), runs probes of IP services on it
 * (start: one GET, its status and body), reads where it stands (dashboard.probe.get → snapshot)
 * and closes it; AlrinixPlatformBridge.closeProbe then sets [closed] and cancels [calls] under
 * the session's lock, so a probe still running fails at once and no new one starts.
 */
package io.alrinix.bridge

import io.flutter.plugin.common.MethodCall
import io.nekohasekai.sagernet.SagerNetLambda
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class AlrinixProbeSession(private val client: OkHttpClient) {

    /** Set once by closeProbe under this session's lock; a closed session starts nothing. */
    @Volatile
    var closed = false

    /** Calls in flight; closeProbe cancels and clears them under this session's lock. */
    val calls = ArrayList<Call>()

    /** Probes started on this session. */
    @Volatile
    private var started = 0

    /** Reply of the latest finished probe, or null before the first. */
    @Volatile
    private var last: Map<String, Any?>? = null

    /**
     * GETs [url] with a whole-call limit of [timeoutMs] and replies {url, statusCode, body,
     * error, elapsedMs}: error is null for a 2xx answer, the status line otherwise, the failure's
     * message when no answer came. Bodies are cut at 1 MiB. Throws CancellationException when the
     * session is closed before or during the call. Blocks; callers run it on Dispatchers.IO.
     */
    fun start(url: String, timeoutMs: Int): Map<String, Any?> {
        val request = Request.Builder().url(url).get().build()
        val call = client.newBuilder()
            .callTimeout(timeoutMs.toLong().coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
        synchronized(this) {
            if (closed) throw CancellationException("IP probe session closed")
            calls.add(call)
            started++
        }
        val begin = System.nanoTime()
        val reply = try {
            call.execute().use { response ->
                val body = response.body?.source()?.let { source ->
                    source.request(MAX_BODY)
                    val size = minOf(source.buffer.size, MAX_BODY)
                    source.buffer.readUtf8(size)
                }.orEmpty()
                mapOf(
                    "url" to url,
                    "statusCode" to response.code,
                    "body" to body,
                    "error" to if (response.isSuccessful) null else "${response.code} ${response.message}".trim(),
                    "elapsedMs" to TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin),
                )
            }
        } catch (e: Exception) {
            if (call.isCanceled() || closed) throw CancellationException("IP probe session closed")
            mapOf(
                "url" to url,
                "statusCode" to 0,
                "body" to "",
                "error" to (e.message ?: e.javaClass.simpleName),
                "elapsedMs" to TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin),
            )
        } finally {
            synchronized(this) { calls.remove(call) }
        }
        last = reply
        return reply
    }

    /** Where the session stands: {closed, running, started, last}. */
    fun snapshot(): Map<String, Any?> = synchronized(this) {
        mapOf(
            "closed" to closed,
            "running" to calls.size,
            "started" to started,
            "last" to last,
        )
    }

    companion object {
        /** The most body text a probe keeps: 1 MiB. */
        private const val MAX_BODY = 1024L * 1024

        /**
         * A session over the egress route of the moment ([call] carries the UI's id, which the
         * bridge keys it by). Throws when connected but the mixed inbound serves no requests.
         */
        fun open(call: MethodCall): AlrinixProbeSession = SagerNetLambda(1).invoke(call) as AlrinixProbeSession
    }
}
