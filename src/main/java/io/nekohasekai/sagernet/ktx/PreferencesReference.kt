/*
 * Routes two-argument calls to preference reads and writes, notification cancels, test-session
 * commands or delayed main-thread actions, with the branch chosen by the kind fixed at
 * construction. Storage branches cast the bound receiver to PreferenceDataStore or SettingsStore,
 * so the receiver must match the kind or invoke throws ClassCastException. The arguments are
 * cast per branch in the same way. Action branches return Unit or a placeholder string so that
 * every call yields a value.
 */
package io.nekohasekai.sagernet.ktx

import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceDataStore
import io.alrinix.bridge.AlrinixTestSessions
import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.preference.SettingsStore
import io.nekohasekai.sagernet.document.json.JsonArray
import io.nekohasekai.sagernet.document.json.fromOrgJsonValue
import io.nekohasekai.sagernet.document.json.write
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.json.JSONTokener

// A two-argument function bound to [receiver]; [kind] selects which target is invoked.
internal class PreferencesReference(private val receiver: Any?, private val kind: Int) : (Any?, Any?) -> Any?
{
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
        0 -> (receiver as PreferenceDataStore).getInt(p1 as String, (p2 as Number).toInt())
        1 -> {
            // Cancels the notification by tag p1 and id p2, and returns an empty string instead of
            // Unit.
            SagerNet.notification.cancel(p1 as String, (p2 as Number).toInt())
            ""
        }
        // p1 is a method name and p2 is JSON arguments; every outcome, errors included, comes back
        // as a string.
        2 -> {
            val method = p1 as String
            val argsJson = p2 as String
            try {
                // Malformed arguments fall back to an empty object.
                val args = runCatching { JSONObject(argsJson) }.getOrDefault(JSONObject())
                when (method) {
                    "test_session_sort" -> runBlocking { TestSessionClient.sort(args) }.toString()
                    "test_session_stop" -> {
                        TestSessionClient.stop()
                        "true"
                    }
                    "test_session_start" -> {
                        val start = SecureBox.parse(args)
                        // runBlocking holds the calling thread until the suspend call finishes,
                        // and the same is true for sort and remove.
                        runBlocking { TestSessionClient.start(start) }.toString()
                    }
                    "test_session_remove" -> {
                        // Entries that are not numbers are dropped, so [1,"x",2.0] becomes [1,2];
                        // a missing "ids" gives an empty list.
                        val ids = args.optJSONArray("ids")?.let { array ->
                            (0 until array.length()).mapNotNull { (array.opt(it) as? Number)?.toLong() }
                        } ?: emptyList()
                        val removed = runBlocking { TestSessionClient.remove(ids) }
                        JSONObject().put("removed", removed).toString()
                    }
                    "test_session_dismiss" -> {
                        AlrinixTestSessions.dismiss()
                        "true"
                    }
                    else -> "unknown test session method: $method"
                }
            } catch (e: Throwable) {
                // Any Throwable becomes its message, or its simple class name when the message is
                // null.
                e.message ?: e.javaClass.simpleName
            }
        }
        // Runs p2 after p1 milliseconds on the main thread.
        3 -> {
            val delayMillis = (p1 as Number).toLong()
            val action = p2 as Function0<Unit>
            // When getMainLooper throws, the looper is null and the action is dropped without any
            // error.
            val looper = runCatching { Looper.getMainLooper() }.getOrNull()
            if (looper != null) {
                Handler(looper).postDelayed({ action() }, delayMillis)
            }
            Unit
        }
        4 -> {
            val key = p1 as String
            val default = p2 as List<String>?
            val store = receiver as SettingsStore
            // Stored value first, then the store default, then the caller's default.
            val decode = { json: String ->
                ((try {
                    // Invalid JSON or a value that is not an array decodes to null, so the next
                    // fallback applies; for example, raw "abc" falls through to the store default.
                    fromOrgJsonValue(JSONTokener(json).nextValue())
                } catch (e: Exception) {
                    null
                }) as? JsonArray)?.strings()
            }
            store.raw(key)?.let(decode) ?: store.defaults(key)?.let(decode) ?: default
        }
        5 -> {
            val key = p1 as String
            val value = p2 as List<String>?
            val store = receiver as SettingsStore
            // A null list removes the key rather than storing an empty array, so later reads fall
            // back to the defaults.
            if (value == null) {
                store.remove(key)
            } else {
                val array = JsonArray()
                for (item in value) {
                    array.add(item)
                }
                // Stores the list as JSON array text, the same format branch 4 decodes.
                store.write(key, write(array))
            }
            Unit
        }
        // These last branches forward to PreferenceDataStore's typed getters and setters. The
        // Number casts accept any boxed numeric type, and toInt truncates it.
        6 -> (receiver as PreferenceDataStore).getBoolean(p1 as String, p2 as Boolean)
        7 -> (receiver as PreferenceDataStore).putBoolean(p1 as String, p2 as Boolean)
        8 -> (receiver as PreferenceDataStore).putInt(p1 as String, (p2 as Number).toInt())
        9 -> (receiver as PreferenceDataStore).getLong(p1 as String, (p2 as Number).toLong())
        10 -> (receiver as PreferenceDataStore).putLong(p1 as String, (p2 as Number).toLong())
        11 -> (receiver as PreferenceDataStore).getString(p1 as String, p2 as String?)
        else -> (receiver as PreferenceDataStore).putString(p1 as String, p2 as String?)
    }
    }
}
