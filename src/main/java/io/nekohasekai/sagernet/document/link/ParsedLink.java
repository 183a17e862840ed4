/*
 * Immutable result of splitting a link into scheme, host, port and path. It carries separate flags
 * for whether the host or the port failed validation.
 */
package io.nekohasekai.sagernet.document.link;

public final class ParsedLink {
    public final String scheme;
    public final String host;
    public final int port;
    public final boolean invalidPort;
    public final boolean invalidHost;
    public final String path;

    /**
     * The constructor stores every value as given and does not cross-check the flags against host
     * or port.
     */
    public ParsedLink(String scheme, String host, int port, boolean invalidPort, boolean invalidHost, String path) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.invalidPort = invalidPort;
        this.invalidHost = invalidHost;
        this.path = path;
    }

}
