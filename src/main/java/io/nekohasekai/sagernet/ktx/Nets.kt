/*
 * Network facts about the platform that do not change while the process runs. Each is computed
 * once, on first use, under the lazy delegate's lock; later reads return the cached answer.
 */
package io.nekohasekai.sagernet.ktx

import javax.net.ssl.SSLContext

/**
 * Whether the platform's default TLS stack can speak TLS 1.3 (Android 10 and later can). A
 * subscription fetch that demands TLS 1.3 on an older device is refused with a message instead of
 * failing in the handshake. A stack that cannot even be queried counts as unsupported.
 */
val tls13Supported: Boolean by lazy {
    runCatching { "TLSv1.3" in SSLContext.getDefault().supportedSSLParameters.protocols }
        .getOrDefault(false)
}
