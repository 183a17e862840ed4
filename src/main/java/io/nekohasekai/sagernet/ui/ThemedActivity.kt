/*
 * Base of the app's own (non-Flutter) activities. The manifest gives each its window kind (a
 * translucent forwarder, a dialog); this class lays the app's theme choices on top before the
 * window is built, so a dialog such as SwitchActivity matches the rest of the app. A subclass that
 * is a dialog says so through isDialog and gets the dialog theme whatever started it.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.throneflclash.R
import io.nekohasekai.sagernet.utils.Theme

open class ThemedActivity @JvmOverloads constructor(
    @LayoutRes contentLayoutId: Int = 0,
) : AppCompatActivity(contentLayoutId) {
    /** True for activities shown as a dialog (SwitchActivity). */
    open val isDialog: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Themes must be set before super.onCreate, which builds the window from them.
        if (isDialog) setTheme(R.style.AppTheme_Dialog)
        Theme.applyAmoledOverlay(this)
        super.onCreate(savedInstanceState)
    }
}
