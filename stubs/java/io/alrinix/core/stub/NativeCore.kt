/*
 * Stands in for the native proxy core (the "core" and "throne" libraries), which is a whole engine
 * and is not rebuilt: stubs/native/core.c forwards every native of io.alrinix.core.Core, and
 * CoreHost.nativePurgeMemory, to the static method of the same name here. An instance is a parsed
 * config behind a handle that stays alive until closed. Host calls take {method, params} and
 * answer {ok, error, data}; actions take {id, method, data} and answer {id, code, data}. A URL
 * test is a plain HTTP request to the given URL, timed, made directly rather than through the named
 * outbound, since there is no engine to route it. A speed test times a transfer from the given URL
 * (download) or to it (upload) and answers its live state to query_speed_test; a country-only test
 * asks the ip provider for the exit and reads the country from its answer. Host names on the way
 * are resolved through the platform's dns_lookup, whose answer comes back through the exchange
 * natives as the engine's would.
 */
package io.alrinix.core.stub

import io.alrinix.bridge.AlrinixEgress
import io.alrinix.core.CorePlatform
import io.alrinix.core.TunInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object NativeCore {
    /** What "version" answers: this stand-in, not an engine release. */
    private const val VERSION = "stand-in"

    /** What a speed test uploads: enough to time on a fast link, little enough for a slow one. */
    private const val UPLOAD_BYTES = 1L shl 20

    /** A started instance: its config and the default interface the platform last reported. */
    private class Instance(val config: JSONObject) {
        @Volatile var defaultInterface = ""
    }

    /** One pending dns_lookup, completed by the exchange natives. */
    private class Exchange {
        val done = CountDownLatch(1)
        @Volatile var answer = ""
        @Volatile var error: String? = null
        /** Set by exchangeOnCancel: the platform listens for dns_cancel on this context. */
        @Volatile var cancellable = false
    }

    /** One URL test run: its events in arrival order and the probes still running. */
    private class Session(val pool: ExecutorService, var pending: Int) {
        val events = ArrayList<JSONObject>()
        @Volatile var stopped = false
    }

    private val instances = ConcurrentHashMap<Long, Instance>()
    private val handles = AtomicLong()
    private val exchanges = ConcurrentHashMap<Long, Exchange>()
    private val contexts = AtomicLong()
    private val sessions = ConcurrentHashMap<Int, Session>()
    private val sessionIds = AtomicInteger()

    @Volatile private var lastError = ""
    @Volatile private var platform: CorePlatform? = null
    @Volatile private var tun: Pair<Int, TunInterface>? = null
    @Volatile private var doze = false
    /**
     * The running or last speed measurement, answered by query_speed_test; null before any.
     * The measuring thread updates it in place under its own lock.
     */
    @Volatile private var speed: JSONObject? = null

    /** Returns 0 for a config that is not JSON, with the reason left for nativeLastError. */
    @JvmStatic
    fun startInstance(config: String): Long {
        val parsed = try {
            JSONObject(config)
        } catch (e: JSONException) {
            lastError = "invalid config: ${e.message}"
            return 0L
        }
        return handles.incrementAndGet().also { instances[it] = Instance(parsed) }
    }

    @JvmStatic fun instanceAlive(handle: Long): Boolean = instances.containsKey(handle)

    @JvmStatic fun closeInstance(handle: Long) {
        instances.remove(handle)
    }

    @JvmStatic fun nativeLastError(): String = lastError

    /** The instance's outbound tags, default interface, doze state and tun descriptor (-1 without). */
    @JvmStatic
    fun instanceStatus(handle: Long): String {
        val instance = instances[handle] ?: return ""
        val outbounds = instance.config.optJSONArray("outbounds") ?: JSONArray()
        return JSONObject()
            .put("outbounds", JSONArray((0 until outbounds.length()).map { outbounds.optJSONObject(it)?.optString("tag") }))
            .put("defaultInterface", instance.defaultInterface)
            .put("doze", doze)
            .put("tunFd", tun?.first ?: -1)
            .toString()
    }

    @JvmStatic
    fun updateDefaultInterface(handle: Long, name: String, index: Int, metered: Boolean, expensive: Boolean) {
        instances[handle]?.defaultInterface = name
    }

    @JvmStatic fun setPlatform(platform: CorePlatform) {
        this.platform = platform
    }

    @JvmStatic fun startTun(fd: Int, tun: TunInterface) {
        this.tun = fd to tun
    }

    @JvmStatic fun stopTun() {
        tun = null
    }

    /**
     * The VPN builder's spec from the config's tun inbound, or "" when the instance has none:
     * addresses and routes split by family, packages and the platform HTTP proxy copied over.
     */
    @JvmStatic
    fun tunSpecJson(handle: Long): String {
        val inbounds = instances[handle]?.config?.optJSONArray("inbounds") ?: return ""
        val tun = (0 until inbounds.length()).mapNotNull { inbounds.optJSONObject(it) }
            .firstOrNull { it.optString("type") == "tun" } ?: return ""
        val (address6, address4) = strings(tun, "address").partition { ':' in it }
        val (route6, route4) = strings(tun, "route_address").partition { ':' in it }
        val (exclude6, exclude4) = strings(tun, "route_exclude_address").partition { ':' in it }
        val proxy = tun.optJSONObject("platform")?.optJSONObject("http_proxy") ?: JSONObject()
        return JSONObject()
            .put("mtu", tun.optInt("mtu", 9000))
            .put("autoRoute", tun.optBoolean("auto_route"))
            .put("inet4Address", JSONArray(address4))
            .put("inet6Address", JSONArray(address6))
            // The tun's own address: queries sent into the tun reach the engine's DNS.
            .put("dnsServerAddress", JSONArray(address4.map { it.substringBefore('/') }))
            .put("inet4RouteAddress", JSONArray(route4))
            .put("inet6RouteAddress", JSONArray(route6))
            .put("inet4RouteExcludeAddress", JSONArray(exclude4))
            .put("inet6RouteExcludeAddress", JSONArray(exclude6))
            // Before Android 13 only these ranges are routed; the excluded ranges are not carved out.
            .put("inet4RouteRange", JSONArray(route4.ifEmpty { if (address4.isEmpty()) route4 else listOf("0.0.0.0/0") }))
            .put("inet6RouteRange", JSONArray(route6.ifEmpty { if (address6.isEmpty()) route6 else listOf("::/0") }))
            .put("includePackage", JSONArray(strings(tun, "include_package")))
            .put("excludePackage", JSONArray(strings(tun, "exclude_package")))
            .put("httpProxyEnabled", proxy.optBoolean("enabled"))
            .put("httpProxyServer", proxy.optString("server"))
            .put("httpProxyServerPort", proxy.optInt("server_port"))
            .put("httpProxyBypassDomain", JSONArray(strings(proxy, "bypass_domain")))
            .toString()
    }

    private fun strings(obj: JSONObject, key: String): List<String> {
        val array = obj.optJSONArray(key) ?: return listOfNotNull(obj.optString(key).ifEmpty { null })
        return (0 until array.length()).map { array.optString(it) }
    }

    /**
     * One config for testing the given profiles, as the engine builds it from the app's profiles
     * document (files/documents/profiles.json, rows keyed as the project writes them): each found
     * profile's outbound under the tag "profile-<id>", a custom whole-config profile's config on its
     * own; an id with no row, or whose outbound_json is not a JSON object, is skipped with the reason.
     */
    private fun buildTestConfig(ids: JSONArray): JSONObject {
        val app = android.app.ActivityThread.currentApplication()
            ?: throw IllegalStateException("no application to read the profiles document from")
        val document = java.io.File(app.filesDir, "documents/profiles.json")
        val rows = if (document.isFile) JSONObject(document.readText()).optJSONArray("profiles") ?: JSONArray() else JSONArray()
        val byId = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.associateBy { it.optLong("id") }
        val outbounds = JSONArray()
        val tags = JSONArray()
        val tagToProfileId = JSONObject()
        val fullConfigs = JSONObject()
        val skipped = JSONObject()
        for (i in 0 until ids.length()) {
            val id = ids.getLong(i)
            val outbound = byId[id]?.optString("outbound_json")?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (outbound == null) {
                skipped.put(id.toString(), if (byId[id] == null) "profile $id not found" else "profile $id has no outbound")
                continue
            }
            // A custom profile that holds a whole config is tested on that config; every other
            // profile's outbound joins the shared one.
            if (outbound.optString("type") == "custom" && outbound.optString("subtype").trim() == "fullconfig") {
                fullConfigs.put(id.toString(), outbound.optString("config"))
                continue
            }
            val tag = "profile-$id"
            outbound.put("tag", tag)
            outbounds.put(outbound)
            tags.put(tag)
            tagToProfileId.put(tag, id)
        }
        return JSONObject()
            .put("coreConfig", JSONObject().put("outbounds", outbounds).toString())
            .put("outboundTags", tags)
            .put("tagToProfileId", tagToProfileId)
            .put("fullConfigs", fullConfigs)
            .put("skipped", skipped)
            .put("error", if (tags.length() == 0 && fullConfigs.length() == 0 && ids.length() > 0) "no profile to test" else JSONObject.NULL)
    }

    /** Runs a host call; an unknown method or a bad parameter answers ok false with its message. */
    @JvmStatic
    fun hostCall(request: String): String {
        val reply = JSONObject()
        try {
            val call = JSONObject(request)
            val params = call.optJSONObject("params") ?: JSONObject()
            val data: Any? = when (val method = call.optString("method")) {
                "version" -> VERSION
                "start_test" -> startTest(params.getJSONObject("request"))
                "poll_test" -> pollTest(params.getInt("session"), params.optInt("cursor"))
                "stop_tests" -> JSONObject().put("stopped", sessions.keys.count { stopSession(it) })
                "query_speed_test" -> speed?.let { synchronized(it) { JSONObject(it.toString()) } }
                "build_test_config" -> buildTestConfig(params.optJSONArray("profileIds") ?: JSONArray())
                else -> throw IllegalArgumentException("unknown method: $method")
            }
            reply.put("ok", true).put("data", data ?: JSONObject.NULL)
        } catch (e: Exception) {
            reply.put("ok", false).put("error", e.message ?: e.javaClass.simpleName)
        }
        return reply.toString()
    }

    /** Runs an action: setDoze here, every other one in CoreActions, whose result is the reply's data. */
    @JvmStatic
    fun runAction(action: String): String {
        val request = JSONObject(action)
        val reply = JSONObject().put("id", request.optString("id"))
        when (val method = request.optString("method")) {
            "setDoze" -> doze = request.optJSONObject("data")?.optBoolean("enabled") ?: false
            else -> try {
                reply.put("data", CoreActions.run(method, request.optJSONObject("data") ?: JSONObject()) { instances.values.map { it.config } })
            } catch (e: Exception) {
                // The callers read a failure's reason where they read a result: under data.
                return reply.put("code", -1).put("data", e.message ?: e.javaClass.simpleName).toString()
            }
        }
        return reply.put("code", 0).toString()
    }

    /** Releases what the stand-in can: finished test sessions, then the Java heap's garbage. */
    @JvmStatic
    fun nativePurgeMemory(): Boolean {
        sessions.values.removeIf { synchronized(it) { it.pending == 0 } }
        Runtime.getRuntime().gc()
        return true
    }

    @JvmStatic fun exchangeSuccess(ctx: Long, result: String) = finish(ctx, result, null)

    /** Raw answers follow only dns_exchange, which the stand-in never sends. */
    @JvmStatic fun exchangeRawSuccess(ctx: Long, bytes: ByteArray) = finish(ctx, "", "raw answer (${bytes.size} bytes) to a lookup")

    @JvmStatic fun exchangeErrorCode(ctx: Long, code: Int) = finish(ctx, "", "dns rcode $code")

    @JvmStatic fun exchangeErrnoCode(ctx: Long, errno: Int) = finish(ctx, "", "dns errno $errno")

    @JvmStatic fun exchangeOnCancel(ctx: Long) {
        exchanges[ctx]?.cancellable = true
    }

    private fun finish(ctx: Long, answer: String, error: String?) {
        val exchange = exchanges[ctx] ?: return
        exchange.answer = answer
        exchange.error = error
        exchange.done.countDown()
    }

    /**
     * Resolves [host] through the platform's dns_lookup, as the engine does on Android, and fails
     * as the lookup does. Without a platform, or for an address literal, there is nothing to ask.
     */
    private fun resolve(host: String, timeoutMs: Long) {
        val platform = platform ?: return
        if (host.all { it.isDigit() || it == '.' } || ':' in host) return
        val ctx = contexts.incrementAndGet()
        val exchange = Exchange().also { exchanges[ctx] = it }
        try {
            platform.platformRequest("dns_lookup", JSONObject().put("ctx", ctx).put("network", "").put("domain", host).toString())
            if (!exchange.done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                if (exchange.cancellable) platform.platformRequest("dns_cancel", JSONObject().put("ctx", ctx).toString())
                throw IOException("lookup of $host timed out")
            }
            exchange.error?.let { throw UnknownHostException("$host: $it") }
        } finally {
            exchanges.remove(ctx)
        }
    }

    /**
     * Starts one probe per outbound tag (the default outbound when none is given: the route's final
     * one, else the first) on at most maxConcurrency threads (countryConcurrency for a country-only
     * test), and answers {session}. With testDownload or testUpload each probe that reached its
     * URL then measures its transfers; with onlyCountry the probe is the country lookup alone.
     */
    private fun startTest(request: JSONObject): JSONObject {
        val configText = request.optString("coreConfig")
        val config = if (configText.isEmpty()) JSONObject() else JSONObject(configText)
        val first = config.optJSONArray("outbounds")?.optJSONObject(0)
        val tags = strings(request, "outboundTags").ifEmpty {
            listOf(config.optJSONObject("route")?.optString("final").orEmpty()
                .ifEmpty { first?.optString("tag")?.ifEmpty { "0" } ?: "direct" })
        }
        val timeoutMs = request.optInt("timeoutMs").takeIf { it > 0 } ?: 5000
        val download = request.optBoolean("testDownload")
        val upload = request.optBoolean("testUpload")
        val onlyCountry = request.optBoolean("onlyCountry")
        val downloadUrl = request.optString("simpleDownloadAddr")
            .takeIf { request.optBoolean("simpleDownload") && it.isNotEmpty() } ?: request.optString("url")
        val threads = request.optInt(if (onlyCountry) "countryConcurrency" else "maxConcurrency")
        val pool = Executors.newFixedThreadPool(threads.coerceIn(1, tags.size)) { r ->
            Thread(r, "core-test").apply { isDaemon = true }
        }
        val id = sessionIds.incrementAndGet()
        val session = Session(pool, tags.size)
        sessions[id] = session
        // The live state starts with the answer, so a query right after it never shows an earlier test.
        if (download || upload) speed = JSONObject().put("tag", tags.first()).put("running", true)
        for (tag in tags) pool.execute {
            val event = if (onlyCountry) {
                lookupCountry(tag, request.optString("ipProvider"), timeoutMs)
            } else {
                probe(tag, request.optString("url"), timeoutMs)
            }
            if (download || upload) measureSpeed(tag, downloadUrl, download, upload, timeoutMs, event, session)
            synchronized(session) {
                if (!session.stopped) session.events.add(event)
                session.pending--
            }
        }
        pool.shutdown()
        return JSONObject().put("session", id)
    }

    /** Events after [cursor]; done once every probe has reported or the run was stopped. */
    private fun pollTest(id: Int, cursor: Int): JSONObject {
        val session = sessions[id] ?: throw IllegalArgumentException("unknown test session: $id")
        synchronized(session) {
            val from = cursor.coerceIn(0, session.events.size)
            return JSONObject()
                .put("events", JSONArray(session.events.subList(from, session.events.size)))
                .put("cursor", session.events.size)
                .put("done", session.stopped || session.pending == 0)
        }
    }

    /** Stops a running session's probes; true when it was still running. */
    private fun stopSession(id: Int): Boolean {
        val session = sessions[id] ?: return false
        synchronized(session) {
            if (session.stopped || session.pending == 0) return false
            session.stopped = true
        }
        session.pool.shutdownNow()
        speed?.let { synchronized(it) { if (it.optBoolean("running")) it.put("running", false).put("cancelled", true) } }
        return true
    }

    /**
     * One timed request: {tag, latency} with the milliseconds until the response's status line, or
     * {tag, latency 0, error}. Any HTTP status counts as reached, as for a 204 test URL.
     */
    private fun probe(tag: String, url: String, timeoutMs: Int): JSONObject {
        val event = JSONObject().put("tag", tag)
        try {
            val target = URL(url)
            val started = System.nanoTime()
            resolve(target.host, timeoutMs.toLong())
            val connection = target.openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.instanceFollowRedirects = false
            try {
                connection.responseCode
                // At least 1: a loopback answer can take under a millisecond, and 0 means untested.
                event.put("latency", ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1))
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            event.put("latency", 0).put("error", e.message ?: e.javaClass.simpleName)
        }
        return event
    }

    /**
     * A country-only test: one timed request to the ip provider (a URL, or the name of a provider
     * the app's exit lookup knows, whose first endpoint is asked), answering {tag, latency, ip,
     * country} from its JSON reply, or {tag, latency 0, error} when it names no country.
     */
    private fun lookupCountry(tag: String, provider: String, timeoutMs: Int): JSONObject {
        val event = JSONObject().put("tag", tag)
        try {
            val target = URL(if ("://" in provider) provider else AlrinixEgress.endpointsFor(provider).first().first)
            val started = System.nanoTime()
            resolve(target.host, timeoutMs.toLong())
            val connection = target.openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            val reply = try {
                JSONObject(connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
            } finally {
                connection.disconnect()
            }
            val country = listOf("country_code", "countryCode", "country").map(reply::optString)
                .firstOrNull { it.isNotEmpty() } ?: throw IOException("$target answered no country")
            event.put("latency", ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1))
                .put("ip", reply.optString("ip").ifEmpty { reply.optString("query") })
                .put("country", country)
        } catch (e: Exception) {
            event.put("latency", 0).put("error", e.message ?: e.javaClass.simpleName)
        }
        return event
    }

    /**
     * Measures the transfers a speed test asks for after its probe, keeping the live state that
     * query_speed_test answers current: a download reads [url]'s whole body, an upload posts
     * [UPLOAD_BYTES] to it. The rates also go into [event]. A probe or transfer that failed ends
     * the live state with its error; a stopped run ends it cancelled.
     */
    private fun measureSpeed(tag: String, url: String, download: Boolean, upload: Boolean, timeoutMs: Int, event: JSONObject, session: Session) {
        val snapshot = JSONObject().put("tag", tag).put("latency", event.optInt("latency")).put("running", true)
        speed = snapshot
        try {
            if (event.has("error")) throw IOException(event.getString("error"))
            if (download) event.put("dlSpeed", transfer(url, timeoutMs, snapshot, session, false))
            if (upload) event.put("ulSpeed", transfer(url, timeoutMs, snapshot, session, true))
        } catch (e: IOException) {
            synchronized(snapshot) { snapshot.put("error", e.message ?: e.javaClass.simpleName) }
        }
        synchronized(snapshot) { snapshot.put("running", false).put("cancelled", session.stopped) }
    }

    /** One timed transfer from or to [url]; answers its rate, which [snapshot] follows as it goes. */
    private fun transfer(url: String, timeoutMs: Int, snapshot: JSONObject, session: Session, upload: Boolean): String {
        val (bytesKey, speedKey) = if (upload) "ulBytes" to "ulSpeed" else "dlBytes" to "dlSpeed"
        val started = System.nanoTime()
        var bytes = 0L
        val count = { n: Int ->
            bytes += n
            synchronized(snapshot) { snapshot.put(bytesKey, bytes).put(speedKey, rate(bytes, started)) }
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        val buffer = ByteArray(16 * 1024)
        try {
            if (upload) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(UPLOAD_BYTES)
                connection.outputStream.use { output ->
                    while (bytes < UPLOAD_BYTES && !session.stopped) {
                        val n = minOf(buffer.size.toLong(), UPLOAD_BYTES - bytes).toInt()
                        output.write(buffer, 0, n)
                        count(n)
                    }
                }
                connection.responseCode
            } else {
                connection.inputStream.use { input ->
                    while (!session.stopped) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        count(n)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        return rate(bytes, started)
    }

    /** [bytes] since [started] (System.nanoTime) as the core writes a rate, e.g. "12.34 Mbps". */
    private fun rate(bytes: Long, started: Long): String =
        String.format(Locale.ROOT, "%.2f Mbps", bytes * 8e3 / (System.nanoTime() - started).coerceAtLeast(1))
}
