/*
 * Runs the app's Android VPN service: each start checks whether VPN mode and user consent allow
 * it, openTunJson builds and establishes a tun interface from a JSON description, and stop, revoke
 * or destroy tear it down again. The established descriptor is kept in conn under tunLock,
 * together with the native core generation that was active at that moment. Core.startTun then
 * receives the descriptor, and the TunTokenOwner generation is claimed only after that call
 * succeeds. releaseTun closes the descriptor and calls TunTokenOwner.stopTun only while the
 * recorded generation still matches the token, so a late close cannot stop a newer tun.
 * killProcesses and onDestroy both go through this release path.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.ProxyInfo
import android.os.Build
import android.os.ParcelFileDescriptor
import android.net.VpnService as BaseVpnService

import androidx.core.app.NotificationManagerCompat

import com.throneflclash.R

import io.alrinix.bridge.HeadlessMemoryRuntime
import io.alrinix.bridge.NativeCoreOwner
import io.alrinix.bridge.AppSupplier
import io.alrinix.bridge.TunTokenOwner
import io.alrinix.bridge.VpnTunInterface
import io.alrinix.core.Core
import io.alrinix.flutter.AlrinixActivity
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import io.nekohasekai.sagernet.utils.Theme

import java.net.InetAddress
import java.util.concurrent.ExecutorService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import io.nekohasekai.sagernet.ktx.Logs

/**
 * Runs onDestroy's core and tun close on one worker thread (AppSupplier case 19), off the main
 * thread and in order; created on the first destroy that needs it.
 */
internal val vpnDestroyExecutor: ExecutorService by lazy { AppSupplier(19)() as ExecutorService }

class VpnService : BaseVpnService(), BaseService.Interface {
    override val data = BaseService.Data(this)
    override fun createNotification(profileName: String) = ServiceNotification(this, profileName, "service-vpn", false)

    /**
     * isAlwaysOn only exists from API Q, and any failure while reading it is treated the same as
     * false.
     */
    val isAlwaysOnVpn get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && runCatching { isAlwaysOn }.getOrNull() == true

    /**
     * Thrown by openTunJson when Builder.establish returns null; its message is the
     * reboot_required string, resolved through the service.
     */
    class NullConnectionException(private val service: VpnService) : NullPointerException() {
        override fun getLocalizedMessage(): String = service.getString(R.string.reboot_required)
    }

    class TunPrefix(val address: String, val prefix: Int)

    /**
     * The generation is read before anything is closed, so close only targets the core generation
     * active at entry. A failure in the tun teardown takes precedence over the base cleanup
     * result, which is then attached to it as suppressed.
     */
    override suspend fun killProcesses(): Throwable? {
        val expectedGeneration = NativeCoreOwner.instance?.activeGeneration ?: 0L
        Logs.i(
            "VpnLifecycleTrace stage=tun-close begin hasConnection=${conn != null}"
        )
        var cleanupError: Throwable? = null
        /**
         * Closing the core and releasing the tun run on the IO dispatcher, and any throwable from
         * either step becomes cleanupError instead of propagating.
         */
        cleanupError = try {
            withContext(Dispatchers.IO) {
                NativeCoreOwner.instance?.close(expectedGeneration)
                releaseTun()
            }
        } catch (t: Throwable) {
            Logs.w("VpnLifecycleTrace stage=stop-worker failed type=${t.javaClass.name}")
            t
        }
        if (cleanupError == null) {
            Logs.i("VpnLifecycleTrace stage=tun-close success")
        } else {
            Logs.w(
                "VpnLifecycleTrace stage=tun-close failed " +
                    "type=${cleanupError.javaClass.name} message=${cleanupError.message}"
            )
        }
        /**
         * Merge rule: if the tun close threw A and the base cleanup returned B, the result is A
         * with B suppressed. If only B exists the result is B, and when both are the same object
         * it is not added to itself.
         */
        val serviceCleanupError = super<BaseService.Interface>.killProcesses()
        if (serviceCleanupError != null) {
            val previous = cleanupError
            if (previous == null) {
                cleanupError = serviceCleanupError
            } else if (previous !== serviceCleanupError) {
                previous.addSuppressed(serviceCleanupError)
            }
        }
        Logs.i("VpnLifecycleTrace stage=kill done hasCleanupError=${cleanupError != null}")
        return cleanupError
    }

    /**
     * Binding is granted only for the VPN SERVICE_INTERFACE action, which goes to the platform
     * implementation; any other action gets null.
     */
    override fun onBind(intent: Intent) = when (intent.action) {
        SERVICE_INTERFACE -> super<BaseVpnService>.onBind(intent)
        else -> null
    }

    /**
     * The notification is torn down first in every case. Core and tun cleanup only happens if
     * onStartCommand accepted a VPN start.
     */
    override fun onDestroy() {
        teardownAfterDestroy()
        runCatching { data.notification?.destroy() }.onFailure {
            Logs.w("VpnService: notification destroy failed: ${it.message}")
        }
        data.notification = null
        if (!acceptedVpnStart) {
            super.onDestroy()
            return
        }

        // Both generations are captured here before the work is handed to the executor, so a start
        // that bumps them meanwhile is not closed by this task. super.onDestroy does not wait for
        // the executor.
        val expectedGeneration = NativeCoreOwner.instance?.activeGeneration ?: 0L
        val expectedTunGeneration = tunGeneration
        vpnDestroyExecutor.execute {
            runCatching {
                NativeCoreOwner.instance?.close(expectedGeneration)
            }.onFailure {
                Logs.w("VpnService: native core close failed: ${it.message}")
            }
            synchronized(tunLock) {
                releaseTunLocked(expectedTunGeneration)
            }
        }
        super.onDestroy()
    }

    override fun onNoProfile() {
        if (isAlwaysOnVpn) {
            Theme.post(this, 2, R.string.always_on_vpn_no_profile, R.string.always_on_vpn_no_profile_text, Intent(this, AlrinixActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }

    /**
     * When the platform revokes the VPN, the runner is stopped with stopRunner(null).
     */
    override fun onRevoke() = stopRunner(null)

    /**
     * Set only after consent was present and the start was accepted; onDestroy skips native
     * cleanup while it is false.
     */
    @Volatile
    var acceptedVpnStart = false
    @Volatile
    var conn: ParcelFileDescriptor? = null
    /**
     * tunLock guards conn and tunReleased. tunGeneration holds the core generation recorded when
     * the current conn was set, and is 0 if no core instance existed.
     */
    private val tunLock = Any()
    private var tunReleased = false
    @Volatile private var tunGeneration = 0L
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An always-on VPN forces the stored mode to vpn, so the start proceeds as VPN.
        if (DataStore.serviceMode != "vpn" && isAlwaysOnVpn) DataStore.serviceMode = "vpn"
        return if (DataStore.serviceMode == "vpn") {
            // A non-null prepare result means consent is missing. The consent screen opens
            // directly only while the UI is visible; otherwise, or if starting the activity fails,
            // a prompt with id 3 is posted. The service then stops without being restarted.
            if (prepare(this) != null) {
                var consentOpened = false
                if (HeadlessMemoryRuntime.uiVisible) {
                    try {
                        startActivity(Intent(this, VpnRequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        consentOpened = true
                    } catch (e: Exception) {
                        Logs.w("vpn: consent activity could not open: ${e.message}")
                    }
                }
                if (!consentOpened) {
                    Theme.post(
                        this,
                        3,
                        R.string.vpn_consent_required_title,
                        R.string.vpn_consent_required_text,
                        Intent(this, VpnRequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                stopRunner(null)
                Service.START_NOT_STICKY
            } else {
                SagerNet.stopOtherService()
                // Removes the tag platform, id 3 entry, the same id the consent prompt passes to
                // Theme.post, once consent exists.
                NotificationManagerCompat.from(this).cancel("platform", 3)
                acceptedVpnStart = true
                super<BaseService.Interface>.onStartCommand(intent, flags, startId)
                Service.START_STICKY
            }
        } else {
            stopRunner(null)
            Service.START_NOT_STICKY
        }
    }
    /**
     * Returns the tun descriptor number, or -1 if Core.startTun failed. It throws
     * IllegalStateException without consent, and NullConnectionException when establish yields
     * null.
     */
    fun openTunJson(tunJson: String, vtiFD: VpnTunInterface): Int {
        val config = TunSpec(JSONObject(tunJson))
        prepare(this)?.let {
            throw IllegalStateException("android: missing VPN permission")
        }
        val builder = Builder()
            .setConfigureIntent(SagerNet.configureIntent(this))
            .setSession(getString(R.string.app_name))
            .setMtu(config.json.optInt("mtu"))
        for (address in config.prefixes("inet4Address")) {
            builder.addAddress(address.address, address.prefix)
        }
        for (address in config.prefixes("inet6Address")) {
            builder.addAddress(address.address, address.prefix)
        }
        // DNS servers and routes are added only when autoRoute is set, and DNS servers are skipped
        // when dnsMode is disabled.
        if (config.json.optBoolean("autoRoute")) {
            if (config.json.optString("dnsMode") != "disabled") {
                for (dnsServer in config.strings("dnsServerAddress")) {
                    builder.addDnsServer(dnsServer)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (config.prefixes("inet4RouteAddress").isNotEmpty()) {
                    for (route in config.prefixes("inet4RouteAddress")) {
                        builder.addRoute(route.address, route.prefix)
                    }
                } else if (config.prefixes("inet4Address").isNotEmpty()) {
                    builder.addRoute("0.0.0.0", 0)
                }
                if (config.prefixes("inet6RouteAddress").isNotEmpty()) {
                    for (route in config.prefixes("inet6RouteAddress")) {
                        builder.addRoute(route.address, route.prefix)
                    }
                } else if (config.prefixes("inet6Address").isNotEmpty()) {
                    builder.addRoute("::", 0)
                }
                for (route in config.prefixes("inet4RouteExcludeAddress")) {
                    val address = InetAddress.getByName(route.address)
                    if (!address.isLoopbackAddress) {
                        builder.excludeRoute(IpPrefix(address, route.prefix))
                    }
                }
                for (route in config.prefixes("inet6RouteExcludeAddress")) {
                    val address = InetAddress.getByName(route.address)
                    if (!address.isLoopbackAddress) {
                        builder.excludeRoute(IpPrefix(address, route.prefix))
                    }
                }
            } else {
                // Below API 33 excludeRoute is unavailable, so only the precomputed range lists
                // are added.
                for (route in config.prefixes("inet4RouteRange")) {
                    builder.addRoute(route.address, route.prefix)
                }
                for (route in config.prefixes("inet6RouteRange")) {
                    builder.addRoute(route.address, route.prefix)
                }
            }
        }
        // Included packages that are not installed are skipped.
        val includedPackages = config.strings("includePackage")
        if (includedPackages.isNotEmpty()) {
            var currentPackage = 0
            for (packageName in includedPackages) try {
                builder.addAllowedApplication(packageName)
                currentPackage++
            } catch (_: PackageManager.NameNotFoundException) {
            }
            // Here packageName is the service's own package. If none of the listed packages exist,
            // the app itself is allowed, so the tun stays limited to one app instead of covering
            // all of them.
            if (currentPackage == 0) builder.addAllowedApplication(packageName)
        }
        // Excluded packages that are not installed are skipped silently.
        for (packageName in config.strings("excludePackage")) try {
            builder.addDisallowedApplication(packageName)
        } catch (_: PackageManager.NameNotFoundException) {
        }
        // The HTTP proxy is set only on API 29 and up, and blank bypass entries are dropped first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && config.json.optBoolean("httpProxyEnabled")) {
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    config.json.optString("httpProxyServer"),
                    config.json.optInt("httpProxyServerPort"),
                    config.strings("httpProxyBypassDomain").filter { it.isNotBlank() }
                )
            )
        }
        if (DataStore.allowBypass) {
            builder.allowBypass()
        }
        // The underlying network is pinned only when SagerNet reports one.
        val platformNetwork = SagerNet.underlyingNetwork
        if (platformNetwork != null) {
            builder.setUnderlyingNetworks(arrayOf(platformNetwork))
        }
        val metered = DataStore.meteredNetwork
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(metered)
        }
        val vpnInterface = builder.establish() ?: throw NullConnectionException(this)
        // Any previous descriptor is closed and replaced. tunReleased is reset so the next release
        // stops the native tun again, and the current core generation is recorded.
        synchronized(tunLock) {
            conn?.close()
            conn = vpnInterface
            tunReleased = false
            tunGeneration = NativeCoreOwner.instance?.activeGeneration ?: 0L
        }

        val fd = vpnInterface.fd
        var fdToStartTun = fd
        val rollbackDescriptor = ::discardEstablishedTun
        // If startTun throws, the new descriptor is closed and conn is cleared through
        // discardEstablishedTun, and -1 is returned.
        try {
            Core.startTun(fdToStartTun, vtiFD)
        } catch (t: Throwable) {
            Logs.w("bridge: startTun failed: ${t.message}")
            rollbackDescriptor()
            fdToStartTun = -1
        }
        if (fdToStartTun >= 0) {
            // Hand the tun token to the native side only after startTun succeeded.
            val tunGeneration = tunGeneration
            // With generation 0 (no core instance) the token is left unclaimed, so
            // releaseTunLocked will not see a matching generation.
            if (tunGeneration > 0L) {
                synchronized(TunTokenOwner.lock) {
                    TunTokenOwner.generation = tunGeneration
                    TunTokenOwner.released = false
                }
            }
        }
        return fdToStartTun
    }

    /**
     * Closes and clears conn under tunLock, leaving tunReleased and the token untouched; close
     * errors are ignored.
     */
    private fun discardEstablishedTun() {
        synchronized(tunLock) {
            val descriptor = conn
            conn = null
            runCatching { descriptor?.close() }
        }
    }

    /**
     * The caller must hold tunLock. The descriptor is closed on every call, but the native stop
     * decision runs at most once per established tun because of tunReleased. Example: expected 5
     * and an unreleased token at 5 marks the token released and calls stopTun, while expected 4
     * against 5 skips it. A stopTun failure is only logged; the return value is the descriptor
     * close failure, if any.
     */
    private fun releaseTunLocked(expectedGeneration: Long): Throwable? {
        val descriptor = conn
        conn = null
        val descriptorFailure = descriptor?.let { runCatching { it.close() }.exceptionOrNull() }
        if (!tunReleased) {
            tunReleased = true
            // Decide whether the native tun still has to be stopped by this service.
            val nativeOwned = synchronized(TunTokenOwner.lock) {
                when {
                    TunTokenOwner.released && TunTokenOwner.generation == 0L -> true
                    TunTokenOwner.released -> false
                    expectedGeneration <= 0L || expectedGeneration != TunTokenOwner.generation -> false
                    else -> true.also { TunTokenOwner.released = true }
                }
            }
            val nativeFailure = if (!nativeOwned) {
                null
            } else {
                runCatching { TunTokenOwner.stopTun() }.exceptionOrNull()
            }
            if (nativeFailure != null) {
                Logs.w("bridge: stopTun failed: ${nativeFailure.message}")
            }
            return descriptorFailure
        }
        return descriptorFailure
    }

    /**
     * The default argument uses the generation recorded by the last openTunJson.
     */
    fun releaseTun(expectedTunGeneration: Long = tunGeneration): Throwable? {
        return synchronized(tunLock) {
            releaseTunLocked(expectedTunGeneration)
        }
    }
}
