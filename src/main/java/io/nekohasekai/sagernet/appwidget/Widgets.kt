/*
 * The two home-screen widgets. The status widget shows the service state and a profile name: the
 * running profile's title while a service runs, else the selected profile's name; a tap opens the
 * app. The toggle widget shows on or off; a tap stops a running service (the runner's "stop"
 * broadcast, as the notification's button sends it) or starts a stopped one (a quick start of the
 * stored mode's service), so its click target is chosen from the state and the mode each time the
 * widget is drawn. While the service is stopping a tap does nothing, as the tile's does.
 *
 * Widgets are drawn again on every state change of the running service (onServiceStateBody),
 * when the providers get an update or options change (push), when the Application starts
 * (updateWidgets) and, in the main process, when the selection or the mode changes in the
 * settings document (watchSelection). Drawing reads the settings document and the profiles, so it runs off the main
 * thread.
 */
package io.nekohasekai.sagernet.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.FileObserver
import android.widget.RemoteViews
import com.throneflclash.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher

object Widgets {

    /**
     * The ids of the status widgets on the home screens, read from AppWidgetManager on first use
     * and kept, as every state change draws them. null means "read again": push clears it (a
     * widget may have been added) and StatusWidgetProvider.onDisabled clears it when the last one
     * goes.
     */
    @JvmField
    @Volatile
    var statusIds: IntArray? = null

    /** The settings-document watch of watchSelection; held so it is not collected. */
    @Volatile
    private var selectionWatch: FileObserver? = null

    /** The selected profile and mode the widgets were last drawn for, so only a change redraws them. */
    @Volatile
    private var drawnFor = ""

    private fun drawKey() = "${DataStore.selectedProxy}/${DataStore.serviceMode}"

    /** Draws every widget for the current state of the running service. */
    fun updateWidgets(context: Context) {
        render(context, DataStore.serviceState, BaseService.running?.data?.profileName.orEmpty())
    }

    /**
     * Draws every widget for [state]; [title] is the running profile's title, used while the
     * service has started one.
     */
    fun render(context: Context, state: BaseService.State, title: String) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        drawnFor = drawKey()
        val selected = DataStore.selectedProxy
        val status = statusIds ?: manager.getAppWidgetIds(ComponentName(context, StatusWidgetProvider::class.java))
            .also { statusIds = it }
        if (status.isNotEmpty()) {
            val name = title.takeIf { state.started && it.isNotEmpty() }
                ?: runCatching { ProfileManager.getProfile(selected)?.displayName() }.getOrNull()
                ?: context.getString(R.string.widget_no_profile)
            val views = RemoteViews(context.packageName, R.layout.widget_status).apply {
                setTextViewText(R.id.widget_status_state, context.getString(stateText(state)))
                setTextViewText(R.id.widget_status_profile, name)
                setOnClickPendingIntent(R.id.widget_status_root, SagerNet.configureIntent(context))
            }
            manager.updateAppWidget(status, views)
        }
        val toggle = manager.getAppWidgetIds(ComponentName(context, ToggleWidgetProvider::class.java))
        if (toggle.isNotEmpty()) {
            manager.updateAppWidget(toggle, toggleViews(context, state))
        }
    }

    /** The toggle widget for [state]: its label and colour, and what a tap does. */
    internal fun toggleViews(context: Context, state: BaseService.State): RemoteViews {
        val on = state.started
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // One that can stop stops; a stopped or idle one starts; a stopping one waits.
        val tap = when {
            state.canStop -> PendingIntent.getBroadcast(context, 0, Intent("stop").setPackage(context.packageName), flags)
            state == BaseService.State.Stopped || state == BaseService.State.Idle -> {
                val service = if (DataStore.serviceMode == "vpn") VpnService::class.java else ProxyService::class.java
                val start = Intent(context, service)
                    .putStringArrayListExtra(BaseService.EXTRA_START_REASONS, arrayListOf("quick"))
                if (Build.VERSION.SDK_INT >= 26) {
                    PendingIntent.getForegroundService(context, 0, start, flags)
                } else {
                    PendingIntent.getService(context, 0, start, flags)
                }
            }
            else -> null
        }
        return RemoteViews(context.packageName, R.layout.widget_toggle).apply {
            setTextViewText(R.id.widget_toggle_label, context.getString(if (on) R.string.widget_on else R.string.widget_off))
            setInt(R.id.widget_toggle_root, "setBackgroundResource", if (on) R.drawable.widget_on else R.drawable.widget_off)
            if (tap != null) setOnClickPendingIntent(R.id.widget_toggle_root, tap)
        }
    }

    private fun stateText(state: BaseService.State) = when (state) {
        BaseService.State.Connecting -> R.string.widget_state_connecting
        BaseService.State.Connected -> R.string.widget_state_connected
        BaseService.State.Reloading -> R.string.widget_state_reloading
        BaseService.State.Stopping -> R.string.widget_state_stopping
        BaseService.State.Idle, BaseService.State.Stopped -> R.string.widget_state_stopped
    }

    /**
     * A provider's update, deletion or options change: the widget ids are read again and every
     * widget is drawn, off the broadcast's thread; [result] (the provider's goAsync) is finished
     * when that is done, whatever happens.
     */
    @JvmStatic
    fun push(context: Context, result: BroadcastReceiver.PendingResult) {
        val appContext = context.applicationContext
        runOnDefaultDispatcher {
            try {
                statusIds = null
                updateWidgets(appContext)
            } catch (e: Exception) {
                Logs.w(e)
            } finally {
                result.finish()
            }
        }
    }

    /**
     * Redraws the widgets when the selected profile or the mode changes in the settings document,
     * whichever process wrote it: the document's folder is watched for a new settings.json (a
     * write replaces the file by renaming a finished temporary one over it). Installed once per
     * process; with no settings folder mounted it does nothing.
     */
    fun watchSelection(context: Context) {
        val directory = SettingsJsonStore.directory ?: return
        val appContext = context.applicationContext
        synchronized(this) {
            if (selectionWatch != null) return
            directory.mkdirs()
            @Suppress("DEPRECATION") // the File constructor needs API 29
            val watch = object : FileObserver(directory.path, CLOSE_WRITE or MOVED_TO) {
                override fun onEvent(event: Int, path: String?) {
                    if (path != "settings.json") return
                    runOnIoDispatcher {
                        runCatching {
                            if (drawKey() != drawnFor) updateWidgets(appContext)
                        }.onFailure { Logs.w(it) }
                    }
                }
            }
            watch.startWatching()
            selectionWatch = watch
        }
    }
}
