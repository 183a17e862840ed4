/*
 * Wraps every core request as a JSON string of method and params, sends it through Core.hostCall,
 * and turns the JSON reply into data or a HostCallException. A test run starts with startTest,
 * which returns a session number, then repeated pollTest calls that each hand back the cursor to
 * resume from, until done is true.
 */
package io.alrinix.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge to the embedded core's host calls: each call sends a JSON request
 * (method plus params) and reads back a JSON answer carrying `ok`, `error`
 * and optional `data`.
 */
object CoreHost {
    /**
     * Returns the reply's data value (a JSONObject, JSONArray or primitive), or null when data is
     * absent or JSON null; unparseable replies and replies without ok set to true throw.
     */
    fun call(method: String, params: JSONObject = JSONObject()): Any? {
        val resultJSON = Core.hostCall(
            JSONObject()
                .put("method", method)
                .put("params", params)
                .toString(),
        )
        val result = runCatching { JSONObject(resultJSON) }.getOrElse { cause ->
            throw HostCallException("$method answered invalid JSON: ${cause.message}")
        }
        if (!result.optBoolean("ok", false)) {
            // An empty or missing error string falls back to a message naming the method, e.g.
            // "poll_test failed".
            val message = result.optString("error").ifEmpty { "$method failed" }
            throw HostCallException(message)
        }
        return if (result.has("data") && !result.isNull("data")) result.get("data") else null
    }

    data class TestBatch(val events: List<JSONObject>, val cursor: Int, val done: Boolean)

    fun pollTest(session: Int, cursor: Int): TestBatch {
        val data = call("poll_test", JSONObject().put("session", session).put("cursor", cursor))
                /**
                 * A reply without object data ends polling: the batch is empty, done is true and
                 * the cursor passed in is kept.
                 */
                as? JSONObject ?: return TestBatch(emptyList(), cursor, true)
        val arr = data.optJSONArray("events") ?: JSONArray()
        return TestBatch(
            events = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) },
            cursor = data.optInt("cursor", cursor),
            done = data.optBoolean("done"),
        )
    }

    /**
     * The method argument picks which host call starts the test; serviceChecks and skipIPInfo are
     * always sent as fixed values, not taken from the request.
     */
    fun startTest(method: String, request: CoreTestRequest): Int {
        val data = call(
            method,
            JSONObject().put(
                "request",
                JSONObject()
                    .put("coreConfig", request.coreConfig)
                    .put("url", request.url)
                    .put("maxConcurrency", request.maxConcurrency)
                    .put("timeoutMs", request.timeoutMs)
                    .put("useDefaultOutbound", request.useDefaultOutbound)
                    .put("testCurrent", request.testCurrent)
                    .put("testDownload", request.testDownload)
                    .put("testUpload", request.testUpload)
                    .put("simpleDownload", request.simpleDownload)
                    .put("simpleDownloadAddr", request.simpleDownloadAddr)
                    .put("onlyCountry", request.onlyCountry)
                    .put("countryConcurrency", request.countryConcurrency)
                    .put("ipProvider", request.ipProvider)
                    .put("serviceChecks", "")
                    .put("skipIPInfo", false)
                    .put("outboundTags", JSONArray(request.outboundTags))
                    .put("vpnEndpointTags", JSONArray(request.vpnEndpointTags)),
            ),
        )
        // The reply must be an object holding an integer session, otherwise HostCallException, or
        // JSONException from getInt, is thrown.
        val started = data as? JSONObject ?: throw HostCallException("$method answered no session")
        return started.getInt("session")
    }

    /**
     * Asks the native side to release freed memory (a JNI call, not a JSON
     * host call). Returns false where the native library is absent.
     */
    fun purgeNativeMemory(): Boolean = try {
        nativePurgeMemory()
    } catch (_: UnsatisfiedLinkError) {
        false
    }

    private external fun nativePurgeMemory(): Boolean

    class HostCallException(message: String) : IllegalStateException(message)
}
