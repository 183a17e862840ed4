/*
 * Answers the string-keyed platform requests that Core sends. Each method name maps to an Android
 * service call that returns a string, and any thrown error becomes a redacted "platform_request
 * failed" message. DNS requests report their outcome back through Core's exchange callbacks, keyed
 * by a context id, and dnsCancelStates lets a later dns_cancel end a raw query that is still
 * waiting. Default-interface monitoring registers one network callback per listener id, resolves
 * networks on ifaceScope, and pushes only changed descriptors to Core, with ifaceStates
 * remembering what was last sent. Notification, Wi-Fi, package and connection-owner queries are
 * answered synchronously from system services and PackageCache.
 */
package io.alrinix.bridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import com.throneflclash.R

import io.alrinix.core.Core
import io.alrinix.core.CorePlatform
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.utils.PackageCache

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

import io.nekohasekai.sagernet.ktx.Logs

import org.json.JSONArray
import org.json.JSONObject

import moe.matsuri.nb4a.utils.CoreLog

/** CorePlatform with request dispatch and interface/DNS callbacks. */
object AlrinixCorePlatform : CorePlatform {
    /** Per-context cancellation signals for pending local DNS exchanges. */
    internal data class DnsCancelState(
        val signal: CancellationSignal,
        val wait: ExchangeWait,
    )

    /**
     * Keyed by the Core context id. An entry lives from the start of localDnsExchange until that
     * call finishes or dnsCancel removes it, and both resolver callbacks drop results once the
     * entry is gone.
     */
    internal val dnsCancelStates = ConcurrentHashMap<Long, DnsCancelState>()

    /** One-shot latch + completion flag for a single localDnsExchange. */
    internal class ExchangeWait {
        /**
         * Counted down by whichever path finishes first; release may run several times, since
         * countDown on a latch already at zero does nothing.
         */
        val done = CountDownLatch(1)
        /**
         * Answer, error, submission failure and timeout each claim this with compareAndSet, so
         * only the first of them reports to Core; dnsCancel sets it unconditionally to silence the
         * rest.
         */
        val completed = AtomicBoolean(false)

        fun release() {
            runCatching { done.countDown() }.onFailure { Logs.w(it) }
        }
    }

    /**
     * Removing the entry first makes both callbacks return early. Then the signal is cancelled and
     * the latch opened, so the thread waiting in localDnsExchange returns before its 5-second
     * limit without reporting a timeout. A context with no entry, such as one already finished, is
     * ignored.
     */
    private fun dnsCancel(context: Long) {
        val state = dnsCancelStates.remove(context) ?: return
        runCatching { state.signal.cancel() }.onFailure { Logs.w(it) }
        state.wait.completed.set(true)
        state.wait.release()
    }

    /**
     * Resolves [domain] on the underlying network, falling back to the system resolver,
     * and reports the addresses or the error to Core.
     */
    private fun localDnsLookup(
        context: Long,
        network: String,
        domain: String,
    ): String {
        try {
            var addresses: Array<InetAddress>? = null
            try {
                // A null underlying network or an UnknownHostException here leaves addresses null,
                // so the system resolver below gets a second try.
                addresses = SagerNet.underlyingNetwork?.getAllByName(domain)
            } catch (_: UnknownHostException) {
            }
            val resolved = addresses ?: InetAddress.getAllByName(domain)
            val resultBuilder = ArrayList<String>()
            for (addr in resolved) {
                // Addresses without a textual form are skipped rather than failing the whole
                // lookup.
                val host = addr.hostAddress ?: continue
                resultBuilder.add(host)
            }
            val result = resultBuilder.joinToString("\n")
            Core.exchangeSuccess(context, result)
        } catch (_: UnknownHostException) {
            // Only the system resolver's fallback failure reaches here, because the first lookup's
            // UnknownHostException is swallowed above.
            Core.exchangeErrorCode(context, 3)
        } catch (e: Exception) {
            Logs.w(e)
            Core.exchangeErrnoCode(context, 114514)
        }
        // The outcome always travels through Core's exchange callbacks, so the returned string
        // carries nothing.
        return ""
    }

    /**
     * Sends a raw DNS query through DnsResolver on the underlying network and
     * waits up to 5 seconds for the answer, which is passed back to Core.
     */
    private fun localDnsExchange(
        context: Long,
        message: String,
    ) {
        // Decoding happens before the version check and before any state is registered, so a
        // malformed Base64 message throws out to platformRequest's failure handling.
        val messageBytes = Base64.decode(message, Base64.NO_WRAP)
        // DnsResolver.rawQuery exists only from API 29. Earlier releases report at once and
        // register no cancel state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                // ENOTSUP
                Core.exchangeErrnoCode(context, 95)
            } catch (_: Throwable) {
            }
            return
        }
        val signal = CancellationSignal()
        val wait = ExchangeWait()
        val completed = wait.completed
        val state = DnsCancelState(signal, wait)
        // Registered before the query is sent, so a dns_cancel arriving at any point afterward
        // finds the signal; an existing entry for the same context is replaced.
        dnsCancelStates[context] = state

        // Core's exchangeOnCancel is called before the query starts; a failure there is only
        // reported and does not stop the query.
        runCatching { Core.exchangeOnCancel(context) }
            .onFailure { Logs.w(it) }
        val callback = object : DnsResolver.Callback<ByteArray> {
            override fun onAnswer(
                answer: ByteArray,
                rcode: Int,
            ) {
                // A missing entry means dnsCancel already ran, so a late answer is dropped. The
                // compareAndSet then keeps this answer from also being reported by the timeout
                // path.
                if (!dnsCancelStates.containsKey(context)) return
                if (!completed.compareAndSet(false, true)) return
                try {
                    runCatching { Core.exchangeRawSuccess(context, answer) }
                        .onFailure { Logs.w(it) }
                } finally {
                    // Released in finally, so the waiting thread wakes even if reporting the
                    // answer fails.
                    wait.release()
                }
            }

            override fun onError(error: DnsResolver.DnsException) {
                if (!dnsCancelStates.containsKey(context)) return
                if (!completed.compareAndSet(false, true)) return
                try {
                    val cause = error.cause
                    // Uses the errno of an ErrnoException cause; any other cause, or none, is
                    // reported and becomes 114514.
                    val errno = when (cause) {
                        is ErrnoException -> cause.errno
                        else -> {
                            Logs.w(error)
                            114514
                        }
                    }
                    runCatching { Core.exchangeErrnoCode(context, errno) }
                        .onFailure { Logs.w(it) }
                } finally {
                    wait.release()
                }
            }
        }

        try {
            // A null underlying network lets DnsResolver use the default network.
            val network = SagerNet.underlyingNetwork
            // Callbacks run on Dispatchers.IO threads, so they can fire while the calling thread
            // is blocked on the latch below.
            DnsResolver.getInstance().rawQuery(
                network,
                messageBytes,
                exchangeFlags(),
                Dispatchers.IO.asExecutor(),
                signal,
                callback,
            )
        } catch (e: Exception) {
            Logs.w(e)
            // A synchronous rawQuery failure reports an error only if nothing else has claimed the
            // result. It then opens the latch so the wait below returns immediately.
            if (completed.compareAndSet(false, true)) {
                try {
                    Core.exchangeErrnoCode(context, 114514)
                } catch (_: Throwable) {
                }
            }
            wait.release()
        }

        try {
            // await returns false only when 5000 ms pass with no release. The compareAndSet still
            // yields to a callback landing right at the deadline, in which case nothing more is
            // sent; otherwise the signal is cancelled and errno 110 is reported.
            if (!wait.done.await(5_000, TimeUnit.MILLISECONDS) && completed.compareAndSet(false, true)) {
                runCatching { signal.cancel() }
                    .onFailure { Logs.w(it) }
                // ETIMEDOUT
                runCatching {
                    Core.exchangeErrnoCode(context, 110)
                }.onFailure { Logs.w(it) }
            }
        } finally {
            wait.release()
        }
        // The entry is dropped only after the wait ends, so dns_cancel stays effective for the
        // whole time this thread blocks, up to 5 seconds.
        dnsCancelStates.remove(context)
    }

    /** Last-applied default-interface descriptor pushed to Core. */
    internal class IfaceReportState {
        var name: String? = null
        /**
         * Int.MIN_VALUE stands for no index reported yet, so the first Ready snapshot never
         * matches the stored state and is always sent.
         */
        var index: Int = Int.MIN_VALUE
        var network: Network? = null
        var isExpensive: Boolean = false
    }

    /**
     * Shared by the monitor callbacks and applyIfaceReport. getOrPut runs under the map's lock so
     * each listener gets a single state object.
     * The entry stays until close_default_interface_monitor removes it.
     */
    internal val ifaceStates =
        Collections.synchronizedMap(HashMap<Long, IfaceReportState>())

    /** Default-network callbacks registered per interface monitor listener. */
    private val ifaceMonitors = ConcurrentHashMap<Long, ConnectivityManager.NetworkCallback>()

    /**
     * SupervisorJob keeps one failed report from cancelling reports for other listeners; IO is
     * used because resolving calls system services.
     */
    private val ifaceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private data class IfaceSnapshot(
        val name: String,
        val index: Int,
        val isExpensive: Boolean,
    )

    /**
     * Ready carries a complete snapshot, and Retry means the interface name or index could not be
     * read. Clear is applied exactly like Retry.
     */
    private sealed class IfaceResolution {
        data class Ready(
            val snapshot: IfaceSnapshot,
        ) : IfaceResolution()

        object Retry : IfaceResolution()

        object Clear : IfaceResolution()
    }

    /**
     * A missing or throwing name or index lookup gives Retry, while missing capabilities only
     * default isExpensive to false.
     */
    private fun resolveIface(network: Network): IfaceResolution {
        val name = runCatching {
            SagerNet.connectivity.getLinkProperties(network)?.interfaceName
        }.getOrNull() ?: return IfaceResolution.Retry
        val index = runCatching {
            NetworkInterface.getByName(name)?.index
        }.getOrNull() ?: return IfaceResolution.Retry
        val capabilities = runCatching {
            SagerNet.connectivity.getNetworkCapabilities(network)
        }.getOrNull()
        // Expensive means cellular, or any network lacking NOT_METERED; e.g. a metered Wi-Fi
        // hotspot is expensive, while unmetered Wi-Fi is not.
        val isExpensive = capabilities?.run {
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                !hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        } ?: false
        return IfaceResolution.Ready(
            IfaceSnapshot(
                name = name,
                index = index,
                isExpensive = isExpensive,
            ),
        )
    }

    private fun applyIfaceReport(
        listener: Long,
        network: Network,
        resolution: IfaceResolution,
    ) {
        // Creates the state when the listener has none, for example after
        // close_default_interface_monitor removed it.
        val state = synchronized(ifaceStates) {
            ifaceStates.getOrPut(listener) {
                IfaceReportState().apply { index = Int.MIN_VALUE }
            }
        }
        when (resolution) {
            is IfaceResolution.Ready -> {
                val snapshot = resolution.snapshot
                // The Core call is skipped when name, index, network and cost all match the last
                // report, so repeated capability callbacks for one network send one update.
                if (state.name == snapshot.name &&
                    state.index == snapshot.index &&
                    state.network == network &&
                    state.isExpensive == snapshot.isExpensive
                ) {
                    return
                }
                state.name = snapshot.name
                state.index = snapshot.index
                state.network = network
                state.isExpensive = snapshot.isExpensive
                Core.updateDefaultInterface(
                    listener,
                    snapshot.name,
                    snapshot.index,
                    snapshot.isExpensive,
                    false,
                )
            }

            is IfaceResolution.Retry, is IfaceResolution.Clear -> {
                // Retry and Clear forget the last report and send an empty name with index -1, so
                // the next Ready is always sent.
                state.name = null
                state.index = Int.MIN_VALUE
                state.network = null
                state.isExpensive = false
                Core.updateDefaultInterface(listener, "", -1, false, false)
            }
        }
    }

    /**
     * Returns a JSON object with the owning uid and its package names. It returns an empty string
     * below API 29, when the system answers uid -1, or on any failure.
     */
    private fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return ""
        return runCatching {
            val uid = SagerNet.connectivity.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort),
            )
            if (uid == -1) return ""
            val packages = packageNamesOf(uid)
            JSONObject()
                .put("userId", uid)
                .put("userName", "")
                .put("processPath", "")
                .put("packageNames", JSONArray(packages))
                .toString()
        }.onFailure { Logs.w(it) }.getOrDefault("")
    }

    internal fun packageNamesOf(uid: Int): List<String> {
        // A uid whose value modulo 100000 is at most 1000 maps to "android"; e.g. 1000 and 101000
        // both do, while 1010123 reduces to 10123 and goes to the cache.
        if (uid % 100000 <= 1000) return listOf("android")
        val mapping = PackageCache.current ?: return emptyList()
        // An exact uid match wins over the reduced value; with no cache or no match the list is
        // empty.
        return mapping.uidMap[uid] ?: mapping.appIdMap[uid % 100000] ?: emptyList()
    }

    internal fun sendNotification(payload: String): String {
        // A payload that fails to parse returns the parser's message, or "notification", as the
        // result string rather than throwing.
        val notification = runCatching { JSONObject(payload) }
            .getOrElse { return it.message ?: "notification" }
        // Reads a key as given and, if blank, its lower-camel form, e.g. "TypeName" then
        // "typeName"; a key missing in both forms gives an empty string.
        fun field(name: String): String {
            val value = notification.optString(name)
            return value.ifBlank {
                notification.optString(name.replaceFirstChar { it.lowercase() })
            }
        }
        // The channel id comes from TypeName, defaulting to "core", and channels are created only
        // from API 26 where they exist.
        val channelId = field("TypeName").ifBlank { "core" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SagerNet.notification.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
        val builder = NotificationCompat.Builder(app, channelId).apply {
            setSmallIcon(R.drawable.ic_throne_tile)
            setContentTitle(field("Title"))
            // Subtitle and Body go on separate lines, with blank ones left out.
            setContentText(
                listOf(field("Subtitle"), field("Body")).filter { it.isNotBlank() }.joinToString("\n"),
            )
            setAutoCancel(true)
            val openUrl = field("OpenURL")
            // A non-blank OpenURL opens that URI with ACTION_VIEW; otherwise the intent from
            // SagerNet.configureIntent is used.
            setContentIntent(if (openUrl.isNotBlank()) {
                PendingIntent.getActivity(
                    app,
                    0,
                    Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            } else {
                SagerNet.configureIntent(app)
            })
        }
        // Identifier as tag and TypeID as id together name the notification, which is the pair
        // cancel_notification passes to cancel.
        SagerNet.notification.notify(field("Identifier"), notification.optInt("TypeID"), builder.build())
        return ""
    }

    /**
     * open_tun: builds the tun for the core instance [handle] from the instance's TUN spec on the
     * running VpnService. Returns the tun descriptor, or -1 when no VpnService runs (proxy mode,
     * or the service already stopped) or when the spec or the tun cannot be opened.
     */
    internal fun openTun(handle: Long): Int {
        val vpnService = DataStore.vpnService
        // Without a live VpnService no interface can be opened, so -1 is returned as the
        // failure value.
        return if (vpnService == null) {
            Logs.w("bridge: openTun without a live VpnService (serviceMode=${DataStore.serviceMode})")
            -1
        } else {
            // runCatching turns any throwable from building the spec or opening the TUN into
            // -1, so nothing propagates to the caller.
            runCatching {
                vpnService.openTunJson(Core.tunSpecJson(handle), VpnTunInterface(vpnService))
            }.getOrElse { e ->
                Logs.w("bridge: openTun failed: ${e.message}")
                // The stack trace goes to logcat under the "ThroneTun" tag.
                Log.w("ThroneTun", "openTun failed: ${e.javaClass.name}: ${e.message}", e)
                -1
            }
        }
    }

    /**
     * Elapsed-realtime of the last clear_dns_cache, or 0 when none came. Android gives an app no
     * way to flush the system resolver's cache, so raw exchanges sent within [FRESH_DNS_WINDOW_MS]
     * of a clear skip the cache lookup instead (their answers are still stored): names asked
     * again right after a network change get answers from the new network, not the old one's.
     */
    private val dnsCacheClearedAt = AtomicLong(0L)

    private const val FRESH_DNS_WINDOW_MS = 10_000L

    private fun clearDnsCache() {
        dnsCacheClearedAt.set(SystemClock.elapsedRealtime())
    }

    /** DnsResolver flags for a raw exchange sent now: no retry, plus no cache lookup after a clear. */
    private fun exchangeFlags(): Int {
        val clearedAt = dnsCacheClearedAt.get()
        val fresh = clearedAt > 0L && SystemClock.elapsedRealtime() - clearedAt < FRESH_DNS_WINDOW_MS
        return if (fresh) DnsResolver.FLAG_NO_RETRY or DnsResolver.FLAG_NO_CACHE_LOOKUP else DnsResolver.FLAG_NO_RETRY
    }

    /**
     * Asks the running core to close its open connections (the notification's "reset" action, a
     * default-network change), so apps reconnect through the current network. Like setDoze it is
     * sent only while a core instance runs; with none there is nothing to close.
     */
    fun closeConnections() {
        val owner = NativeCoreOwner.instance
        if (owner != null && owner.isRunning) {
            KernelActions.dispatch("closeConnections", JSONObject())
        }
    }

    /**
     * The core's own log lines ("log" requests and the log callback) go to the core log file,
     * each line prefixed with its level in the form AlrinixLogs reads back, e.g. "WARN[core] x".
     */
    internal object CoreLogSink {
        /** The core's levels by number: 0 panic up to 6 trace; other numbers count as info. */
        private val names = listOf("PANIC", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE")

        fun append(level: Int, message: String) {
            val name = names.getOrNull(level) ?: "INFO"
            runCatching { CoreLog.write("$name[core] $message") }.onFailure { Logs.w(it) }
        }
    }

    internal val coreLogs = CoreLogSink

    /** Log callback of the core: [level] as in [CoreLogSink]. */
    fun onCoreLog(level: Long, message: String) = coreLogs.append(level.toInt(), message)

    override fun platformRequest(
        method: String,
        payload: String,
    ): String =
        runCatching {
            // Every branch yields a string. An exception from any branch is caught here and turned
            // into the failure description below, so Core never receives an exception.
            when (method) {
                "use_proc_fs" -> (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q).toString()
                "open_tun" -> {
                    // A payload that is not JSON is read as an empty object, so optLong yields 0;
                    // every JSON-reading branch below uses the same fallback.
                    val options = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    openTun(options.optLong("options")).toString()
                }

                "use_platform_auto_detect_interface_control" -> "true"
                "start_default_interface_monitor" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    val listener = body.optLong("listener")
                    // The state is created before the callback so all three overrides lock and
                    // update the same object.
                    val state = synchronized(ifaceStates) {
                        ifaceStates.getOrPut(listener) {
                            IfaceReportState().apply {
                                index = Int.MIN_VALUE
                            }
                        }
                    }
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        // onAvailable only records the network; a report is sent once capabilities
                        // show VALIDATED or the network is lost.
                        override fun onAvailable(network: Network) {
                            synchronized(state) { state.network = network }
                        }

                        override fun onCapabilitiesChanged(
                            network: Network,
                            capabilities: NetworkCapabilities,
                        ) {
                            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                synchronized(state) { state.network = network }
                                reportDefaultInterface(listener, network)
                            }
                        }

                        override fun onLost(network: Network) {
                            synchronized(state) {
                                // The stored network is cleared only when the lost one is current.
                                // A network lost after another became current is not reported, so
                                // Core keeps the current interface. For the current one, if
                                // its name or index can no longer be read, Core receives an empty
                                // interface.
                                if (state.network == network) state.network = null else return
                            }
                            reportDefaultInterface(listener, network)
                        }
                    }
                    // Stored before registration, so close_default_interface_monitor can find the
                    // callback by listener id.
                    ifaceMonitors[listener] = callback
                    runCatching {
                        // A registration failure is only reported; the request still returns an
                        // empty string.
                        SagerNet.connectivity.registerDefaultNetworkCallback(callback)
                    }.onFailure {
                        Logs.w("bridge: registerDefaultNetworkCallback failed: ${it.message}")
                    }
                    ""
                }

                "close_default_interface_monitor" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    val listener = body.optLong("listener")
                    // Dropping the state means a later report for this listener starts from a
                    // fresh state.
                    synchronized(ifaceStates) { ifaceStates.remove(listener) }
                    val callback = ifaceMonitors.remove(listener)
                    if (callback != null) {
                        runCatching {
                            SagerNet.connectivity.unregisterNetworkCallback(callback)
                        }.onFailure {
                            Logs.w("bridge: unregisterNetworkCallback failed: ${it.message}")
                        }
                    }
                    ""
                }

                "get_interfaces" -> {
                    fun flag(
                        condition: Boolean,
                        value: Int,
                    ): Int = if (condition) value else 0
                    val connectivityManager = SagerNet.connectivity
                    val interfaces = JSONArray()

                    // Each network with link properties, a non-blank name and a readable index
                    // becomes one entry. getByName returning null makes .index throw, which
                    // runCatching turns into a skip.
                    for (network in connectivityManager.allNetworks) {
                        val linkProperties = connectivityManager.getLinkProperties(network) ?: continue
                        val interfaceName = linkProperties.interfaceName
                        val interfaceIndex = runCatching {
                            NetworkInterface.getByName(interfaceName).index
                        }.getOrNull()
                        if (interfaceName.isNullOrBlank() || interfaceIndex == null) {
                            continue
                        }

                        val addresses = JSONArray()
                        for (linkAddress in linkProperties.linkAddresses) {
                            addresses.put(linkAddress.toString())
                        }
                        val dnsServer = JSONArray()
                        // DNS servers are left out for the interface named tun0.
                        if (interfaceName != "tun0") {
                            for (dns in linkProperties.dnsServers) {
                                dnsServer.put(dns.hostAddress!!)
                            }
                        }
                        // type, metered and mtu are fixed values, and flags carries IFF_UP only
                        // below API 29, otherwise 0.
                        interfaces.put(
                            JSONObject()
                                .put("name", interfaceName)
                                .put("index", interfaceIndex)
                                .put("type", -1)
                                .put("flags", flag(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q, OsConstants.IFF_UP))
                                .put("metered", true)
                                .put("mtu", 0)
                                .put("addresses", addresses)
                                .put("dns", dnsServer),
                        )
                    }

                    interfaces.toString()
                }

                "clear_dns_cache" -> {
                    clearDnsCache()
                    ""
                }

                "read_wifi_state" -> {
                    val wifiInfo = SagerNet.wifiManager.connectionInfo
                    // A networkId of -1 means Wi-Fi is not connected, and the request then returns
                    // an empty string.
                    if (wifiInfo != null && wifiInfo.networkId != -1) {
                        val ssid = wifiInfo.ssid
                        JSONObject()
                            .put(
                                "ssid",
                                if (ssid == WifiManager.UNKNOWN_SSID) {
                                    ""
                                } else {
                                    // SSIDs arrive in double quotes, e.g. "Home" becomes Home; the
                                    // unknown-SSID placeholder becomes an empty string, and bssid
                                    // is always empty from API 30.
                                    ssid.removeSurrounding("\"")
                                },
                            )
                            .put("bssid", if (Build.VERSION.SDK_INT >= 30) "" else wifiInfo.bssid)
                            .toString()
                    } else {
                        ""
                    }
                }

                "dns_lookup" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    val ctx = body.optLong("ctx")
                    val network = body.optString("network")
                    val domain = body.optString("domain")
                    // Runs on the calling thread and reports through Core callbacks, so the
                    // request itself returns an empty string.
                    localDnsLookup(ctx, network, domain)
                    ""
                }

                "dns_exchange" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    val ctx = body.optLong("ctx")
                    val message = body.optString("message")
                    // Blocks the calling thread up to 5 seconds while the raw query is pending.
                    localDnsExchange(ctx, message)
                    ""
                }

                "dns_raw" -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Throwing makes the reply the failure message built below instead of
                        // "true".
                        throw Exception("raw DNS query not supported on Android 9 or lower")
                    } else {
                        "true"
                    }
                }

                "dns_cancel" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    val ctx = body.optLong("ctx")
                    dnsCancel(ctx)
                    ""
                }

                "purge_memory" -> {
                    AlrinixMemory.purgeMemory().toString()
                }

                "test_session_start", "test_session_stop", "test_session_sort",
                "test_session_remove", "test_session_dismiss" -> AlrinixTestSessions.platformRequest(method, payload)

                "send_notification" -> sendNotification(payload)

                "cancel_notification" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    val identifier = body.optString("identifier")
                    val typeId = body.optInt("typeId")
                    SagerNet.notification.cancel(identifier, typeId)
                    ""
                }

                "package_names_by_uid" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    // uid defaults to -1 when absent, and any negative uid returns an empty
                    // string. Unlike packageNamesOf there is no "android" shortcut, and a missing
                    // cache throws, so the caller gets a failure message.
                    val uid = body.optInt("uid", -1)
                    if (uid < 0) {
                        ""
                    } else {
                        val mapping = PackageCache.current
                            ?: throw IllegalStateException("package cache unavailable")
                        JSONArray(mapping.uidMap[uid] ?: mapping.appIdMap[uid % 100000] ?: emptyList<String>())
                            .toString()
                    }
                }

                "find_connection_owner" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    val ipProtocol = body.optInt("ipProtocol")
                    val sourceAddress = body.optString("sourceAddress")
                    val sourcePort = body.optInt("sourcePort")
                    val destinationAddress = body.optString("destinationAddress")
                    val destinationPort = body.optInt("destinationPort")
                    findConnectionOwner(
                        ipProtocol,
                        sourceAddress,
                        sourcePort,
                        destinationAddress,
                        destinationPort,
                    )
                }

                "log" -> {
                    val body = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
                    val level = body.optInt("level")
                    val message = body.optString("message")
                    coreLogs.append(level, message)
                    ""
                }

                else -> {
                    "unknown platform_request method: $method"
                }
            }
        }.getOrElse { error ->
            Logs.w("platform_request failed: $method", error)
            // A null or blank message falls back to the exception's simple class name, e.g.
            // "platform_request failed: open_tun: NullPointerException".
            val message = error.message?.takeIf(String::isNotBlank)
            val description = if (message == null) {
                error.javaClass.simpleName
            } else {
                // Paths are masked and the message is redacted before it is returned.
                val redacted = runCatching {
                    // If masking or redaction itself throws, "<unavailable>" replaces the message
                    // text, and the class name is still appended.
                    PlatformRequestGuard.redactor.redact(
                        PlatformRequestGuard.ABSOLUTE_PATH.replace(message, "<path>"),
                    )
                }.getOrDefault("<unavailable>")
                "$redacted (${error.javaClass.simpleName})"
            }
            "platform_request failed: $method: $description"
        }

    /**
     * Returns immediately because the work runs on ifaceScope, so reports for back-to-back
     * callbacks may apply in either order.
     */
    fun reportDefaultInterface(
        listener: Long,
        network: Network,
    ) {
        // Resolves the network up to 10 times, yielding between attempts while it
        // resolves to Retry, then applies the last resolution.
        ifaceScope.launch {
            var resolution = resolveIface(network)
            var attempt = 1
            // yield only gives other coroutines a turn, with no delay, so all ten attempts can
            // finish within a very short time.
            while (resolution == IfaceResolution.Retry && attempt < 10) {
                yield()
                resolution = resolveIface(network)
                attempt++
            }
            // After ten Retry results the Retry is still applied, which clears the interface
            // reported to Core.
            if (resolution == IfaceResolution.Retry) {
                Logs.w("bridge: checkDefaultInterfaceUpdate exhausted retries for $network")
            }
            applyIfaceReport(listener, network, resolution)
        }
    }
}
