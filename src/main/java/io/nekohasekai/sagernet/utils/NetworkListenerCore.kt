/*
 * Holds one object whose six untyped fields mean different things depending on which constructor
 * built it, and each method assumes one of those layouts. Built from three functions, it is a
 * single-consumer network listener core: run pulls Message values from a channel, and dispatch
 * registers on the first Start, unregisters after the last Stop, and fans Put, Update and Lost out
 * to listeners through notify. Built from six values, it is the data TestConfigBuilder answers
 * with (core config, tags, tag-to-profile map, full configs, skipped profiles and the error).
 */
package io.nekohasekai.sagernet.utils

import android.os.SystemClock

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ReceiveChannel

import io.nekohasekai.sagernet.ktx.Logs

class NetworkListenerCore {
    /**
     * The fields have no fixed type; each method casts them to the layout set by the constructor
     * it expects, so calling a method on an object built by a different constructor fails with
     * ClassCastException. diagnostics and listeners are assigned exactly once per constructor.
     * register, unregister, network and pendingRequests can be reassigned later: network by
     * dispatch, and register and pendingRequests by createSessionConfig.
     */
    @JvmField var register: Any? = null
    @JvmField var unregister: Any? = null
    @JvmField val diagnostics: Any?
    @JvmField val listeners: Any?
    @JvmField var network: Any? = null
    /**
     * In the listener layout this holds one-shot callbacks that receive the next network from a
     * Put and are then dropped.
     */
    @JvmField var pendingRequests: Any? = null


    /**
     * These are the commands handled by dispatch. Every case runs on the single loop in run, so
     * listener bookkeeping is only changed from that one consumer.
     */
    sealed class Message {
        class Start(
            val key: Any,
            val listener: (Any?) -> Unit,
        ) : Message() {
            /**
             * This is completed by dispatch once the start has been handled. It completes normally
             * on success, or exceptionally with the error that aborted the start, so a sender can
             * await it to learn the outcome.
             */
            val processed = CompletableDeferred<Unit>()
        }

        /**
         * This removes the listener stored under key. Removing the last one clears the current
         * network and calls unregister.
         */
        class Stop(val key: Any) : Message()
        /**
         * This sets the current network, runs and drops every pending request, and then notifies
         * all listeners.
         */
        class Put(val network: Any) : Message()
        /**
         * This notifies listeners only when network equals the current one; otherwise it is
         * ignored.
         */
        class Update(val network: Any) : Message()
        /**
         * This is acted on only when network equals the current one. The current network is then
         * cleared and listeners receive null.
         */
        class Lost(val network: Any) : Message()
    }

    /**
     * Stores each argument as given, with no casts or copies, so the fields keep whatever types
     * the caller passed.
     */
    constructor(
        register: String?,
        unregister: List<*>?,
        network: Map<*, *>?,
        diagnostics: Map<*, *>?,
        listeners: Map<*, *>?,
        pendingRequests: String?
    ) {
        this.register = register
        this.unregister = unregister
        this.network = network
        this.diagnostics = diagnostics
        this.listeners = listeners
        this.pendingRequests = pendingRequests
    }

    /**
     * This is the layout dispatch expects. register and unregister are the start and stop hooks,
     * diagnostics receives a report after each Put, Update or Lost, listeners maps keys to
     * callbacks in insertion order, and pendingRequests queues one-shot callbacks. network starts
     * null, so a Start before any Put delivers nothing right away.
     */
    constructor(
        register: () -> Unit,
        unregister: () -> Unit,
        diagnostics: (String, Any?, Int, Long) -> Unit
    ) {
        this.register = register
        this.unregister = unregister
        this.diagnostics = diagnostics
        this.listeners = LinkedHashMap<Any, (Any?) -> Unit>()
        this.pendingRequests = ArrayList<(Any?) -> Unit>()
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(msg: Message) {
        val unregister = unregister as () -> Unit
        val diagnostics = diagnostics as (String, Any?, Int, Long) -> Unit
        val pendingRequests = pendingRequests as ArrayList<(Any?) -> Unit>
        val listeners = listeners as LinkedHashMap<Any, (Any?) -> Unit>
        when (msg) {
            is Message.Start -> try {
                // register runs only on the empty-to-nonempty transition, so several Starts cause
                // one registration. A repeated key overwrites the old callback without registering
                // again.
                if (listeners.isEmpty()) (register as () -> Unit)()
                listeners[msg.key] = msg.listener
                // A new listener is sent the current network at once, if there is one, so it does
                // not have to wait for the next Put.
                network?.let { msg.listener(it) }
                msg.processed.complete(Unit)
            } catch (e: Throwable) {
                // If register itself threw, the key was never stored, remove returns null, and
                // unregister is not called. It is called only when this start's listener was
                // stored and was the only one.
                if (listeners.remove(msg.key) != null && listeners.isEmpty()) {
                    // undo the registration made for this start
                    try {
                        unregister()
                    } catch (ignored: Throwable) {
                    }
                }
                msg.processed.completeExceptionally(e)
            }

            is Message.Stop -> {
                // A Stop with no listeners returns early. A key that is not present changes
                // nothing and never triggers unregister.
                if (listeners.isEmpty()) return
                if (listeners.remove(msg.key) != null && listeners.isEmpty()) {
                    network = null
                    unregister()
                }
            }

            is Message.Put -> {
                val started = SystemClock.elapsedRealtime()
                network = msg.network
                try {
                    // Each pending request is called once, and its failure is swallowed so the
                    // rest still run. The finally clears the list even if iteration is cut short,
                    // so no request ever sees a second network.
                    for (request in pendingRequests) {
                        try {
                            request(msg.network)
                        } catch (ignored: Throwable) {
                        }
                    }
                } finally {
                    pendingRequests.clear()
                }
                // The loop iterates a snapshot of the map, so a callback that changes listeners
                // cannot break the iteration. notify isolates each callback's failure.
                for ((owner, listener) in listeners.toList()) notify(
                    owner, "Put", msg.network, listener
                )
                // The last argument is the time in milliseconds the notifications took (elapsed
                // realtime). The listener count is read after the callbacks have run.
                diagnostics(
                    "Put", msg.network, listeners.size,
                    SystemClock.elapsedRealtime() - started
                )
            }

            is Message.Update -> if (network == msg.network) {
                val started = SystemClock.elapsedRealtime()
                for ((owner, listener) in listeners.toList()) notify(
                    owner, "Update", msg.network, listener
                )
                diagnostics(
                    "Update", msg.network, listeners.size,
                    SystemClock.elapsedRealtime() - started
                )
            }

            is Message.Lost -> if (network == msg.network) {
                val started = SystemClock.elapsedRealtime()
                // network is cleared before the callbacks run, so a Start dispatched later
                // delivers nothing until the next Put.
                network = null
                for ((owner, listener) in listeners.toList()) notify(
                    owner, "Lost", null, listener
                )
                diagnostics(
                    "Lost", msg.network, listeners.size,
                    SystemClock.elapsedRealtime() - started
                )
            }
        }
    }

    companion object {

        @JvmStatic
        fun notify(owner: Any?, type: String, network: Any?, listener: (Any?) -> Unit) {
            kotlin.runCatching {
                listener.invoke(network)
            }.onFailure { e -> Logs.w("DefaultNetworkListener $type listener $owner threw", e) }
        }
    }


    /**
     * Messages are handled one at a time in arrival order, and the loop ends when the channel is
     * closed. A throw from dispatch is handed to Logs.w and the loop continues with
     * the next message.
     */
    suspend fun run(channel: ReceiveChannel<Message>) {

        for (msg in channel) {
            try {
                dispatch(msg)
            } catch (e: Throwable) {
                Logs.w("DefaultNetworkListener dropped a ${msg.javaClass.simpleName} message", e)
            }
        }
    }
}
