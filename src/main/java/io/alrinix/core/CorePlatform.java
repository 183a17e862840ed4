/*
 * Callback handed to Core.setPlatform, mapping a method name and payload to a string reply.
 */
package io.alrinix.core;

public interface CorePlatform {
    public String platformRequest(String method, String payload);
}
