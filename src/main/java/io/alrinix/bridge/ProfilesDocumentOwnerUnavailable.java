/*
 * Unchecked IllegalStateException subtype that carries only a message.
 */
package io.alrinix.bridge;

public final class ProfilesDocumentOwnerUnavailable extends IllegalStateException {
    public ProfilesDocumentOwnerUnavailable(String message) {
        super(message);
    }
}
