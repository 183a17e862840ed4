/*
 * The reasons a downloaded update is refused before it reaches the installer (ktx.verify throws
 * them). Rejected carries only a message: the file is no APK of this app, is not newer than the
 * installed one, or is signed by another key. IntegrityRejected is a file that differs from what
 * the release's update manifest declares; its message is SIZE for reason 1 and SHA256 for reason 2.
 */
package io.nekohasekai.sagernet.update;

public final class UpdateVerifier {
   private UpdateVerifier() {
   }

   /** Checked exception for a rejected update that carries only a message, with no cause or code. */
   public static final class Rejected extends Exception {
      public Rejected(String message) {
         super(message);
      }
   }

   /** Exception for a downloaded update that failed an integrity check. */
   public static final class IntegrityRejected extends Exception {
      public final int reason;

      public IntegrityRejected(int reason) {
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
}
