/*
 * Runs one of five coroutine bodies chosen by kind, on a single untyped arguments value whose type
 * must match that kind: a subscription download, an arbitrary callback, the notification action
 * plan, a log export and an update check. create builds a fresh instance bound to the caller's
 * continuation, and invoke creates one and runs its body at once with a successful Unit input. The
 * subscription body is the largest: it picks a content URI read or a hand-built OkHttp request
 * with manual redirects, then always produces a reply map with the same keys, the error text
 * redacted to hosts. Every body first rethrows a failed input result before doing any work.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package io.alrinix.flutter

import android.net.Uri
import com.throneflclash.R
import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ServiceNotification
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.database.SubHttpVersion
import io.nekohasekai.sagernet.database.SubTlsVersion
import io.nekohasekai.sagernet.database.SubUserInfo
import io.nekohasekai.sagernet.database.SubUserInfo.Companion.parse
import io.nekohasekai.sagernet.document.json.JsonArray
import io.nekohasekai.sagernet.group.DeviceDetails
import io.nekohasekai.sagernet.group.SubscriptionFetch
import io.nekohasekai.sagernet.group.SubscriptionFileName
import io.nekohasekai.sagernet.group.SubscriptionRequest
import io.nekohasekai.sagernet.group.SubscriptionTransportPolicy
import io.nekohasekai.sagernet.ktx.HttpGetResponse
import io.nekohasekai.sagernet.ktx.TrustAllManager
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.tls13Supported
import io.nekohasekai.sagernet.ui.BlankActivity
import io.nekohasekai.sagernet.update.UpdateChecker
import io.nekohasekai.sagernet.update.UpdateScheduler
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import moe.matsuri.nb4a.utils.LogExport
import okhttp3.Authenticator
import okhttp3.ConnectionSpec
import okhttp3.Credentials
import io.nekohasekai.sagernet.document.json.fromOrgJsonValue
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import io.nekohasekai.sagernet.ktx.Logs
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.TlsVersion
import okio.Buffer
import org.json.JSONTokener
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

/**
 * Coroutine bodies started by the platform bridge and the services, picked by [kind]:
 * 0 fetches a subscription, 1 runs [arguments] as a callback, 2 resolves the notification
 * actions, 3 writes a log export file and any other value runs an update check.
 */
class AlrinixCoroutineTask(
    val arguments: Any?,
    completion: Continuation<Any?>?,
    val kind: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Each branch returns its value directly rather than suspending, so the result of
     * invokeSuspend is the final value of the coroutine.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (kind) {
            0 -> {
                // A failure passed in as the input result is rethrown here, so no fetch starts
                // after a failed resume.
                result.getOrThrow()
                val args = arguments as Map<*, *>
                // A missing or non-String url becomes an empty string, and surrounding whitespace
                // is trimmed before any scheme check.
                val url = (args["url"] as? String)?.trim().orEmpty()

                // An unsupported scheme ends the call early with supported set to false, before
                // any group lookup, logging or network work.
                ParsedCall.unsupportedSchemeReason(url)?.let { reason ->
                    return ParsedCall.failure(reason, supported = false)
                }

                // A missing, non-numeric or non-positive gid means no stored group is read, and a
                // group is built from subOptionsJson instead.
                val gid = (args["gid"] as? Number)?.toLong() ?: 0L
                val subOptionsJson = args["subOptionsJson"] as? String

                // A stored group lookup that returns null also falls through the elvis to the
                // freshly parsed ProxyGroup, so group is never null below.
                val group = if (gid > 0L) {
                    try {
                        GroupRepo.get(gid)
                    } catch (t: Throwable) {
                        // A read failure is logged and reported with supported true, using the
                        // exception message or, when that is null, its simple class name.
                        Logs.w(
                            "subscription.fetch: cannot read the stored group", t,
                        )
                        return ParsedCall.failure(
                            t.message ?: t.javaClass.simpleName, supported = true,
                        )
                    }
                } else {
                    null
                } ?: ProxyGroup(
                    subOptions = ProxyGroup.SubOptions.parse(subOptionsJson)
                )

                // The stored group's name wins; the name argument is used only when the group name
                // is blank.
                val name = group.name.ifBlank {
                    (args["name"] as? String).orEmpty()
                }
                // Resolution failures are reported the same way as group read failures, so neither
                // reaches the caller as a thrown exception.
                val config = try {
                    SubscriptionRequest.resolve(group)
                } catch (t: Throwable) {
                    Logs.w(
                        "subscription.fetch: cannot resolve the request identity", t
                    )
                    return ParsedCall.failure(
                        t.message ?: t.javaClass.simpleName, supported = true,
                    )
                }

                // The USER_INFO pattern is applied to the name and each match is replaced by its
                // first capture group, and that shown form is used in every log line of this
                // fetch.
                val shownName = SubscriptionFetch.USER_INFO.replace(name, "\$1")
                Logs.i(
                    ">>>>>>>> " + app.getString(
                        R.string.subs_requesting,
                        shownName,
                    )
                )

                // These locals are the reply's fields; each path below sets only the ones it
                // learns, and the defaults stand for anything left unset, such as status 0 and an
                // empty final URL.
                var body = ""
                var userInfo = SubUserInfo()
                var error: String? = null
                var contentDisposition: String? = null
                var headers: Map<*, *> = emptyMap<String, String>()
                var finalUrl = ""
                var statusCode = 0

                // Content URIs are matched without regard to case and read through the content
                // resolver, with no HTTP, headers or redirects involved.
                if (url.startsWith("content://", ignoreCase = true)) {
                    finalUrl = url
                    // A non-null rejection text becomes the error and the stream is never opened.
                    val rejection = SubscriptionFetch.contentAccessRejection(url)
                    if (rejection != null) {
                        error = rejection
                    } else {
                        try {
                            // A null stream from the resolver is turned into an exception so it
                            // takes the same catch path as a read failure.
                            val input = app.contentResolver.openInputStream(Uri.parse(url))
                                ?: throw IllegalStateException("cannot open $url")
                            val out = ByteArrayOutputStream()
                            input.use { stream ->
                                val chunk = ByteArray(65536)
                                while (true) {
                                    val read = stream.read(chunk)
                                    if (read < 0) break
                                    // The chunk is written before the size check, so the read
                                    // stops as soon as the total passes 67108864 bytes; exactly 64
                                    // MiB is still accepted.
                                    out.write(chunk, 0, read)
                                    // Bodies are capped at 64 MiB.
                                    if (out.size() > 67108864L) {
                                        throw IllegalStateException(
                                            app.getString(R.string.subs_response_too_large, 64L).toString()
                                        )
                                    }
                                }
                            }
                            // A successful read is treated as status 200, and user info is parsed
                            // from the body alone, since the header lookup always answers null.
                            val decoded = SubscriptionFetch.decodeBody(out.toByteArray())
                            val info = parse(decoded) { null }
                            body = decoded
                            userInfo = info
                            statusCode = 200
                        } catch (e: Exception) {
                            // Any Exception from opening, reading, the size cap or decoding
                            // becomes the error text, leaving body and user info at their
                            // defaults.
                            error = e.readableMessage
                        }
                    }
                } else {
                    var deviceHeaders: List<Pair<String, String>> = emptyList()
                    val device = config.device
                    // Device headers are gathered only when the resolved config asks for them,
                    // otherwise the list stays empty for every check below.
                    if (config.sendHwid) {
                        deviceHeaders = device.headers()
                    }
                    // A non-null cleartext rejection for this URL and header set becomes the error
                    // and no client is built.
                    val protocol = SubscriptionTransportPolicy.cleartextRejection(url, deviceHeaders)
                    if (protocol != null) {
                        error = protocol
                    } else {
                        SubscriptionTransportPolicy.sanitizedHeaders(url, deviceHeaders)
                        val userAgent = config.userAgent
                        // tlsVersion is a var because AUTO is upgraded to TLS13 when the app-wide
                        // TLS setting is "1.3"; an explicit TLS12 choice is kept.
                        var tlsVersion = config.tlsVersion
                        val http = config.httpVersion
                        val preferTls13 = DataStore.appTLSVersion == "1.3"
                        if (tlsVersion == SubTlsVersion.AUTO && preferTls13) {
                            tlsVersion = SubTlsVersion.TLS13
                        }
                        // When TLS 1.3 is required but not supported on the device, an empty
                        // response carrying an error is produced instead of a request.
                        val response = if (tlsVersion == SubTlsVersion.TLS13 && !tls13Supported) {
                            HttpGetResponse(ByteArray(0), app.getString(R.string.subs_tls_unsupported))
                        } else {
                            // Redirects are disabled in the client because the loop below follows
                            // them itself; each call may take up to 60 seconds in total.
                            val builder = OkHttpClient.Builder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(10, TimeUnit.SECONDS)
                                .writeTimeout(10, TimeUnit.SECONDS)
                                .callTimeout(60, TimeUnit.SECONDS)
                                .followRedirects(false)
                                .followSslRedirects(false)
                            // With proxy routing requested but the service not connected, the
                            // request is refused rather than sent directly.
                            val connected = DataStore.serviceState.connected
                            if (!connected && DataStore.netUseProxy) {
                                HttpGetResponse(
                                    ByteArray(0),
                                    app.getString(R.string.subs_request_proxy_no_profile),
                                )
                            } else {
                                // The local mixed inbound is used as an HTTP proxy only when
                                // connected, proxy routing or proxy mode is set and the inbound is
                                // enabled.
                                if (connected &&
                                    (DataStore.netUseProxy || DataStore.serviceMode == "proxy") &&
                                    !DataStore.mixedInboundDisabled
                                ) {
                                    val inboundAddress = DataStore.inboundAddress
                                    // A wildcard "::" listen address cannot be dialed, so it is
                                    // replaced by the IPv4 loopback; any other address is used as
                                    // is.
                                    val proxyHost = if (inboundAddress == "::") "127.0.0.1" else inboundAddress
                                    builder.proxy(
                                        Proxy(
                                            Proxy.Type.HTTP,
                                            InetSocketAddress(proxyHost, DataStore.inboundSocksPort),
                                        )
                                    )
                                    if (DataStore.inboundAuth) {
                                        // The credential header is computed once with ISO-8859-1
                                        // and attached to every proxy challenge.
                                        val proxyCredentials = Credentials.basic(
                                            DataStore.inboundUser, DataStore.inboundPass, Charsets.ISO_8859_1
                                        )
                                        builder.proxyAuthenticator(object : Authenticator {
                                            // Returning a request on each challenge means OkHttp
                                            // retries with the header; no attempt limit is set
                                            // here.
                                            override fun authenticate(route: Route?, response: Response): Request? =
                                                response.request.newBuilder()
                                                    .header("Proxy-Authorization", proxyCredentials)
                                                    .build()
                                        })
                                    }
                                }

                                // AUTO keeps OkHttp's default connection specs; the other two pin
                                // one TLS version and still allow cleartext connections.
                                when (tlsVersion) {
                                    SubTlsVersion.AUTO -> Unit
                                    SubTlsVersion.TLS12 -> builder.connectionSpecs(
                                        listOf(
                                            ConnectionSpec.Builder(
                                                ConnectionSpec.MODERN_TLS
                                            ).tlsVersions(TlsVersion.TLS_1_2).build(),
                                            ConnectionSpec.CLEARTEXT,
                                        )
                                    )
                                    SubTlsVersion.TLS13 -> builder.connectionSpecs(
                                        listOf(
                                            ConnectionSpec.Builder(
                                                ConnectionSpec.RESTRICTED_TLS
                                            ).tlsVersions(TlsVersion.TLS_1_3).build(),
                                            ConnectionSpec.CLEARTEXT,
                                        )
                                    )
                                }

                                // Only an explicit HTTP/1.1 choice restricts protocols; any other
                                // value leaves OkHttp's default protocol list.
                                if (http == SubHttpVersion.HTTP11) {
                                    builder.protocols(listOf(Protocol.HTTP_1_1))
                                }

                                if (SettingsRegistry.NET_INSECURE.value as Boolean) {
                                    val ctx = SSLContext.getInstance("TLS")
                                    ctx.init(
                                        null,
                                        arrayOf<TrustManager>(TrustAllManager.INSTANCE),
                                        SecureRandom(),
                                    )
                                    builder.sslSocketFactory(ctx.socketFactory, TrustAllManager.INSTANCE)
                                    builder.hostnameVerifier(HostnameVerifier { _, _ -> true })
                                }
                                val client = builder.build()
                                // The run block lets redirect failures leave early with
                                // return@run, so every outcome is an HttpGetResponse assigned to
                                // response.
                                run {
                                    try {
                                        var requestUrl = url.toHttpUrl()
                                        var creds: String? = null
                                        if (requestUrl.username.isNotEmpty() || requestUrl.password.isNotEmpty()) {
                                            creds = Credentials.basic(
                                                requestUrl.username, requestUrl.password, Charsets.UTF_8
                                            )
                                            requestUrl = requestUrl.newBuilder().username("").password("").build()
                                        }
                                        var redirects = 0
                                        lateinit var served: Response
                                        // Redirects are followed by hand so that each hop is checked.
                                        while (true) {
                                            val current = requestUrl.toString()
                                            // A non-empty configured user agent wins; otherwise
                                            // the USER_AGENT2 setting, and a blank setting falls
                                            // back to a fixed default string.
                                            val agent = if (userAgent.isEmpty()) {
                                                (SettingsRegistry.USER_AGENT2.value as String).ifBlank {
                                                    "Throne/Android/4.19.0"
                                                }
                                            } else {
                                                userAgent
                                            }
                                            val requestHeaders = Headers.Builder()
                                            requestHeaders.addUnsafeNonAscii("User-Agent", agent)
                                            // Headers are sanitized again for each hop's URL, so
                                            // the set sent can differ from hop to hop.
                                            for ((headerName, headerValue) in
                                            SubscriptionTransportPolicy.sanitizedHeaders(current, deviceHeaders)) {
                                                requestHeaders.addUnsafeNonAscii(headerName, headerValue)
                                            }
                                            val request = Request.Builder()
                                                .url(requestUrl)
                                                .headers(requestHeaders.build())
                                            creds?.let { request.header("Authorization", it) }
                                            served = client.newCall(request.build()).execute()
                                            // A non-redirect response, or a redirect without a
                                            // Location header, ends the loop and becomes the
                                            // served response.
                                            if (!served.isRedirect) break
                                            val next = served.headers["Location"]?.let {
                                                requestUrl.resolve(it)
                                            } ?: break
                                            // The redirect response is closed before any check on
                                            // the next hop, so each early return leaves no open
                                            // body behind.
                                            served.close()
                                            // A hop from HTTPS down to plain HTTP is refused.
                                            if (requestUrl.isHttps && !next.isHttps) {
                                                return@run HttpGetResponse(
                                                    ByteArray(0),
                                                    app.getString(R.string.subs_insecure_redirect),
                                                )
                                            }
                                            val nextUrl = next.toString()
                                            SubscriptionTransportPolicy.cleartextRejection(
                                                nextUrl,
                                                SubscriptionTransportPolicy.sanitizedHeaders(nextUrl, deviceHeaders),
                                            )?.let { return@run HttpGetResponse(ByteArray(0), it) }
                                            // The counter is incremented before the check, so the
                                            // 21st redirect fails while 20 redirects are followed.
                                            if (++redirects > 20) {
                                                return@run HttpGetResponse(
                                                    ByteArray(0),
                                                    app.getString(R.string.subs_too_many_redirects),
                                                )
                                            }
                                            // Credentials are only sent to the same origin.
                                            if (next.scheme != requestUrl.scheme ||
                                                next.host != requestUrl.host ||
                                                next.port != requestUrl.port
                                            ) {
                                                // Dropping creds here lasts for the rest of the
                                                // chain, so a later hop back to the first origin
                                                // still gets no Authorization header.
                                                creds = null
                                            }
                                            requestUrl = next
                                        }
                                        // use closes the final response whatever happens while its
                                        // body is read.
                                        served.use {
                                            val responseBody = it.body
                                            var bytes: ByteArray? = null
                                            if (responseBody == null) {
                                                bytes = ByteArray(0)
                                            } else if (responseBody.contentLength() <= 67108864L) {
                                                val buffer = Buffer()
                                                val source = responseBody.source()
                                                // Reads in 64 KiB steps until end of stream; if the
                                                // buffer passes 67108864 bytes first, the loop ends
                                                // with bytes still null.
                                                do {
                                                    if (source.read(buffer, 65536L) == -1L) {
                                                        bytes = buffer.readByteArray()
                                                        break
                                                    }
                                                } while (buffer.size <= 67108864L)
                                            }
                                            // A null bytes value means the body was too large, and
                                            // the message cites 67108864 / 1048576, which is 64
                                            // MiB.
                                            if (bytes == null) {
                                                HttpGetResponse(
                                                    ByteArray(0),
                                                    it.headers,
                                                    app.getString(
                                                        R.string.subs_response_too_large,
                                                        67108864L / 1048576,
                                                    ),
                                                    requestUrl.toString(),
                                                    it.code,
                                                )
                                            } else {
                                                // A non-2xx status keeps the body but sets an error
                                                // naming the final URL and the status, e.g. "404 Not
                                                // Found".
                                                HttpGetResponse(
                                                    bytes,
                                                    it.headers,
                                                    if (it.isSuccessful) "" else app.getString(
                                                        R.string.subs_http_error,
                                                        requestUrl.toString(),
                                                        "${it.code} ${it.message}".trim(),
                                                    ),
                                                    requestUrl.toString(),
                                                    it.code,
                                                )
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Any Exception from URL parsing, the call or the read
                                        // becomes an empty response carrying its readable message.
                                        HttpGetResponse(ByteArray(0), e.readableMessage)
                                    }
                                }
                            }
                        }
                        // Only an empty or null error counts as success; the body is then decoded
                        // and header-derived fields are filled.
                        if (response.error.isNullOrEmpty()) {
                            var decodeFailure: Exception? = null
                            // A decode failure is kept aside so headers, final URL and status are
                            // still recorded together with the error.
                            val parsedBody = try {
                                SubscriptionFetch.decodeBody(response.data ?: ByteArray(0))
                            } catch (e: Exception) {
                                decodeFailure = e
                                ""
                            }
                            if (decodeFailure != null) {
                                error = decodeFailure.readableMessage
                            } else {
                                // User info can come from the body or, through the lookup, from
                                // the response headers.
                                userInfo = parse(parsedBody) { response.headers?.get(it) }
                                contentDisposition = response.headers?.get("Content-Disposition").orEmpty()
                                body = parsedBody
                            }
                            headers = response.headerMap()
                            finalUrl = response.finalUrl
                            statusCode = response.statusCode
                        } else {
                            val data = response.data ?: ByteArray(0)
                            body = String(data, 0, minOf(data.size, 4096), Charsets.UTF_8)
                            error = response.error
                            headers = response.headerMap()
                            finalUrl = response.finalUrl
                            statusCode = response.statusCode
                        }
                    }
                }

                // On any error the body and user info are cleared, so a failed fetch never returns
                // partial content.
                val failure = error
                if (failure != null) {
                    // The requested URL is replaced by its host first, then any other URL the
                    // pattern finds in the text is replaced by its host too.
                    val withoutRequestedUrl = if (url.isNotEmpty()) {
                        failure.replace(url, SubscriptionFetch.hostOf(url))
                    } else {
                        failure
                    }
                    val redacted = SubscriptionFetch.URL.replace(withoutRequestedUrl) {
                        SubscriptionFetch.hostOf(it.value)
                    }
                    Logs.w(
                        "<<<<<<<< " + app.getString(R.string.subs_request_error, shownName, redacted)
                    )
                    body = ""
                    userInfo = SubUserInfo()
                    error = redacted
                } else {
                    Logs.i(
                        "<<<<<<<< " + app.getString(R.string.subs_request_finished, shownName)
                    )
                    // The server interval is logged only when it is positive.
                    if (userInfo.serverInterval > 0) {
                        Logs.i(
                            app.getString(R.string.subs_server_interval, userInfo.serverInterval)
                        )
                    }
                }

                // Both reply maps carry the same nine keys; the error map has an empty body and
                // file name, and the success map a null error.
                val reported = error
                if (reported != null) {
                    mapOf<String, Any?>(
                        "supported" to true,
                        "body" to "",
                        "error" to reported,
                        "headers" to headers,
                        "finalUrl" to finalUrl,
                        "statusCode" to statusCode,
                        "fileName" to "",
                        "contentDisposition" to contentDisposition,
                        "metadata" to ParsedCall.metadataMap(userInfo),
                    )
                } else {
                    var fileName = ""
                    val disposition = contentDisposition
                    // The RFC 6266 filename* form is preferred; the plain filename form is used
                    // only when that is absent, empty or fails to decode.
                    if (disposition != null && disposition.isNotBlank()) {
                        val starValue = SubscriptionFileName.STAR.find(disposition)?.groupValues?.get(1)?.trim()
                        var decoded = ""
                        if (!starValue.isNullOrEmpty()) {
                            // filename* values look like charset'language'encoded-name.
                            val unquoted = starValue.trim().trim('"')
                            // With limit 3 the name part may itself contain quotes, e.g.
                            // UTF-8''r%C3%A9sum%C3%A9.txt splits into "UTF-8", "" and the encoded
                            // name, which decodes to résumé.txt.
                            val parts = unquoted.split('\'', limit = 3)
                            val encoded = if (parts.size == 3) parts[2] else unquoted
                            decoded = try {
                                // URLDecoder turns "+" into a space, so it is escaped first to
                                // keep a literal plus in the name.
                                URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8")
                            } catch (e: Exception) {
                                ""
                            }
                        }
                        if (decoded.isNotEmpty()) {
                            fileName = SubscriptionFileName.clean(decoded)
                        } else {
                            SubscriptionFileName.PLAIN.find(disposition)?.groupValues?.get(1)?.trim()?.let {
                                fileName = SubscriptionFileName.clean(it)
                            }
                        }
                    }
                    mapOf<String, Any?>(
                        "supported" to true,
                        "body" to body,
                        "error" to null,
                        "headers" to headers,
                        "finalUrl" to finalUrl,
                        "statusCode" to statusCode,
                        "fileName" to fileName,
                        "contentDisposition" to contentDisposition,
                        "metadata" to ParsedCall.metadataMap(userInfo),
                    )
                }
            }
            // Runs the captured callback and discards its return value.
            1 -> {
                result.getOrThrow()
                (arguments as () -> Any?).invoke()
                Unit
            }
            2 -> {
                result.getOrThrow()
                // The raw stored JSON is parsed leniently; a missing value, a parse error or a
                // non-array gives a null order and so the defaults.
                val stored = DataStore.configurationStore.raw("notificationActions")
                val order = stored?.let { json ->
                    val parsed = try {
                        fromOrgJsonValue(JSONTokener(json).nextValue())
                    } catch (e: Exception) {
                        null
                    }
                    (parsed as? JsonArray)?.strings()
                }
                // The kept actions follow ACTION_ORDER, not the stored order, and at most three
                // are kept, e.g. a stored ["next","previous"] is reordered to match ACTION_ORDER.
                val active = if (order == null) ServiceNotification.DEFAULT_ACTIONS else
                    ServiceNotification.ACTION_ORDER.filter { order.contains(it as String) }.take(3)
                // The running profile id is used when positive, otherwise the selected proxy.
                val id = ((arguments as ServiceNotification).service as BaseService.Interface).data.runningProfileId
                    .takeIf { it > 0L } ?: DataStore.selectedProxy
                // The second flag is true only when next or previous is shown and the profile's
                // group has more than one member, so a missing profile gives false.
                ServiceNotification.ActionPlan(
                    active,
                    ("next" in active || "previous" in active) &&
                            ProfileManager.getProfile(id)?.let { SecureBox.memberIds(it.groupId).size > 1 } == true,
                )
            }
            3 -> {
                result.getOrThrow()
                LogExport.export(arguments as BlankActivity)
            }
            else -> {
                result.getOrThrow()
                UpdateChecker.check((arguments as UpdateScheduler.CheckTask).applicationContext, false)
            }
        }
    }

    /**
     * Each branch binds a new instance to the given completion and keeps arguments; the value
     * parameter is ignored.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val ret = when (kind) {
            0 -> {
                AlrinixCoroutineTask(arguments, completion as Continuation<Any?>, 0)
            }
            1 -> {
                AlrinixCoroutineTask(arguments, completion as Continuation<Any?>, 1)
            }
            2 -> {
                // Kinds 2 and 3 cast arguments here, so a wrong argument type fails at creation
                // rather than inside the body.
                AlrinixCoroutineTask(arguments as ServiceNotification, completion as Continuation<Any?>, 2)
            }
            3 -> {
                AlrinixCoroutineTask(arguments as BlankActivity, completion as Continuation<Any?>, 3)
            }
            else -> {
                // Every kind other than 0 to 3 is created as kind 4, which runs the update check
                // branch.
                AlrinixCoroutineTask(arguments as UpdateScheduler.CheckTask, completion as Continuation<Any?>, 4)
            }
        }
        return ret as Continuation<Unit>
    }

    /**
     * The scope is passed as the ignored value, and the body runs immediately on the current
     * thread with a successful Unit input.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        return when (kind) {
            // Kind 1 always returns Unit, whatever the body's result.
            1 -> (create(p1, p2) as AlrinixCoroutineTask).invokeSuspend(Result.success(Unit)).let { Unit }
            else -> (create(p1, p2) as AlrinixCoroutineTask).invokeSuspend(Result.success(Unit))
        }
    }
}
