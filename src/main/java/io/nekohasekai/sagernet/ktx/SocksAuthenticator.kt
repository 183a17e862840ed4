/*
 * A process-wide Authenticator that supplies the local SOCKS inbound username and password from
 * DataStore. It does so only for SOCKS requests aimed at loopback.
 */
package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.database.DataStore
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Supplies the inbound SOCKS credentials for Java proxy calls to the local SOCKS inbound.
 */
object SocksAuthenticator : Authenticator() {

    /**
     * A flag that can be shared safely across threads; getPasswordAuthentication never reads it.
     */
    val installed = AtomicBoolean(false)

    override fun getPasswordAuthentication(): PasswordAuthentication? {
        // A null or non-SOCKS protocol gets null, so no credentials are offered.
        if (requestingProtocol?.startsWith("SOCKS", ignoreCase = true) != true) return null
        // Only ever hand out loopback SOCKS credentials: loopback host by name, or a loopback
        // address; never for remote hosts.
        if (requestingHost != "127.0.0.1" && requestingSite?.isLoopbackAddress != true) return null
        // The credentials are read from DataStore on every request, so changed values apply
        // immediately.
        return PasswordAuthentication(DataStore.inboundUser, DataStore.inboundPass.toCharArray())
    }

}
