/*
 * Builds one Intent for AlrinixActivity from whatever intent reached this activity, then starts it
 * and finishes. A VIEW intent with data is passed on as a VIEW; otherwise text from "importTexts"
 * or a SEND's EXTRA_TEXT is sent as EXTRA_TEXT, and only when there is no text is a stream URI
 * sent as a SEND.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import io.alrinix.flutter.AlrinixActivity
import io.nekohasekai.sagernet.ktx.getStreamUri

/**
 * Thin shim that forwards every launcher + share-intent into the Flutter host
 * with the same payload shape.
 */
class MainActivity : ThemedActivity() {

    fun forward() {
        val incoming = intent
        if (incoming == null) {
            finish()
            return
        }
        val out = Intent(this, AlrinixActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
            .addFlags(incoming.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        if (incoming.action == Intent.ACTION_VIEW && incoming.data != null) {
            out.action = Intent.ACTION_VIEW
            out.data = incoming.data
        } else {
            val importTexts = incoming.getStringArrayListExtra("importTexts")
            val text = when {
                // Several import texts are joined into one, so ["a", "b"] becomes "a\nb".
                !importTexts.isNullOrEmpty() -> importTexts.joinToString("\n")
                incoming.action == Intent.ACTION_SEND ->
                    incoming.getStringExtra(Intent.EXTRA_TEXT)
                else -> null
            }
            when {
                // Non-blank text wins, so a stream URI on the same intent is dropped.
                !text.isNullOrBlank() -> {
                    out.putExtra(Intent.EXTRA_TEXT, text)
                }
                else -> {
                    val streamUri = getStreamUri(incoming)
                    if (streamUri != null) {
                        out.action = Intent.ACTION_SEND
                        out.putExtra(Intent.EXTRA_STREAM, streamUri)
                    }
                }
            }
        }
        startActivity(out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored instance has already forwarded once, so it only finishes.
        if (savedInstanceState == null) {
            forward()
            return
        }
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is needed first because forward() reads the activity's current intent.
        setIntent(intent)
        forward()
    }

}
