/*
 * Parcelable saved state for a checkable button that adds one checked flag after the superclass
 * state.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class ButtonSavedState extends l0.b_2 {
    public static final Parcelable.Creator<ButtonSavedState> CREATOR = new b2.b_2(9);
    public boolean checked;

    public ButtonSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        classLoader = classLoader == null ? ButtonSavedState.class.getClassLoader() : classLoader;
        // Reads the flag after the superclass data, matching the order writeToParcel uses; any
        // value other than 1 reads as false.
        checked = parcel.readInt() == 1;
    }

    public ButtonSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(checked ? 1 : 0);
    }
}
