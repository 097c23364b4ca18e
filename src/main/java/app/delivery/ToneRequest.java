/*
 * Pairs an array of audio resource ids, played in order, with a warning flag.
 */
package app.delivery;

public final class ToneRequest {
   public final int[] samples;
   public final boolean warn;

   public ToneRequest(int[] samples, boolean warn) {
      this.samples = samples;
      this.warn = warn;
   }
}
