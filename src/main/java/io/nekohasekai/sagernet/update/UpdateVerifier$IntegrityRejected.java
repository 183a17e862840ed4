/*
 * Exception for a downloaded update that failed an integrity check. Its message is SIZE for reason
 * 1 and SHA256 for reason 2.
 */
package io.nekohasekai.sagernet.update;

public final class UpdateVerifier$IntegrityRejected extends Exception {
   public final int reason;

   public UpdateVerifier$IntegrityRejected(int reason) {
      super(describe(reason));
      this.reason = reason;
   }

   private static String describe(int reason) {
      String name;
      if (reason != 1) {
         if (reason != 2) {
            // Any other reason code makes construction end in a NullPointerException, so only 1
            // and 2 produce this exception.
            throw null;
         }

         name = "SHA256";
      } else {
         name = "SIZE";
      }

      return name;
   }
}
