/*
 * Small helpers that many files share: coroutine launches on the shared dispatchers, the readable
 * text of an error, the stream URI of a share intent, receivers registered without the exported
 * flag, a file or folder made empty, a colour read from the theme, and the full restart of the app.
 * The file is one part of the UtilsKt facade (App.kt holds the other, the `app` value), so Java
 * reaches all of them as UtilsKt.*.
 */
@file:JvmMultifileClass
@file:JvmName("UtilsKt")

package io.nekohasekai.sagernet.ktx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import java.io.File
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

/**
 * Registers [receiver] on [context]; unless [exported], only this app and the system can send it
 * broadcasts (the flag API 33 asks for; protected system broadcasts such as SCREEN_ON still
 * arrive).
 */
fun registerReceiver(
    context: Context,
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    exported: Boolean = false,
): Intent? = ContextCompat.registerReceiver(
    context,
    receiver,
    filter,
    if (exported) ContextCompat.RECEIVER_EXPORTED else ContextCompat.RECEIVER_NOT_EXPORTED,
)

/**
 * Replaces whatever stands at this path by an empty folder ([dir]) or an empty file, so a
 * leftover of the other kind or with content is gone either way.
 */
fun File.recreate(dir: Boolean) {
    if (exists()) deleteRecursively()
    parentFile?.mkdirs()
    if (dir) mkdirs() else createNewFile()
}

/**
 * The colour the context's theme gives [attr] (by default the theme's primary colour): a colour
 * resource is resolved, a literal colour is taken as it is.
 */
fun Context.getColorAttr(@AttrRes attr: Int = androidx.appcompat.R.attr.colorPrimary): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

/** How long the process lives on after a restart was asked, so the caller's reply still leaves. */
private const val RESTART_KILL_DELAY_MS = 500L

/**
 * Restarts the whole app in a new process: the launcher activity is started in a fresh task, and
 * this process kills itself [RESTART_KILL_DELAY_MS] later; the system then starts a new process
 * for the task's activity, which runs the Application from the beginning. Returns false, and
 * changes nothing, when the app has no launcher activity.
 */
fun triggerFullRestart(context: Context): Boolean {
    val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component
        ?: return false
    context.startActivity(Intent.makeRestartActivityTask(launcher))
    val pid = Process.myPid()
    Handler(Looper.getMainLooper()).postDelayed({ Process.killProcess(pid) }, RESTART_KILL_DELAY_MS)
    return true
}
