/*
 * Opens a web page for the user. The view intent carries the custom-tabs session extra, which a
 * browser that supports custom tabs takes as a request to show the page in a tab over the app;
 * any other browser simply opens it. A device with no browser logs the failure instead of crashing.
 */
package io.nekohasekai.sagernet.ktx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** The extra that marks a view intent as a custom-tab request; a null binder means "no session". */
private const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"

/** Shows [url]; from a context that is not an activity (a view in a window, a service) in a new task. */
fun Context.launchCustomTab(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) })
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { startActivity(intent) }.onFailure(Logs::w)
}
