/*
 * Small helpers that many files share: coroutine launches on the shared dispatchers, the readable
 * text of an error, and the stream URI of a share intent.
 */
package io.nekohasekai.sagernet.ktx

import android.content.Intent
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches [block] on the default dispatcher, in no scope: the work outlives its caller. */
@OptIn(DelicateCoroutinesApi::class)
fun runOnDefaultDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Default, block = block)

/** Launches [block] on the IO dispatcher, in no scope: the work outlives its caller. */
@OptIn(DelicateCoroutinesApi::class)
fun runOnIoDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.IO, block = block)

/** The error's own message, or its class name when it has none (e.g. "java.net.SocketTimeoutException"). */
val Throwable.readableMessage: String
    get() = localizedMessage?.takeIf { it.isNotBlank() } ?: javaClass.name

/** The EXTRA_STREAM uri of a share intent, or null. */
val Intent.streamUri: Uri?
    @JvmName("streamUriOf") get() = if (Build.VERSION.SDK_INT >= 33) {
        getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(Intent.EXTRA_STREAM)
    }

fun getStreamUri(intent: Intent): Uri? = intent.streamUri
