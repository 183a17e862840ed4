/*
 * Declares only an empty nested Companion class; neither type has members.
 */
package io.alrinix.core;

public final class CoreInstance {
    public static final class Companion {
    }
}
