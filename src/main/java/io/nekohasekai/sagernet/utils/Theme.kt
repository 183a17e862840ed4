/*
 * The look of the app's few native surfaces (the Application, the service notification, the
 * consent and forwarding activities) and the prompts it posts. The screens themselves are
 * Flutter's and choose their own colours; the native side follows the stored night mode
 * (nightTheme: 0 the system's, 1 dark, 2 light) and the AMOLED flag (amoledTheme: pure black in
 * the dark, a setting that arrives with a restored backup). post() shows a prompt the user has to
 * act on, such as VPN consent, as a notification with the tag "platform" on the "platform"
 * channel, so the code that resolves it can cancel it by the same tag and id.
 */
package io.nekohasekai.sagernet.utils

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.view.ContextThemeWrapper
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.throneflclash.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.getColorAttr

object Theme {

    /** The notification tag of every prompt, as VpnService cancels it. */
    const val PROMPT_TAG = "platform"

    /**
     * The app's theme for a native surface. There is one (a DayNight theme, so it follows the
     * night mode by itself); the screens' colour choices live on the Flutter side.
     */
    fun getTheme(): Int = R.style.AppTheme

    /**
     * Lays the pure-black overlay over [context]'s theme when the AMOLED flag is on and the
     * context is in night mode; a light context keeps its colours.
     */
    fun applyAmoledOverlay(context: Context) {
        if (!DataStore.configurationStore.getBoolean("amoledTheme", false)) return
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (night == Configuration.UI_MODE_NIGHT_YES) {
            context.theme.applyStyle(R.style.ThemeOverlay_Amoled, true)
        }
    }

    /** Applies the stored night mode to every AppCompat surface of the process. */
    fun applyNightTheme() {
        AppCompatDelegate.setDefaultNightMode(
            when (DataStore.nightTheme) {
                1 -> AppCompatDelegate.MODE_NIGHT_YES
                2 -> AppCompatDelegate.MODE_NIGHT_NO
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }

    /**
     * Shows a prompt as notification [id] under [PROMPT_TAG]: [titleRes] and [textRes], tinted
     * with the theme's colour; a tap starts [intent] and removes the prompt. A prompt with the
     * same id replaces the earlier one. Without the notification permission (API 33+) nothing is
     * shown, which is logged.
     */
    fun post(context: Context, id: Int, @StringRes titleRes: Int, @StringRes textRes: Int, intent: Intent) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Logs.w("notification: prompt $id not shown, notifications are not allowed")
            return
        }
        val themed = ContextThemeWrapper(context, getTheme()).also { applyAmoledOverlay(it) }
        val notification = NotificationCompat.Builder(context, PROMPT_TAG)
            .setSmallIcon(R.drawable.ic_throne_tile)
            .setColor(themed.getColorAttr())
            .setContentTitle(context.getString(titleRes))
            .setContentText(context.getString(textRes))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(textRes)))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            // The id is the request code, so two prompts keep their own intents.
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    id,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(PROMPT_TAG, id, notification) }
            .onFailure { Logs.w("notification: prompt $id failed: ${it.message}") }
    }
}
