/*
 * Routes one-argument calls to a behaviour picked by classId, with each branch casting arg, and
 * the bound receiver where it needs one, to the type it expects. So a classId paired with the
 * wrong argument or receiver throws ClassCastException. The egress branches turn lookup-service
 * JSON of several shapes into AlrinixEgress.Info. The TUN branches report failure as -1 or a
 * message string instead of throwing. The rest are small adapters: notifications, redaction, test-session
 * toggling, setting defaults and validators, and header lookup.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.alrinix.bridge

import io.alrinix.flutter.AlrinixPlatformBridge
import io.nekohasekai.sagernet.bg.test.ProbeResult
import io.nekohasekai.sagernet.bg.test.TestProbe
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingValidators
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.HttpGetResponse
import kotlinx.coroutines.JobNode
import kotlinx.coroutines.launch
import moe.matsuri.nb4a.utils.LogRedactor
import io.nekohasekai.sagernet.ktx.Logs
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.FunctionReferenceImpl

// Several bound function references share this class; [classId] selects which one [invoke] runs.
class BoundFunctionReference(
    arity: Int, boundReceiver: Any?, owner: Class<*>, name: String, descriptor: String,
    flags: Int, params: Int, val classId: Int,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, descriptor, flags), Function1<Any?, Any?> {
    /**
     * Any classId outside 0..27 falls to the else branch, which expects a JobNode receiver.
     */
    override fun invoke(arg: Any?): Any? = when (classId) {
        // ip-api.com style response
        0 -> {
            val json = arg as JSONObject
            // A missing status reads as "" through optString, so any response without "success"
            // gives an Info built from its defaults.
            if (json.optString("status") != "success") {
                AlrinixEgress.Info()
            } else {
                val asField = json.optString("as")
                val ip = json.optString("query").ifBlank { null }
                val countryCode = json.optString("countryCode").ifBlank { null }
                val country = json.optString("country").ifBlank { null }
                val region = json.optString("regionName").ifBlank { null }
                val city = json.optString("city").ifBlank { null }
                val isp = json.optString("isp").ifBlank { null }
                val org = json.optString("org").ifBlank { null }
                // Only the first space-separated token of "as" counts, and only if it starts with
                // "AS": "AS64500 Example Net" gives "AS64500", while an empty field gives null.
                val asn = asField.substringBefore(' ').takeIf { it.startsWith("AS") }
                // The version is inferred from a colon in the address, so a missing ip is labelled
                // IPv4.
                val ipVersion = if (ip != null && ':' in ip) "IPv6" else "IPv4"
                AlrinixEgress.Info(ip, countryCode, country, region, city, isp, org, asn, ipVersion)
            }
        }
        1 -> AlrinixCorePlatform.sendNotification(arg as String)
        // Going through Number accepts either an Int or a Long handle.
        2 -> AlrinixCorePlatform.openTun((arg as Number).toLong())
        // The package-name list is returned as a JSON array string, for example ["a.b","c.d"].
        3 -> JSONArray(AlrinixCorePlatform.packageNamesOf((arg as Number).toInt())).toString()
        // Default-interface monitor start (4, bound to the platform) and close (5): "" on
        // success, otherwise the platform's failure message.
        4 -> (receiver as AlrinixCorePlatform).platformRequest(
            "start_default_interface_monitor", JSONObject().put("listener", (arg as Number).toLong()).toString(),
        )
        5 -> AlrinixCorePlatform.platformRequest(
            "close_default_interface_monitor", JSONObject().put("listener", (arg as Number).toLong()).toString(),
        )
        6 -> AlrinixEgress.parseFreeIpApi(arg as JSONObject)
        7 -> {
            val json = arg as JSONObject
            val ip = json.optString("ip").ifBlank { null }
            // When country_code is blank, the country field is used for the code too.
            val countryCode = json.optString("country_code").ifBlank { null }
                ?: json.optString("country").ifBlank { null }
            val country = json.optString("country").ifBlank { null }
            val region = json.optString("region").ifBlank { null }
            val city = json.optString("city").ifBlank { null }
            val isp = json.optString("isp").ifBlank { null }
            val org = json.optString("org").ifBlank { null }
            // Here asn is taken whole rather than split, and kept only with the "AS" prefix.
            val asn = json.optString("asn").takeIf { it.startsWith("AS") }
            // This reads the raw ip again, so a blank ip counts as IPv4.
            val ipVersion = if (':' in json.optString("ip")) "IPv6" else "IPv4"
            AlrinixEgress.Info(ip, countryCode, country, region, city, isp, org, asn, ipVersion)
        }
        8 -> {
            val json = arg as JSONObject
            val connection = json.optJSONObject("connection")
            // The numeric ASN gets the prefix, so 64500 becomes "AS64500". Zero, negative, or
            // missing (-1) values give null. Without a connection object, asn, isp and org are all
            // null.
            val asn = connection?.optInt("asn", -1)?.takeIf { it > 0 }?.let { "AS$it" }
            val ip = json.optString("ip").ifBlank { null }
            val countryCode = json.optString("country_code").ifBlank { null }
            val country = json.optString("country").ifBlank { null }
            val region = json.optString("region").ifBlank { null }
            val city = json.optString("city").ifBlank { null }
            val isp = connection?.optString("isp")?.ifBlank { null }
            val org = connection?.optString("org")?.ifBlank { null }
            // The response's type field fills the ipVersion position of Info.
            val type = json.optString("type").ifBlank { null }
            AlrinixEgress.Info(ip, countryCode, country, region, city, isp, org, asn, type)
        }
        9 -> {
            val json = arg as JSONObject
            val org = json.optString("org").ifBlank { null }
            // For "AS64500 Example Net", asn is "AS64500" and orgName is "Example Net". If there
            // is no space, substringAfter returns the whole org, so both hold "AS64500".
            val asn = org?.substringBefore(' ')?.takeIf { it.startsWith("AS") }
            val ip = json.optString("ip").ifBlank { null }
            // In this shape, country holds the code.
            val countryCode = json.optString("country").ifBlank { null }
            val orgName = if (asn != null) org?.substringAfter(' ') else org
            val ipVersion = if (':' in json.optString("ip")) "IPv6" else "IPv4"
            AlrinixEgress.Info(ip = ip, countryCode = countryCode, organization = orgName, asn = asn, ipVersion = ipVersion)
        }
        10 -> {
            val json = arg as JSONObject
            val org = json.optString("org").ifBlank { null }
            val asn = org?.substringBefore(' ')?.takeIf { it.startsWith("AS") }
            val ip = json.optString("ip").ifBlank { null }
            val countryCode = json.optString("country").ifBlank { null }
            // country_name supplies the full name, while country supplies the code.
            val country = json.optString("country_name").ifBlank { null }
            val region = json.optString("region").ifBlank { null }
            val city = json.optString("city").ifBlank { null }
            val orgName = if (asn != null) org?.substringAfter(' ') else org
            AlrinixEgress.Info(ip, countryCode, country, region, city, organization = orgName, asn = asn)
        }
        11 -> AlrinixEgress.parseFreeIpApi(arg as JSONObject)
        12 -> (receiver as LogRedactor).redact(arg as String)
        13 -> {
            val enabled = arg as Boolean
            val bridge = receiver as AlrinixPlatformBridge
            // The previous collector is cancelled first, so at most one runs, and enabling twice
            // restarts it.
            bridge.testSessionJob?.cancel()
            bridge.testSessionJob = null
            if (!enabled) {
                // Disabling also discards the last collected session.
                bridge.lastTestSession = null
            } else {
                // The job lives in bridge.scope and is cancelled with it.
                bridge.testSessionJob = bridge.scope.launch { bridge.collectTestSession() }
            }
            Unit
        }
        14 -> (receiver as TestProbe).profileOf(arg as String)
        15 -> {
            (receiver as AtomicReference<ProbeResult?>).set(arg as ProbeResult?)
            Unit
        }
        16 -> (receiver as TestProbe).profileOf(arg as String)
        // An unknown key gives null.
        17 -> SettingsRegistry.byKey[arg as String]?.encodedDefault
        // The port must fall in 1..65535, so 0 and 65536 are rejected.
        18 -> (arg as Number).toInt() in 1..65535
        19 -> SettingValidators.isDurationOrEmpty(arg as String)
        20 -> SettingValidators.isDurationOrEmpty(arg as String)
        21 -> {
            val range = arg as String
            // The empty string passes without consulting RANGE.
            range.isEmpty() || SettingValidators.RANGE.matches(range)
        }
        22 -> {
            val range = arg as String
            range.isEmpty() || SettingValidators.RANGE.matches(range)
        }
        23 -> SettingValidators.isDurationOrEmpty(arg as String)
        24 -> SettingValidators.isDurationOrEmpty(arg as String)
        25 -> (arg as Number).toInt() in 1..65535
        26 -> SettingValidators.isDurationOrEmpty(arg as String)
        // Missing headers or a missing key both give "".
        27 -> (receiver as HttpGetResponse).headers?.get(arg as String) ?: ""
        else -> {
            (receiver as JobNode).invoke(arg as Throwable?)
            Unit
        }
    }
}
