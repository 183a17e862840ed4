/*
 * Callback passed to Core.startTun together with a file descriptor.
 */
package io.alrinix.core;

public interface TunInterface {
    public String resolverProcess(int protocol, String sourceAddress, String destinationAddress, int destinationPort);

    public void protect(int fd);
}
