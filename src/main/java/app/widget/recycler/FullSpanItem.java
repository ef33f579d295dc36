/*
 * A Parcelable record of a full-span item's position, gap direction, per-span gaps and
 * unwanted-gap flag. writeToParcel fixes the field order that the CREATOR must read back.
 */
package app.widget.recycler;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class FullSpanItem implements Parcelable {
   public static final Creator CREATOR;
   public int position;
   public int gapDir;
   public int[] gapPerSpan;
   public boolean hasUnwantedGapAfter;

   static {
      CREATOR = new parcel.ParcelCreator(4);
   }

   public final int describeContents() {
      return 0;
   }

   public final String toString() {
      StringBuilder builder = new StringBuilder("FullSpanItem{mPosition=");
      builder.append(this.position);
      builder.append(", mGapDir=");
      builder.append(this.gapDir);
      builder.append(", mHasUnwantedGapAfter=");
      builder.append(this.hasUnwantedGapAfter);
      builder.append(", mGapPerSpan=");
      builder.append(Arrays.toString(this.gapPerSpan));
      builder.append('}');
      return builder.toString();
   }

   public final void writeToParcel(Parcel out, int flags) {
      out.writeInt(this.position);
      out.writeInt(this.gapDir);
      byte gapFlag;
      // The boolean is written as an int, 1 or 0.
      if (this.hasUnwantedGapAfter) {
         gapFlag = 1;
      } else {
         gapFlag = 0;
      }

      out.writeInt(gapFlag);
      int[] gaps = this.gapPerSpan;
      // A null array and an empty array both write a length of 0, so a reader cannot tell them
      // apart. Otherwise the length comes before the values.
      if (gaps != null && gaps.length > 0) {
         out.writeInt(gaps.length);
         out.writeIntArray(this.gapPerSpan);
      } else {
         out.writeInt(0);
      }
   }
}
