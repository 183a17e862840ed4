/*
 * Holds a progress transition from the value from to the value to, the time it began (since) and
 * its length in milliseconds. Equality, hashing and text output go field by field over all four
 * values.
 */
package io.nekohasekai.sagernet.ui.test;

public final class TestingProgress {
   /**
    * Shared all-zero instance for the state before any progress exists. By value equality it
    * equals any other instance built from four zeros.
    */
   public static final TestingProgress NONE = new TestingProgress(0.0F, 0.0F, 0L, 0L);
   public final float from;
   public final float to;
   public final long since;
   public final long durationMs;

   public TestingProgress(float from, float to, long since, long durationMs) {
      this.from = from;
      this.to = to;
      this.since = since;
      this.durationMs = durationMs;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TestingProgress)) {
         return false;
      } else {
         TestingProgress progress = (TestingProgress)other;
         // Floats use Float.compare, so NaN equals NaN and 0.0 differs from -0.0. The two longs
         // are compared directly, and the checks stop at the first field that differs.
         if (Float.compare(this.from, progress.from) != 0) {
            return false;
         } else if (Float.compare(this.to, progress.to) != 0) {
            return false;
         } else if (this.since != progress.since) {
            return false;
         } else {
            return this.durationMs == progress.durationMs;
         }
      }
   }

   public final int hashCode() {
      int fromHash = Float.hashCode(this.from);
      int toHash = Float.hashCode(this.to);
      // The running hash of from and to takes since's hash, times 31; durationMs's hash is then
      // added, so all four compared fields feed the result.
      int combined = (((fromHash * 31 + toHash) * 31) + Long.hashCode(this.since)) * 31;
      return combined + Long.hashCode(this.durationMs);
   }

   public final String toString() {
      return "TestingProgress(from=" + this.from + ", to=" + this.to + ", since=" + this.since + ", durationMs=" + this.durationMs + ")";
   }
}
