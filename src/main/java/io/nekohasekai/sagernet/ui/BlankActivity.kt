/*
 * Starts a log task through LogcatReaderClear21 when first created with the "sendLog" extra; in
 * every other case the activity closes at once without showing anything.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.alrinix.bridge.LogcatReaderClear21
import kotlinx.coroutines.launch

class BlankActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            intent?.takeIf { it.getBooleanExtra("sendLog", false) }?.let {
                lifecycleScope.launch(block = LogcatReaderClear21(this@BlankActivity, 13))
                // Returning skips finish(), so the activity stays open while the launched block
                // runs.
                return
            }
        }
        finish()
    }

}
