/*
 * The daily background update check. AlrinixBridge.install enqueues CheckTask as unique periodic
 * work (UpdateChecker.WORK_NAME, once a day, on a connected network) while automatic checks are on,
 * and cancels it when they are turned off. Each run asks UpdateChecker (a fresh answer unless the
 * UI checked in the last minutes) and, when a newer release is out, posts the update notification;
 * the install dismisses it. A failed check is retried with WorkManager's backoff rather than waiting
 * a whole day.
 */
package io.nekohasekai.sagernet.update

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.throneflclash.R
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateScheduler {

    /** The update notification; updates.install cancels it by this id. */
    const val NOTIFICATION_ID = 29954

    private const val CHANNEL = "update"

    class CheckTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val result = withContext(Dispatchers.IO) { UpdateChecker.check(applicationContext, false) }
            return when (result) {
                is UpdateChecker.Result.Available -> {
                    notifyAvailable(applicationContext, result.offer)
                    Result.success()
                }
                UpdateChecker.Result.UpToDate -> Result.success()
                is UpdateChecker.Result.Failed -> {
                    Logs.w("update: daily check failed: ${result.message}")
                    Result.retry()
                }
            }
        }
    }

    /**
     * Posts "version x is out"; a tap opens the app, whose update screen offers the download. Without
     * the permission to notify (Android 13+) or with notifications off, nothing is posted.
     */
    internal fun notifyAvailable(context: Context, offer: UpdateChecker.Offer) {
        val manager = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        if (!manager.areNotificationsEnabled()) return
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.update_channel))
                .build()
        )
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, NOTIFICATION_ID, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_throne_tile)
            .setContentTitle(context.getString(R.string.update_available))
            .setContentText(context.getString(R.string.update_available_text, offer.versionName))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
