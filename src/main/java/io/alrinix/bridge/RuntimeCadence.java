/*
 * Holds one volatile visible flag, so a write by one thread is seen by other threads.
 */
package io.alrinix.bridge;

public final class RuntimeCadence {
    public volatile boolean visible;
}
