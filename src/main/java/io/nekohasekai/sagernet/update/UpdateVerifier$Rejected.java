/*
 * Checked exception for a rejected update that carries only a message, with no cause or code.
 */
package io.nekohasekai.sagernet.update;

public final class UpdateVerifier$Rejected extends Exception {
   public UpdateVerifier$Rejected(String message) {
      super(message);
   }
}
