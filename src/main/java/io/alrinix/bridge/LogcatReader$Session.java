/*
 * Holds the mutable state of one log reading session: the spawned process and its coroutine job,
 * an epoch value, the level string, the emit callback and two deques. pendingReset starts true for
 * every new session.
 */
package io.alrinix.bridge;

import io.alrinix.flutter.AlrinixPlatformBridge$$ExternalSyntheticLambda0;

import java.util.ArrayDeque;

import kotlinx.coroutines.StandaloneCoroutine;

public final class LogcatReader$Session {
    public long epoch;
    public StandaloneCoroutine job;
    public String level;
    public Process process;
    public final AlrinixPlatformBridge$$ExternalSyntheticLambda0 emit;
    public final ArrayDeque buffer;
    public final ArrayDeque pending;
    public boolean pendingReset;

    public LogcatReader$Session(AlrinixPlatformBridge$$ExternalSyntheticLambda0 emit) {
        this.emit = emit;
        buffer = new ArrayDeque<>();
        pending = new ArrayDeque<>();
        pendingReset = true;
    }
}
