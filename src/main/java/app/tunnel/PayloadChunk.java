/*
 * Immutable pair of a text piece and the delay in milliseconds to wait after it; equality and
 * hashing use both fields, so equal text with different delays gives different chunks.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class PayloadChunk {
   public final String text;
   public final long delayAfterMillis;

   /**
    * A null text throws before any field is set.
    */
   public PayloadChunk(String text, long delayAfterMillis) {
      Intrinsics.checkNotNullParameter(text, "text");
      this.text = text;
      this.delayAfterMillis = delayAfterMillis;
   }

   public String toString() {
      return "PayloadChunk(text=" + this.text + ", delayAfterMillis=" + this.delayAfterMillis + ")";
   }

   public int hashCode() {
      // Text hash times 31 plus the delay's Long hash, matching the two fields equals compares.
      return this.text.hashCode() * 31 + Long.hashCode(this.delayAfterMillis);
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PayloadChunk)) {
         return false;
      } else {
         PayloadChunk chunk = (PayloadChunk)other;
         if (!Intrinsics.areEqual(this.text, chunk.text)) {
            return false;
         } else {
            return this.delayAfterMillis == chunk.delayAfterMillis;
         }
      }
   }
}
