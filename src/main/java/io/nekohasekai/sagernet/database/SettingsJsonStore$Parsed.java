/*
 * In its camera role, the second constructor stores the state callback in rows, a limit in
 * modified, and -1 in length to mark an unset start time. The two getters read those fields, and
 * getReopenDelayMs sets the start time on first use.
 */
package io.nekohasekai.sagernet.database;

import android.os.SystemClock;

import androidx.camera.camera2.internal.Camera2CameraImpl$StateCallback;

import java.util.LinkedHashMap;

/**
 * Cached parse of a settings/markers document: [modified]/[length] are the
 * stamp of the file the [rows] snapshot was parsed from. The same holder also
 * carries camera reopen timing state.
 */
public final class SettingsJsonStore$Parsed {

    public final long modified;

    public long length;

    public final Object rows;

    public SettingsJsonStore$Parsed(long modified, long length, LinkedHashMap rows) {
        this.modified = modified;
        this.length = length;
        this.rows = rows;
    }

    /**
     * Without active resume the delay is a flat 700 ms. With it, the first call stores the current
     * uptime in length, and the delay grows with the time elapsed since then: up to 120 s gives
     * 1000 ms, up to 300 s gives 2000 ms, and later calls give 4000 ms. Example: a call 200 s
     * after the first returns 2000.
     */
    public int getReopenDelayMs() {
        if (!((Camera2CameraImpl$StateCallback) this.rows).shouldActiveResume()) {
            return 700;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        if (this.length == -1) {
            this.length = uptimeMillis;
        }
        long j = uptimeMillis - this.length;
        if (j <= 120000) {
            return 1000;
        }
        if (j <= 300000) {
            return 2000;
        }
        return 4000;
    }

    /**
     * A positive modified is capped at 10 s without active resume, or 30 min with it. A zero or
     * negative modified yields that cap. Example: 5000 gives 5000, and 60000 gives 10000 without
     * resume.
     */
    public int getReopenLimitMs() {
        boolean shouldActiveResume = ((Camera2CameraImpl$StateCallback) this.rows).shouldActiveResume();
        long j = this.modified;
        if (!shouldActiveResume) {
            if (j > 0) {
                return Math.min((int) j, 10000);
            }
            return 10000;
        }
        if (j > 0) {
            return Math.min((int) j, 1800000);
        }
        return 1800000;
    }

    public SettingsJsonStore$Parsed(Camera2CameraImpl$StateCallback stateCallback, long j) {
        this.rows = stateCallback;
        this.length = -1L;
        this.modified = j;
    }
}
