/*
 * Value object for a package name and a SHA-256 signature string, with equality, hashing and text
 * form all built from both fields.
 */
package app.config;

import kotlin.jvm.internal.Intrinsics;

public final class AppIdentity {
    public final String packageName;
    public final String signatureSha256;

    public AppIdentity(String str, String str2) {
        // Only the signature is null-checked, but hashCode calls packageName.hashCode(), so
        // instances that get hashed need a non-null package name too.
        Intrinsics.checkNotNullParameter(str2, "signatureSha256");
        this.packageName = str;
        this.signatureSha256 = str2;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppIdentity)) {
            return false;
        }
        AppIdentity appIdentity = (AppIdentity) other;
        return Intrinsics.areEqual(this.packageName, appIdentity.packageName) && Intrinsics.areEqual(this.signatureSha256, appIdentity.signatureSha256);
    }

    public final int hashCode() {
        // Uses 31 * packageName hash + signature hash, matching equals, which compares the same
        // two fields.
        return (this.packageName.hashCode() * 31) + this.signatureSha256.hashCode();
    }

    public final String toString() {
        return "AppIdentity(packageName=" + this.packageName + ", signatureSha256=" + this.signatureSha256 + ")";
    }
}
