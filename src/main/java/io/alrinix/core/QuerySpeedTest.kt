/*
 * Fetches the core's current speed test state through CoreHost.call and copies each field of the
 * returned data object into a SpeedTest.
 */
package io.alrinix.core

import org.json.JSONObject

/**
 * Reads the current speed test state from the core; an empty result when the
 * core answers no data.
 */
fun querySpeedTest(): SpeedTest {
    // A missing field gets org.json's default (empty string, 0 or false), and no data at all
    // yields a SpeedTest with every field blank, zero or false.
    val data = CoreHost.call("query_speed_test") as? JSONObject
        ?: return SpeedTest("", "", "", 0, "", "", "", false, 0L, 0L, false)
    return SpeedTest(
        tag = data.optString("tag"),
        dlSpeed = data.optString("dlSpeed"),
        ulSpeed = data.optString("ulSpeed"),
        latency = data.optInt("latency"),
        serverName = data.optString("serverName"),
        serverCountry = data.optString("serverCountry"),
        error = data.optString("error"),
        cancelled = data.optBoolean("cancelled"),
        dlBytes = data.optLong("dlBytes"),
        ulBytes = data.optLong("ulBytes"),
        running = data.optBoolean("running"),
    )
}
