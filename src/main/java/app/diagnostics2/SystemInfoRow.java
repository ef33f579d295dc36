/*
 * Immutable row made of a required text and an optional greenValue, compared, hashed and printed
 * by both fields.
 */
package app.diagnostics2;

import kotlin.jvm.internal.Intrinsics;

public final class SystemInfoRow {
    public final String greenValue;

    public final String text;

    public SystemInfoRow(String text, String greenValue) {
        // A null text throws NullPointerException here; greenValue may be null.
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.greenValue = greenValue;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemInfoRow)) {
            return false;
        }
        SystemInfoRow systemInfoRow = (SystemInfoRow) obj;
        if (!Intrinsics.areEqual(this.text, systemInfoRow.text)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.greenValue, systemInfoRow.greenValue)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * hash(text) + hash(greenValue), counting a null greenValue as 0, so rows
        // that are equal under equals always hash alike.
        int hashCode = this.text.hashCode() * 31;
        String value = this.greenValue;
        int hashCode2 = value == null ? 0 : value.hashCode();
        return hashCode + hashCode2;
    }

    @Override
    public final String toString() {
        return "SystemInfoRow(text=" + this.text + ", greenValue=" + this.greenValue + ")";
    }
}
