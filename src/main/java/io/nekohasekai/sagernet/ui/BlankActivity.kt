/*
 * Shown after a crash relaunch (the "sendLog" extra, set by CrashHandler): it writes a log export
 * (LogExport: cacheDir/log/throne-log-<time>.txt) off the main thread, then brings the app's UI
 * back and closes. In every other case the activity closes at once without showing anything.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.matsuri.nb4a.utils.LogExport

class BlankActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            intent?.takeIf { it.getBooleanExtra("sendLog", false) }?.let {
                lifecycleScope.launch { exportAndRelaunch() }
                // Returning skips finish(), so the activity stays open while the launched block
                // runs.
                return
            }
        }
        finish()
    }

    /** A failed export is only logged: the UI still comes back. */
    private suspend fun exportAndRelaunch() {
        withContext(Dispatchers.IO) {
            runCatching { LogExport.export(this@BlankActivity) }
                .onSuccess { Logs.i("crash log written to ${it.name}") }
                .onFailure { Logs.w("crash log export failed", it) }
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            runCatching { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.onFailure(Logs::w)
        }
        finish()
    }
}
