/*
 * Keeps the core's process in the foreground while some work needs it (a subscription update run
 * from the UI: holder "subscriptions"), through CoreService. acquire adds a holder and starts the
 * service, or promotes the running one; release drops it, and the last release takes the service
 * out of the foreground and stops it. All fields are read and written under lock only, by this
 * object and by CoreService's lifecycle callbacks (which is why they are static fields for Java).
 */
package io.nekohasekai.sagernet.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.throneflclash.R

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app

object CoreForeground {
    private const val CHANNEL = "service-core"
    /** 1 is the VPN/proxy service's notification, 2 and 3 Theme.post's prompts. */
    private const val NOTIFICATION_ID = 4

    @JvmField val lock = Any()

    /** The CoreService instance between its onCreate and onDestroy. */
    @JvmField var service: CoreService? = null

    /** Holder tag to the line it shows in the notification (null: the tag itself). */
    @JvmField val holders = LinkedHashMap<String, String?>()

    /** A foreground start of CoreService was requested and the service has not stopped since. */
    @JvmField var started = false

    /** CoreService is in the foreground. */
    @JvmField var foreground = false

    fun acquire(tag: String, text: String?) = synchronized(lock) {
        holders[tag] = text
        val running = service
        if (running != null) promote(running) else if (!started) show()
    }

    fun release(tag: String) = synchronized(lock) {
        // Removed through the keys: a holder's text may be null (the subscriptions hold has none),
        // so only the keys can tell whether the tag was held.
        if (!holders.keys.remove(tag) || holders.isNotEmpty()) return@synchronized
        val running = service
        if (running != null) {
            if (foreground) ServiceCompat.stopForeground(running, ServiceCompat.STOP_FOREGROUND_REMOVE)
            running.stopSelf()
        }
        foreground = false
        started = false
    }

    /**
     * Puts [service] in the foreground with a notification listing the holders; called again on
     * each acquire, it only updates the notification. Caller holds lock.
     */
    @JvmStatic
    fun promote(service: Service) {
        val manager = service.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(service, CHANNEL)
            .setSmallIcon(R.drawable.ic_throne_tile)
            .setContentTitle(service.getString(R.string.app_name))
            .setContentText(holders.entries.joinToString(", ") { it.value ?: it.key })
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        runCatching {
            ServiceCompat.startForeground(
                service, NOTIFICATION_ID, notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
            )
            foreground = true
        }.onFailure { Logs.w("core service: foreground start refused: ${it.message}") }
    }

    /**
     * Starts CoreService as a foreground service; its onCreate promotes it. Caller holds lock.
     * A refused start (background start limits) is logged and leaves started false, so the next
     * acquire tries again.
     */
    @JvmStatic
    fun show() {
        runCatching {
            ContextCompat.startForegroundService(app, Intent(app, CoreService::class.java))
            started = true
        }.onFailure { Logs.w("core service: start refused: ${it.message}") }
    }
}
