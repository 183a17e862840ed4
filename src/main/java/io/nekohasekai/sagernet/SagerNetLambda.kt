/*
 * Wraps many small functions behind one (Any?) -> Any? shape, chosen by the id given at
 * construction. They build the launcher PendingIntent, create probe sessions, run work on the main
 * thread, record the underlying network, log, store probe results and validate setting values. The
 * argument is cast to whatever the chosen id expects, so a wrong type throws ClassCastException.
 * Ids 10 through 28 and the list fallback return a Boolean; most others return Unit.
 */
package io.nekohasekai.sagernet

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import io.alrinix.bridge.AlrinixEgress
import io.alrinix.bridge.AlrinixProbeSession
import io.alrinix.flutter.AlrinixActivity
import io.nekohasekai.sagernet.bg.test.ProbeResult
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SettingValidators
import io.nekohasekai.sagernet.document.link.Hosts
import io.nekohasekai.sagernet.ktx.Logs
import java.net.URI

class SagerNetLambda(private val id: Int) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any? {
        // Any id not listed, above 28 or negative, falls through to the address-list check at the
        // end.
        when (id) {
            0 -> {
                val context = obj as Context
                // Builds the same intent as SagerNet.configureIntent, so both resolve to the same
                // PendingIntent.
                return PendingIntent.getActivity(
                    context,
                    0,
                    Intent(SagerNet.application, AlrinixActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_IMMUTABLE,
                )
            }
            1 -> {
                // Probe through the mixed inbound when the tunnel is up, directly otherwise.
                val connected = DataStore.serviceState.connected
                val route = if (connected) AlrinixEgress.tunnelRoute() else null
                // Disconnected means a direct client with no route. Connected with a route uses
                // that route. Connected without a route leaves client null and throws below.
                val client = if (!connected || route != null) {
                    AlrinixEgress.clientFor(route == null, route)
                } else {
                    null
                }
                if (client == null) {
                    throw IllegalStateException("No route through the tunnel: the mixed inbound is not serving requests")
                }
                return AlrinixProbeSession(client)
            }
            2 -> {
                val function = obj as () -> Any?
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    function()
                } else {
                    Handler(Looper.getMainLooper()).post { function() }
                }
                return Unit
            }
            3 -> {
                SagerNet.underlyingNetwork = obj as Network?
                return Unit
            }
            4 -> {
                val message = obj as String
                runCatching { Logs.i(message) }
                return Unit
            }
            5 -> {
                val message = obj as String
                runCatching { Logs.w(message) }
                return Unit
            }
            6 -> {
                val function = obj as () -> Any?
                val mainLooper = Looper.getMainLooper()
                // Unlike id 2, a null main looper makes the function run inline on the calling
                // thread.
                if (mainLooper != null && Looper.myLooper() != mainLooper) {
                    Handler(mainLooper).post { function() }
                } else {
                    function()
                }
                return Unit
            }
            7 -> {
                (obj as NotificationCompat.Builder).setPriority(NotificationCompat.PRIORITY_LOW)
                return Unit
            }
            8 -> {
                val e = obj as Throwable
                // Only the exception's class name is logged, not its message or stack trace.
                Logs.w("VpnLifecycleTrace stage=native-core-close failed type=" + e.javaClass.name)
                return Unit
            }
            9 -> {
                val result = obj as ProbeResult
                val error = result.error
                // An unknown profile id saves nothing.
                val profile = ProfileManager.getProfile(result.profileId)
                if (profile != null) {
                    // On success the IP and country are stored and the error is cleared; on
                    // failure both are cleared.
                    if (error.isEmpty()) {
                        profile.ipOut = result.ip
                        profile.testCountry = result.country
                        profile.testError = null
                    } else {
                        profile.ipOut = null
                        profile.testCountry = null
                        // Cancelled tests leave no error behind.
                        profile.testError = if (!error.contains("test aborted") && !error.contains("context canceled")) {
                            error
                        } else {
                            null
                        }
                    }
                    ProfileManager.saveTestResult(profile)
                }
                return Unit
            }
            10 -> return (obj as Long) >= 0L
            11 -> {
                val value = obj as Int
                // Accepts 0 to 4; 5 is rejected because until excludes the upper bound.
                return value in 0 until 5
            }
            12 -> return (obj as String).isNotBlank()
            13 -> return (obj as Int) > 0
            14 -> {
                val text = obj as String
                // Accept only http(s) URLs with a host.
                return runCatching {
                    // Surrounding spaces are trimmed first. A parse error gives false, as does an
                    // ftp scheme or a missing host.
                    val uri = URI(text.trim())
                    val host = uri.host
                    (uri.scheme == "http" || uri.scheme == "https") && host != null && host.isNotBlank()
                }.getOrDefault(false)
            }
            15 -> return (obj as Long) >= 0L
            16 -> {
                val value = obj as Int
                return value in 0 until 3
            }
            17 -> {
                val value = obj as Int
                return value in 0 until 2
            }
            18 -> {
                val value = obj as Int
                return value in 0 until 3
            }
            19 -> {
                val value = obj as Int
                return value in 0 until 4
            }
            20 -> {
                val value = obj as Int
                return value in 0 until 4
            }
            21 -> return (obj as Int) >= 0
            22 -> {
                val value = obj as Int
                // Accepts signed values up to magnitude 65535, so -65535 and 65535 both pass.
                return value in -65535..65535
            }
            23 -> return (obj as String).isNotBlank()
            24 -> {
                val value = obj as Int
                // Both ends are inclusive, so 1000 and 10000 pass while 999 fails.
                return value in 1000..10000
            }
            25 -> {
                val value = obj as Int
                return value in -65535..65535
            }
            26 -> {
                val value = obj as Int
                return value in 0..65535
            }
            // Ids 27 and 28 differ only in the flag passed to isCidr.
            27 -> return SettingValidators.isCidr(obj as String, false)
            28 -> return SettingValidators.isCidr(obj as String, true)
            else -> {
                // Every entry must be a plain IPv4/IPv6 address or a CIDR with a positive prefix.
                val list = obj as List<String>
                // An empty list passes, because all is true with no entries. An entry with neither
                // '.' nor ':' fails.
                return list.all { entry ->
                    val value = entry.trim()
                    if (value.contains('.') || value.contains(':')) {
                        // More than one '/' fails. The ':' in the first part picks IPv6 parsing,
                        // otherwise IPv4.
                        val parts = value.split('/')
                        if (parts.size <= 2) {
                            val ipv6 = parts[0].contains(':')
                            if (parts.size == 1) {
                                val address = parts[0]
                                if (if (ipv6) Hosts.parseIpv6(address) != null else Hosts.parseIpv4(address) != null) {
                                    return@all true
                                }
                            } else if (SettingValidators.isCidr(value, ipv6) && parts[1].trim().toInt() > 0) {
                                return@all true
                            }
                        }
                    }
                    false
                }
            }
        }
    }
}
