/*
 * Unchecked IllegalStateException subtype, built from a message alone or from a message plus its
 * cause.
 */
package io.alrinix.bridge;

public final class ProfilesDocumentUnavailable extends IllegalStateException {
    public ProfilesDocumentUnavailable(String message) {
        super(message);
    }

    public ProfilesDocumentUnavailable(String message, Throwable cause) {
        super(message, cause);
    }
}
