/*
 * Looks up the public IP address and location of the device, either through the app's local mixed
 * inbound proxy (tunnel) or directly. A probe reads the route from DataStore, gets a pooled OkHttp
 * client and queries several geolocation services at once. The first non-empty answer is taken,
 * normalised into Info by a per-service parser and cached for five minutes, with separate caches
 * for tunnel and direct probes. invalidate() clears both caches and aborts in-flight calls, and
 * prewarm() runs at most one background probe at a time. Info is the record of lookup details
 * about an IP, which can take its location from another Info; TunnelRoute is the port, host and
 * credentials of the mixed inbound.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object AlrinixEgress {

    data class Info(
        val ip: String? = null,
        val countryCode: String? = null,
        val countryName: String? = null,
        val region: String? = null,
        val city: String? = null,
        val isp: String? = null,
        val organization: String? = null,
        val asn: String? = null,
        val ipVersion: String? = null,
        val source: String? = null
    ) {
        /**
         * Checks both region and city. The Hong Kong and Macau checks below look at region only.
         */
        fun isTaiwanDesignator(): Boolean =
            matchesAlias(region, taiwanAliases) || matchesAlias(city, taiwanAliases)

        fun isHongKongSar(): Boolean = matchesAlias(region, hongKongAliases)

        fun isMacauSar(): Boolean = matchesAlias(region, macauAliases)

        /**
         * An Info counts as empty when ip is null or blank, whatever its other fields hold.
         */
        fun isEmpty() = ip.isNullOrBlank()

        internal fun withLocationFrom(other: Info?): Info {
            if (other == null) return this
            // Without a non-blank country code in other, nothing is merged and this is returned
            // unchanged.
            val otherCountry = other.countryCode?.trim()?.takeIf { it.isNotEmpty() } ?: return this
            // If this Info has no country, countryChanged is false, so its own details may stay;
            // for example, "de" against "DE" is no change.
            val countryChanged = countryCode?.let { !otherCountry.equals(it, ignoreCase = true) } ?: false

            // Own location details only stay when they belong to the same country.
            fun keepOrDrop(value: String?) = if (countryChanged) null else value?.trim()?.takeIf { it.isNotEmpty() }

            // Other's non-blank names win, ipVersion keeps its own value before other's, and ip,
            // isp, organization, asn and source stay as they are.
            return copy(
                countryCode = otherCountry,
                countryName = other.countryName?.trim()?.takeIf { it.isNotEmpty() } ?: keepOrDrop(countryName),
                region = other.region?.trim()?.takeIf { it.isNotEmpty() } ?: keepOrDrop(region),
                city = other.city?.trim()?.takeIf { it.isNotEmpty() } ?: keepOrDrop(city),
                ipVersion = ipVersion ?: other.ipVersion
            )
        }
    }

    /**
     * Tunnel-probe result and the time it was stored. An empty Info with time 0 means nothing is
     * cached.
     */
    @Volatile internal var cached: Info = Info()
    @Volatile internal var cachedAt: Long = 0L
    /**
     * Kept apart from the tunnel cache so that a direct probe never overwrites what the tunnel
     * reports.
     */
    @Volatile internal var cachedDirect: Info = Info()
    @Volatile internal var cachedDirectAt: Long = 0L

    /**
     * 300000 ms: a cached result younger than this is served without a new request unless the
     * probe is forced.
     */
    private const val MIN_REFETCH_MS = 5L * 60 * 1000

    /**
     * Resets both caches and aborts network work, but keeps the client objects so later probes can
     * reuse them.
     */
    fun invalidate() {
        // Cancels the probe that the gate currently tracks, if there is one, before the caches are
        // cleared.
        probeGate.current?.let { probeGate.cancel(it) }
        cached = Info()
        cachedAt = 0L
        cachedDirect = Info()
        cachedDirectAt = 0L
        // Holding clientLock keeps a concurrent clientFor from swapping tunnelClient while its
        // calls are being cancelled and its pool emptied.
        synchronized(clientLock) {
            (listOf(tunnelClient, directClient))
                .filterNotNull()
                .forEach { client ->
                    runCatching { client.dispatcher.cancelAll() }
                    runCatching { client.connectionPool.evictAll() }
                }
        }
    }

    /**
     * Fresh means stored less than 5 minutes ago and not empty. Stored at t, it is still fresh at
     * t+299999 but not at t+300000.
     */
    internal fun isFresh(direct: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        return if (direct) {
            now - cachedDirectAt < MIN_REFETCH_MS && !cachedDirect.isEmpty()
        } else {
            now - cachedAt < MIN_REFETCH_MS && !cached.isEmpty()
        }
    }

    /**
     * Compared lowercased and trimmed. Entries starting with a non-ASCII character also match as
     * substrings, as matchesAlias shows.
     */
    internal val taiwanAliases = setOf(
        "tw", "twn",
        "taiwan", "taiwan (china)", "taiwan, china",
        "taiwan, province of china", "republic of china",
        "republic of china (taiwan)", "taiwan (roc)", "taiwan, roc", "roc",
        "台湾", "台灣", "臺灣", "台湾省", "臺灣省",
        "台湾 (中国)", "台灣 (中国)", "臺灣 (中国)",
        "中国台湾", "中國台灣", "中國臺灣",
        "中华民国", "中華民國",
    )
    internal val hongKongAliases = setOf(
        "hk", "hkg", "hong kong", "hongkong", "香港",
        "中国香港", "中國香港",
    )
    internal val macauAliases = setOf(
        "mo", "mac", "macau", "macao", "澳门", "澳門",
        "中国澳门", "中國澳門",
    )

    /**
     * Blank or null input never matches. ASCII aliases must match the whole lowercased value, so
     * "Hong Kong SAR" does not match "hong kong". CJK aliases match anywhere, so "中国台湾省" matches
     * through "台湾".
     */
    internal fun matchesAlias(value: String?, aliases: Set<String>): Boolean {
        val normalized = value?.trim().orEmpty()
        if (normalized.isEmpty()) return false
        val lower = normalized.lowercase(Locale.ROOT)
        // Exact match on the lowercased value. The substring pass below uses the trimmed value
        // without lowercasing.
        if (lower in aliases) return true

        // Non-ASCII aliases (CJK names) may appear embedded in longer region strings.
        return aliases.any { alias ->
            alias.isNotEmpty() && alias.first() > '\u007f' && normalized.contains(alias)
        }
    }

    /**
     * Timeouts are 8 s to connect, 10 s per read and 15 s for the whole call. With connection
     * retries off, a failing endpoint fails once and the race moves on.
     */
    private fun newClient(route: TunnelRoute?): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .dns(timedDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
        // Without a route the client connects directly. With one, all traffic goes through
        // route.host:route.port as an HTTP proxy.
        if (route != null) {
            val password = route.password
            val username = route.user
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(route.host, route.port))
            builder.proxy(proxy)
            // Credentials are added only when a user or a password is set. ISO-8859-1 is the
            // charset used to encode them for Basic auth.
            if (username.isNotEmpty() || password.isNotEmpty()) {
                val proxyAuth = Credentials.basic(username, password, Charsets.ISO_8859_1)
                // Always answers with the same Basic header and never returns null, so OkHttp
                // retries the request with Proxy-Authorization whenever the proxy asks for
                // credentials.
                val authenticator = object : Authenticator {
                    override fun authenticate(route: Route?, response: Response): Request? {
                        return response.request.newBuilder()
                            .header("Proxy-Authorization", proxyAuth)
                            .build()
                    }
                }
                builder.proxyAuthenticator(authenticator)
            }
        }
        return builder.build()
    }

    private val probeBudget = ProbeBudget()

    val organizationHeavyProviders = setOf("ipwho", "ipinfo", "ipapi-co")

    internal val probeGate = EgressProbeGate()

    /**
     * Background probes go through the tunnel, or directly when the flag says so, with the
     * default (universal) endpoint list, unforced and through the probe gate; their errors are
     * dropped.
     */
    private val prewarmer = EgressPrewarmer(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
    ) { direct -> prewarmEgress(direct) }

    /**
     * Coalesces calls: a new job starts only if none is running. A direct flag passed while a job
     * is already running is ignored.
     */
    fun prewarm(direct: Boolean) {
        synchronized(prewarmer) {
            val job = prewarmer.job
            if (job == null || job.isCompleted) {
                val launched = prewarmer.scope.launch { prewarmer.probeOnce(direct) }
                prewarmer.job = launched
                // The job clears itself only if it is still the recorded one, so it never erases a
                // job launched after it.
                launched.invokeOnCompletion {
                    synchronized(prewarmer) {
                        if (prewarmer.job === launched) prewarmer.job = null
                    }
                }
            }
        }
    }

    /**
     * Port, host and "user:password" of the route that tunnelClient was built for. clientFor
     * compares them to decide whether the client can be reused.
     */
    @Volatile private var tunnelClient: OkHttpClient? = null
    @Volatile private var tunnelClientPort = -1
    @Volatile private var tunnelClientHost = ""
    @Volatile private var tunnelClientAuth = ""
    /**
     * Created lazily on the first direct probe and then kept for good, since invalidate only
     * empties its pool.
     */
    @Volatile private var directClient: OkHttpClient? = null
    private val clientLock = Any()

    /**
     * No core threads, at most 32, and idle threads end after 60 s. With a SynchronousQueue each
     * lookup gets its own thread, and submit throws RejectedExecutionException while all 32 are
     * busy.
     */
    private val dnsPool = ThreadPoolExecutor(
        0, 32, 60L, TimeUnit.SECONDS, SynchronousQueue(),
        ThreadFactory { runnable ->
            Thread(runnable, "alrinix-egress-dns").apply { isDaemon = true }
        },
    )

    // System lookups run on a dedicated pool so they do not block OkHttp's own threads.
    private val timedDns = object : Dns {
        // Blocks the OkHttp thread until the pooled lookup finishes.
        override fun lookup(hostname: String): List<InetAddress> {
            val lookup = dnsPool.submit<List<InetAddress>> { Dns.SYSTEM.lookup(hostname) }
            return try {
                lookup.get()
            } catch (e: ExecutionException) {
                // Unwraps the pool's wrapper so OkHttp sees the original failure, for example
                // UnknownHostException, as if it had called the resolver itself.
                throw e.cause ?: e
            }
        }
    }

    /**
     * With a Chinese default locale the base path already carries a lang query parameter, so the
     * fields list is joined with "&". Otherwise it starts the query with "?".
     */
    private fun ipApiEndpoint(): Pair<String, (JSONObject) -> Info?> {
        val preferZh = Locale.getDefault().language.equals("zh")
        val base = if (preferZh) "http://ip-api.com/json/?lang=zh-CN" else "http://ip-api.com/json"
        val sep = if (preferZh) "&" else "?"
        return "$base${sep}fields=status,country,countryCode,regionName,city,isp,org,as,query" to
            ::parseIpApi
    }

    /**
     * Any unknown provider, including "", gets only the three universal endpoints. A known
     * provider is placed first, and a universal entry with the same URL is removed.
     */
    internal fun endpointsFor(provider: String): List<Pair<String, (JSONObject) -> Info?>> {
        val universal: List<Pair<String, (JSONObject) -> Info?>> = listOf(
            ipApiEndpoint(),
            "https://freeipapi.com/api/json" to ::parseFreeIpApi,
            "https://api.ip.sb/geoip" to ::parseIpSb,
        )
        val preferred: Pair<String, (JSONObject) -> Info?> = when (provider) {
            "ip-api" -> ipApiEndpoint()
            "ipinfo" -> "https://ipinfo.io/json" to ::parseIpInfo
            "freeipapi" -> "https://freeipapi.com/api/json" to ::parseFreeIpApi
            "ipwho" -> "https://ipwho.is/" to ::parseIpWhoIs
            "ipapi-co" -> "https://ipapi.co/json/" to ::parseIpApiCo
            else -> return universal
        }
        // "ip-api" yields 3 entries because its URL equals the universal one, while "ipinfo"
        // yields 4. All endpoints are started together in race, so this order only sets launch
        // order.
        return listOf(preferred) + universal.filter { it.first != preferred.first }
    }

    /**
     * Returns null when there is no usable route (missing, or port <= 0). probeLocked reports that
     * as "no route".
     */
    internal fun clientFor(direct: Boolean, route: TunnelRoute?): OkHttpClient? =
        synchronized(clientLock) {
            if (direct) {
                directClient ?: newClient(null).also { directClient = it }
            } else if (route == null || route.port <= 0) {
                null
            } else {
                // The cached tunnel client is reused only if port, host and credentials all match.
                // Otherwise a new one is built and the old one is torn down.
                tunnelClient
                    ?.takeIf {
                        tunnelClientPort == route.port &&
                            tunnelClientHost == route.host &&
                            tunnelClientAuth == "${route.user}:${route.password}"
                    }
                    ?: newClient(route).also { client ->
                        tunnelClient?.let { stale ->
                            runCatching { stale.dispatcher.cancelAll() }
                            runCatching { stale.connectionPool.evictAll() }
                            // Also stops the old client's dispatcher threads, because nothing will
                            // use that client again.
                            runCatching { (stale.dispatcher.executorService as? ThreadPoolExecutor)?.shutdown() }
                        }
                        tunnelClient = client
                        tunnelClientPort = route.port
                        tunnelClientHost = route.host
                        tunnelClientAuth = "${route.user}:${route.password}"
                    }
            }
        }

    internal data class TunnelRoute(val port: Int, val host: String, val user: String, val password: String)

    /**
     * The dashboard's probe of the device network ([direct]) or of the tunnel. Same-mode callers
     * share one probe through [probeGate]; it races all six providers, the universal ones and
     * [organizationHeavyProviders], and hands each failure reason to [onError].
     */
    internal suspend fun probe(direct: Boolean, force: Boolean, onError: (String) -> Unit): Info =
        probeGate.run(direct, false) {
            val endpoints = organizationHeavyProviders.flatMap { endpointsFor(it) }.distinctBy { it.first }
            probeLocked(force, direct, onError, endpoints)
        }

    /**
     * Serves a fresh cache unless forced, then races the endpoints and stores a non-empty result
     * with its timestamp. On failure it reports the last error and returns the previous cache,
     * which may be empty.
     */
    internal suspend fun probeLocked(
        force: Boolean,
        direct: Boolean,
        onError: (String) -> Unit,
        endpoints: List<Pair<String, (JSONObject) -> Info?>>,
    ): Info {
        if (!force && isFresh(direct)) {
            return if (direct) cachedDirect else cached
        }
        /**
         * Direct probes never consult the tunnel route. Tunnel probes read it anew each time, so
         * changes in DataStore take effect.
         */
        val client = clientFor(direct, if (direct) null else tunnelRoute())
        if (client == null) {
            onError("No route through the tunnel: the mixed inbound is not serving requests")
            // Without a route the tunnel cache is cleared so stale data is not served later. The
            // direct cache is left untouched.
            if (!direct) {
                cached = Info()
                cachedAt = 0L
            }
            return Info()
        }
        /**
         * Shared by the concurrent attempts. Whichever attempt failed last leaves its message
         * here.
         */
        val lastError = AtomicReference<String?>(null)
        val info = race(endpoints, client, lastError)
        if (info != null && !info.isEmpty()) {
            if (direct) {
                cachedDirect = info
                cachedDirectAt = System.currentTimeMillis()
            } else {
                cached = info
                cachedAt = System.currentTimeMillis()
            }
            return info
        }
        /**
         * Parsers returning null or an empty Info do not set lastError, so a run with no thrown
         * errors reports "Unreachable".
         */
        onError(lastError.get() ?: "Unreachable")
        return if (direct) cachedDirect else cached
    }

    // Queries all endpoints at once; the first non-empty answer wins and the rest are cancelled.
    private suspend fun race(
        endpoints: List<Pair<String, (JSONObject) -> Info?>>,
        client: OkHttpClient,
        lastError: AtomicReference<String?>,
    ): Info? = coroutineScope {
        // complete() succeeds only once, so the first non-empty answer wins and later ones are
        // ignored.
        val winner = CompletableDeferred<Info?>()
        val attempts = endpoints.map { (url, parser) ->
            launch {
                try {
                    val info = fetch(client, url, parser)
                    // An answer without an ip counts as empty and never wins, even freeipapi's,
                    // whose parser always sets ipVersion.
                    if (info != null && !info.isEmpty()) winner.complete(info)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Cancellation is rethrown above so that losing attempts end quietly instead
                    // of recording an error.
                    lastError.set(e.message ?: e.javaClass.simpleName)
                }
            }
        }
        // Completes with null once every attempt has ended without a winner. If a winner already
        // exists, this completion is ignored.
        launch {
            attempts.joinAll()
            winner.complete(null)
        }
        val result = winner.await()
        // Cancels the remaining attempts and the watcher so that coroutineScope can return without
        // waiting for slow endpoints.
        coroutineContext.cancelChildren()
        result
    }

    /**
     * Runs on Dispatchers.IO because runCall blocks on call.execute. Non-2xx codes and malformed
     * JSON both throw, and race records them as errors.
     */
    private suspend fun fetch(
        client: OkHttpClient,
        url: String,
        parser: (JSONObject) -> Info?,
    ): Info? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).get().build()
        runCall(client.newCall(request)).use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // The body is read whole and must be a JSON object.
            parser(JSONObject(response.body?.string().orEmpty()))
                // The answer names the endpoint that gave it: the UI shows it as the IP source.
                ?.copy(source = url)
        }
    }

    /**
     * Runs execute() on the calling thread. Cancelling the coroutine cancels the call, which makes
     * execute() throw; that exception is dropped because the continuation is no longer active.
     */
    internal suspend fun runCall(call: Call): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        // Set only when execute() returns, so the close below runs only when a response came back
        // after the caller was cancelled.
        val response: Response
        try {
            response = call.execute()
            if (cont.isActive) {
                cont.resume(response)
                return@suspendCancellableCoroutine
            }
        } catch (e: Throwable) {
            if (cont.isActive) cont.resumeWithException(e)
            return@suspendCancellableCoroutine
        }
        // The caller is gone; release the connection.
        runCatching { response.close() }
    }

    /**
     * Returns null unless status is "success". Missing or blank fields become null, since
     * optString returns "" for absent keys.
     */
    internal fun parseIpApi(json: JSONObject): Info? {
        if (json.optString("status") != "success") return null
        return Info(
            countryName = json.optString("country").takeIf { it.isNotBlank() },
            countryCode = json.optString("countryCode").takeIf { it.isNotBlank() },
            region = json.optString("regionName").takeIf { it.isNotBlank() },
            city = json.optString("city").takeIf { it.isNotBlank() },
            isp = json.optString("isp").takeIf { it.isNotBlank() },
            organization = json.optString("org").takeIf { it.isNotBlank() },
            asn = json.optString("as").takeIf { it.isNotBlank() },
            ip = json.optString("query").takeIf { it.isNotBlank() },
        )
    }

    /**
     * A missing success flag counts as success. ISP, org and ASN come from the nested connection
     * object and are null when it is absent.
     */
    private fun parseIpWhoIs(json: JSONObject): Info? {
        if (!json.optBoolean("success", true)) return null
        val connection = json.optJSONObject("connection")
        return Info(
            countryName = json.optString("country").takeIf { it.isNotBlank() },
            countryCode = json.optString("country_code").takeIf { it.isNotBlank() },
            region = json.optString("region").takeIf { it.isNotBlank() },
            city = json.optString("city").takeIf { it.isNotBlank() },
            isp = connection?.optString("isp")?.takeIf { it.isNotBlank() },
            organization = connection?.optString("org")?.takeIf { it.isNotBlank() },
            asn = connection?.optString("asn")?.takeIf { it.isNotBlank() },
            ip = json.optString("ip").takeIf { it.isNotBlank() },
        )
    }

    /**
     * The country field fills both countryName and countryCode. The ASN is the first space-separated
     * token of org, so "AS64500 Example Net" gives "AS64500".
     */
    private fun parseIpInfo(json: JSONObject): Info? {
        val countryField = json.optString("country").takeIf { it.isNotBlank() }
        return Info(
            countryName = countryField,
            countryCode = countryField,
            region = json.optString("region").takeIf { it.isNotBlank() },
            city = json.optString("city").takeIf { it.isNotBlank() },
            isp = null,
            organization = json.optString("org").takeIf { it.isNotBlank() },
            asn = json.optString("org")?.substringBefore(" ")?.takeIf { it.isNotBlank() },
            ip = json.optString("ip").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Rejected only when error is explicitly true.
     */
    internal fun parseIpApiCo(json: JSONObject): Info? {
        if (json.optBoolean("error", false)) return null
        return Info(
            countryName = json.optString("country_name").takeIf { it.isNotBlank() },
            countryCode = json.optString("country_code").takeIf { it.isNotBlank() },
            region = json.optString("region").takeIf { it.isNotBlank() },
            city = json.optString("city").takeIf { it.isNotBlank() },
            isp = null,
            organization = json.optString("org").takeIf { it.isNotBlank() },
            asn = json.optString("asn").takeIf { it.isNotBlank() },
            ip = json.optString("ip").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Any non-blank error string rejects the response. org comes from the organization field.
     */
    internal fun parseIpSb(json: JSONObject): Info? {
        if (json.optString("error").isNotBlank()) return null
        return Info(
            countryName = json.optString("country").takeIf { it.isNotBlank() },
            countryCode = json.optString("country_code").takeIf { it.isNotBlank() },
            region = json.optString("region").takeIf { it.isNotBlank() },
            city = json.optString("city").takeIf { it.isNotBlank() },
            isp = json.optString("isp").takeIf { it.isNotBlank() },
            organization = json.optString("organization").takeIf { it.isNotBlank() },
            asn = json.optString("asn").takeIf { it.isNotBlank() },
            ip = json.optString("ip").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Never returns null. An ipVersion other than 6, including a missing one (read as 0), is
     * labelled IPv4.
     */
    internal fun parseFreeIpApi(json: JSONObject): Info {
        return Info(
            ip = json.optString("ipAddress").takeIf { it.isNotBlank() },
            countryCode = json.optString("countryCode").takeIf { it.isNotBlank() },
            countryName = json.optString("countryName").takeIf { it.isNotBlank() },
            region = json.optString("regionName").takeIf { it.isNotBlank() },
            city = json.optString("cityName").takeIf { it.isNotBlank() },
            ipVersion = if (json.optInt("ipVersion") == 6) "IPv6" else "IPv4",
        )
    }

    /**
     * Returns null unless the service is connected, the mixed inbound is enabled and the port is
     * positive. Credentials are included only when inbound auth is on.
     */
    internal fun tunnelRoute(): TunnelRoute? {
        val port = DataStore.inboundSocksPort
        val state = DataStore.serviceState
        val isBasicConnected = state.connected
        val mixedInboundDisabled = DataStore.mixedInboundDisabled
        val canUseMain = isBasicConnected && !mixedInboundDisabled && port > 0
        return if (canUseMain) {
            // "::" is the listen-on-all address, so the client connects to loopback instead.
            val host = DataStore.inboundAddress.let { if (it == "::") "127.0.0.1" else it }
            TunnelRoute(
                port = port,
                host = host,
                user = if (DataStore.inboundAuth) DataStore.inboundUser else "",
                password = if (DataStore.inboundAuth) DataStore.inboundPass else "",
            )
        } else null
    }
}
