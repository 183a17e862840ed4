/*
 * Holds one speed measurement: a time point t, a rate bps and whether it was an upload. All fields
 * are final, and equality, hashing and text output each cover all three fields.
 */
package io.nekohasekai.sagernet.ui.test;

public final class SpeedSample {
   public final float t;
   public final float bps;
   public final boolean upload;

   public SpeedSample(float t, float bps, boolean upload) {
      this.t = t;
      this.bps = bps;
      this.upload = upload;
   }

   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof SpeedSample) {
            SpeedSample sample = (SpeedSample)other;
            // Float.compare instead of == makes NaN equal NaN and 0.0 differ from -0.0. This
            // matches Float.hashCode, so two samples that are equal also hash alike.
            if (Float.compare(this.t, sample.t) == 0 && Float.compare(this.bps, sample.bps) == 0 && this.upload == sample.upload) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public final int hashCode() {
      return (Float.hashCode(this.t) * 31 + Float.hashCode(this.bps)) * 31 + Boolean.hashCode(this.upload);
   }

   public final String toString() {
      return "SpeedSample(t=" + this.t + ", bps=" + this.bps + ", upload=" + this.upload + ")";
   }
}
