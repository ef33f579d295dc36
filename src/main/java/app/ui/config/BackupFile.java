/*
 * Holds an immutable pair of a file name and the list of configs for a backup export, with a fixed
 * MIME type. As an ExportFile it gives exporters the name and type to save under.
 */
package app.ui.config;

import java.util.List;

public final class BackupFile implements ExportFile {
    public final List configs;
    public final String fileName;
    private final String mimeType;

    public BackupFile(String fileName, List configs) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.configs = configs;
        this.fileName = fileName;
        // Every instance gets the same MIME type; it is not a constructor argument.
        this.mimeType = "application/x-1ftunnel-backup";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BackupFile)) {
            return false;
        }
        BackupFile backupFile = (BackupFile) obj;
        return this.configs.equals(backupFile.configs) && kotlin.jvm.internal.Intrinsics.areEqual(this.fileName, backupFile.fileName) && kotlin.jvm.internal.Intrinsics.areEqual(this.mimeType, backupFile.mimeType);
    }

    @Override // app.ui.config.ExportFile
    public final String getFileName() {
        return this.fileName;
    }

    @Override // app.ui.config.ExportFile
    public final String getMimeType() {
        return this.mimeType;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * (31 * configs + fileName) plus a fixed constant; mimeType is not hashed
        // itself. For example, configs hash 1 and fileName hash 2 give (31 + 2) * 31 = 1023, and
        // adding 667950142 gives 667951165.
        return ((this.fileName.hashCode() + (this.configs.hashCode() * 31)) * 31) + 667950142;
    }

    @Override
    public final String toString() {
        return "BackupFile(configs=" + this.configs + ", fileName=" + this.fileName + ", mimeType=" + this.mimeType + ")";
    }
}
