/*
 * Runs a handler block and sends every failure to the MethodChannel result under a fixed error
 * code. kind 0 runs the block on the caller's context and only delivers the value on
 * Dispatchers.IO. Any other id hands both the block and the delivery to Dispatchers.IO.
 */
package io.alrinix.flutter

import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.SagerNetSuspendLambda
import io.nekohasekai.sagernet.ktx.Logs

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs a handler and reports its failures to the channel result; kind picks where the handler runs.
internal class AlrinixPlatformBridgeResponder(
    private val result: MethodChannel.Result,
    private val block: suspend () -> Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (kind == 0) {
                val value = block()
                withContext(Dispatchers.IO) { result.success(value) }
            } else {
                withContext(Dispatchers.IO) { result.success(block()) }
            }
        } catch (error: CancellationException) {
            result.error("cancelled", error.message ?: "Operation cancelled", null)
            throw error
        } catch (error: AlrinixPlatformBridge.InvalidArgument) {
            Logs.w(error)
            result.error("invalid_argument", error.message ?: "Invalid argument", null)
        } catch (error: Exception) {
            Logs.w(error)
            // With no message, the class name is sent instead; a bare NullPointerException, for
            // example, gives "NullPointerException".
            result.error("failed", error.message ?: error.javaClass.simpleName, null)
        } catch (error: Throwable) {
            Logs.w(error)
            result.error("fatal", error.message ?: error.javaClass.simpleName, null)
        }
    }
}
