/*
 * Holds the file name and text of an export waiting to be written, compared by value on both
 * fields.
 */
package app.tunnel.ui;

import kotlin.jvm.internal.Intrinsics;

public final class PendingFileExport {
    public final String content;
    public final String fileName;

    /**
     * Both arguments must be non-null. A null throws at once, so equals and hashCode can use the
     * fields directly.
     */
    public PendingFileExport(String fileName, String content) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(content, "content");
        this.fileName = fileName;
        this.content = content;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingFileExport)) {
            return false;
        }
        PendingFileExport other = (PendingFileExport) obj;
        if (!Intrinsics.areEqual(this.fileName, other.fileName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.content, other.content)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the two string hashes as the fileName hash times 31 plus the content hash. For
        // fileName "a" and content "b" that gives 97 * 31 + 98 = 3105.
        int hashCode = this.fileName.hashCode();
        return this.content.hashCode() + (hashCode * 31);
    }

    @Override
    public final String toString() {
        // The full content is included, so large exports produce long strings.
        return "PendingFileExport(fileName=" + this.fileName + ", content=" + this.content + ")";
    }
}
