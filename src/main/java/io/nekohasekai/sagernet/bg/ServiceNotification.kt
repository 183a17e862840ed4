/*
 * Builds and keeps up the foreground notification of a running service, and turns its action
 * buttons into package-scoped broadcasts. Construction themes the service, registers for screen
 * on/off broadcasts and then posts the notification asynchronously. The connect, speed, title and
 * refresh calls all change one shared builder under a mutex and then re-post it under id 1, the
 * same id used for startForeground. destroy() must come last: once it has run, every builder
 * access becomes a no-op.
 */
package io.nekohasekai.sagernet.bg

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.text.format.Formatter

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.throneflclash.R

import io.alrinix.flutter.AlrinixCoroutineTask

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.utils.Theme

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class ServiceNotification(
    base: BaseService.Interface,
    private var currentTitle: String,
    channelId: String,
    lowPriority: Boolean,
) : BroadcastReceiver() {

    /**
     * DEFAULT_ACTIONS lists the buttons shown while no notificationActions are stored; stored
     * ones are shown in ACTION_ORDER, at most three. ACTION_ORDER also supplies the stable request
     * code for each action, which is its index: stop is 0, next is 2 and switch is 3.
     */
    companion object {
        val DEFAULT_ACTIONS = listOf("stop", "next", "switch")
        val ACTION_ORDER = listOf("stop", "previous", "next", "switch", "reset")

        /**
         * Resolution order is an explicit title template, then the prefix followed by "{title}",
         * then plain "{title}". For example, an empty template with prefix "VPN" and profile
         * "Home" gives "VPN Home". Placeholders other than title are left exactly as written.
         */
        fun displayTitle(profileName: String): String {
            var template = DataStore.notificationTitleTemplate.trim()
            if (template.isEmpty()) {
                val prefix = DataStore.notificationTitlePrefix.trim()
                template = if (prefix.isEmpty()) "{title}" else "$prefix {title}"
            }
            val vars = mapOf("title" to profileName)
            return NotificationTemplate.PLACEHOLDER.replace(template) { vars[it.groupValues[1]] ?: it.value }
        }
    }

    internal val service = base as Service
    /**
     * Read by other threads, so it is volatile. It starts from the current screen state, follows
     * the screen on/off broadcasts, and is cleared for good by destroy().
     */
    @Volatile var listenPostSpeed = SagerNet.power.isInteractive

    // Key of the last speed text put on the builder; null forces the next speed update to rebuild.
    private var lastEmittedKey: String? = null

    /**
     * When stays 0 until postConnected stamps the connect time. A low-priority channel uses
     * PRIORITY_LOW; otherwise the priority is PRIORITY_MIN.
     */
    private val builder = NotificationCompat.Builder(service, channelId).apply {
        setWhen(0L)
        setTicker(service.getString(R.string.forward_success))
        setContentTitle(displayTitle(currentTitle))
        setOnlyAlertOnce(true)
        setContentIntent(SagerNet.configureIntent(service))
        setSmallIcon(R.drawable.ic_throne_tile)
        setCategory(NotificationCompat.CATEGORY_SERVICE)
        setPriority(if (lowPriority) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
    }

    /**
     * Serialises every builder mutation, because updates can come from several coroutines at once.
     */
    private val actionLock = Mutex()

    /**
     * Set once by destroy(). After that, useBuilder skips every block, so late updates cannot
     * re-post a removed notification.
     */
    private val destroyed = AtomicBoolean(false)

    data class ActionPlan(val actions: List<String>, val canCycle: Boolean)

    init {
        // Apply the app theme so the color attribute resolves to the themed value.
        app.setTheme(Theme.getTheme())
        Theme.applyAmoledOverlay(app)
        // The theme and overlay must be applied before getColorAttr, or the accent color is read
        // from the unthemed context.
        service.setTheme(Theme.getTheme())
        Theme.applyAmoledOverlay(service)
        builder.setColor(service.getColorAttr())
        service.registerReceiver(this, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })
        // The constructor returns before startForeground has run, so the first post happens
        // asynchronously on the IO dispatcher.
        runOnIoDispatcher { show() }
    }

    // Post the foreground notification, retrying a few times; give up by failing the runner.
    private suspend fun show() {
        val posted = CoreRuntime.attempt({
            useBuilder {
                // From API 34 startForeground needs an explicit service type. Older releases use
                // the untyped overload.
                if (Build.VERSION.SDK_INT >= 34) {
                    service.startForeground(
                        1,
                        it.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                    )
                } else {
                    service.startForeground(1, it.build())
                }
            }
        }, 3) { yield() }
        // Only a failure after every attempt reaches this point. It stops the runner with a
        // readable reason, falling back to the exception class name when there is no message.
        posted.exceptionOrNull()?.let { thrown ->
            Logs.w("notification: startForeground failed after 3 attempts: ${thrown.javaClass.simpleName} ${thrown.message}")
            (service as BaseService.Interface).failRunner("${service.getString(R.string.service_failed)} startForeground: ${thrown.message ?: thrown.javaClass.simpleName}")
        }
    }

    private fun broadcastAction(
        iconRes: Int,
        title: CharSequence,
        action: String,
        requestCode: Int,
    ): NotificationCompat.Action {
        // setPackage limits delivery to this app's own receivers. The distinct requestCode keeps a
        // separate PendingIntent for each button.
        val intent = Intent(action).setPackage(service.packageName)
        val pendingIntent =
            PendingIntent.getBroadcast(service, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(iconRes, title, pendingIntent).build()
    }

    fun destroy() {
        // compareAndSet makes destroy idempotent, so a second call returns at once.
        if (!destroyed.compareAndSet(false, true)) return
        listenPostSpeed = false
        try {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } finally {
            service.unregisterReceiver(this)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only screen on and screen off are registered, so any action except screen-on means the
        // screen is off.
        listenPostSpeed = intent.action == Intent.ACTION_SCREEN_ON
    }

    /**
     * Actions and the timestamp are set first, so the single update() publishes both together.
     */
    suspend fun postConnected() {
        updateActions()
        useBuilder {
            it.setShowWhen(true)
            it.setWhen(System.currentTimeMillis())
        }
        update()
    }

    suspend fun postNotificationSpeedUpdate(data: SpeedDisplayData) {
        // Paused while the screen is off: nobody sees the speed, and each post wakes the system.
        if (!listenPostSpeed) return
        val template = DataStore.notificationContentTemplate.trim()
        // A user content template replaces the default speed/traffic texts.
        val rendered: String? = if (template.isEmpty()) {
            null
        } else {
            val vars = mapOf(
                "title" to this@ServiceNotification.currentTitle,
                "up" to speed(data.txRateProxy),
                "down" to speed(data.rxRateProxy),
                "directUp" to speed(data.txRateDirect),
                "directDown" to speed(data.rxRateDirect),
                "totalUp" to Formatter.formatFileSize(service, data.txTotal),
                "totalDown" to Formatter.formatFileSize(service, data.rxTotal),
            )
            NotificationTemplate.PLACEHOLDER.replace(template) { vars[it.groupValues[1]] ?: it.value }
        }
        // Traffic totals go in the subtext only when no custom template is set and the setting is
        // enabled.
        val trafficText = if (rendered == null && DataStore.showTrafficTotal) {
            service.getString(
                R.string.traffic,
                Formatter.formatFileSize(service, data.txTotal),
                Formatter.formatFileSize(service, data.rxTotal)
            )
        } else null
        val proxyText: String? = if (rendered == null) {
            if (DataStore.showProxySpeed) {
                if (DataStore.showDirectSpeed) {
                    service.getString(
                        R.string.speed_detail,
                        speed(data.txRateProxy),
                        speed(data.rxRateProxy),
                        speed(data.txRateDirect),
                        speed(data.rxRateDirect)
                    )
                } else {
                    service.getString(
                        R.string.traffic,
                        speed(data.txRateProxy),
                        speed(data.rxRateProxy)
                    )
                }
            } else {
                null
            }
        } else {
            rendered
        }

        var changed = false
        useBuilder {
            // Skip the rebuild and notify() when nothing visible changed.
            val key = listOf(displayTitle(currentTitle), proxyText, trafficText).joinToString("\u0000")
            if (key != lastEmittedKey) {
                lastEmittedKey = key
                it.setContentTitle(displayTitle(currentTitle))

                if (rendered != null) {
                    it.setContentText(rendered)
                    // Big-text style is used only for multi-line template output. Single-line
                    // output clears any earlier style.
                    it.setStyle(
                        if (rendered.contains('\n')) NotificationCompat.BigTextStyle().bigText(rendered) else null
                    )
                    it.setSubText(null)
                } else {
                    if (!DataStore.showProxySpeed) {
                        it.setContentText(null)
                        it.setStyle(null)
                    } else if (DataStore.showDirectSpeed) {
                        // The detailed speed string spans more lines than one text row shows, so
                        // it goes in big-text style too.
                        it.setStyle(NotificationCompat.BigTextStyle().bigText(proxyText))
                        it.setContentText(proxyText)
                    } else {
                        it.setContentText(proxyText)
                        it.setStyle(null)
                    }
                    it.setSubText(trafficText)
                }
                changed = true
            }
        }
        // changed is read after useBuilder returns. If the notification was destroyed, the block
        // never ran and nothing is posted.
        if (changed) update()
    }

    suspend fun postNotificationTitle(currentTitle: String) {
        this.currentTitle = currentTitle
        // Clearing the key makes the next speed update re-apply its texts even if they match the
        // last ones.
        lastEmittedKey = null
        useBuilder {
            it.setContentTitle(displayTitle(currentTitle))
        }
        update()
    }

    /**
     * Same as postNotificationTitle, but it also rebuilds the action buttons before re-posting.
     */
    suspend fun refresh(currentTitle: String) {
        this.currentTitle = currentTitle
        lastEmittedKey = null
        updateActions()
        useBuilder {
            it.setContentTitle(displayTitle(currentTitle))
        }
        update()
    }

    private fun speed(bytes: Long): String {
        return service.getString(R.string.speed, Formatter.formatFileSize(service, bytes))
    }

    private suspend fun update() {
        useBuilder {
            // On API 33 and above, without notification permission the post is silently skipped.
            // The foreground notification from startForeground stays as it was.
            if (Build.VERSION.SDK_INT >= 33 && androidx.core.app.ActivityCompat.checkSelfPermission(
                    service,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) return@useBuilder
            // A failed notify is logged instead of thrown, so a speed or title update cannot break
            // its caller.
            runCatching {
                NotificationManagerCompat.from(service).notify(
                    /* id = */ 1,
                    /* notification = */ it.build()
                )
            }.onFailure { Logs.w(it) }
        }
    }

    internal suspend fun updateActions() {
        // Plan off-Main (the stored notificationActions and the running group's size), apply
        // under the builder lock.
        @Suppress("UNCHECKED_CAST")
        val plan = withContext(Dispatchers.IO, AlrinixCoroutineTask(this, null, 2) as suspend CoroutineScope.() -> ActionPlan)
        useBuilder {
            // Clearing first stops repeated calls from adding duplicate buttons.
            it.clearActions()
            for (action in plan.actions) {
                if (!plan.canCycle && (action == "previous" || action == "next")) continue
                it.addAction(broadcastAction(0, action, action, ACTION_ORDER.indexOf(action)))
            }
        }
    }

    private suspend fun useBuilder(block: (NotificationCompat.Builder) -> Unit) {
        // The destroyed check runs both before and after taking the lock. A destroy that happens
        // while a caller waits for the lock still stops the block, and the return inside the
        // inline withLock leaves useBuilder itself.
        if (destroyed.get()) return
        actionLock.withLock {
            if (destroyed.get()) return
            block(builder)
        }
    }
}
