/*
 * Describes a single config export: the config, whether it is locked, an optional password as a
 * char array, the file name, and a fixed MIME type. It implements ExportFile so that exporters can
 * read the name and type the same way they do for backups.
 */
package app.ui.config;

import com.braroro.app.data.model.TunnelConfig;

import java.util.Arrays;

public final class ConfigFile implements ExportFile {
    public final TunnelConfig config;
    public final String fileName;
    public final boolean locked;
    public final char[] password;
    private final String mimeType = "application/x-1ftunnel-config";

    /**
     * Only fileName is checked. Config and password are stored as given, and password may be null,
     * which hashCode and toString both handle.
     */
    public ConfigFile(TunnelConfig config, boolean locked, char[] password, String fileName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.config = config;
        this.locked = locked;
        this.password = password;
        this.fileName = fileName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConfigFile)) {
            return false;
        }
        ConfigFile configFile = (ConfigFile) obj;
        return this.config.equals(configFile.config) && this.locked == configFile.locked && kotlin.jvm.internal.Intrinsics.areEqual(this.password, configFile.password) && kotlin.jvm.internal.Intrinsics.areEqual(this.fileName, configFile.fileName) && kotlin.jvm.internal.Intrinsics.areEqual(this.mimeType, configFile.mimeType);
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
        // Folds config, locked, password (0 when null), fileName and a fixed constant in
        // 31-multiplied steps. For example, config hash 1, locked true (1231), null password and
        // fileName hash 0 give (1231 + 31) * 31 = 39122. Then 39122 * 31 = 1212782, then 1212782 *
        // 31 = 37596242, and adding 709831102 gives 747427344.
        int hashCode = (Boolean.hashCode(this.locked) + (this.config.hashCode() * 31)) * 31;
        char[] passwordChars = this.password;
        return ((this.fileName.hashCode() + ((hashCode + (passwordChars == null ? 0 : Arrays.hashCode(passwordChars))) * 31)) * 31) + 709831102;
    }

    @Override
    public final String toString() {
        // Arrays.toString renders the characters as a bracketed list, or as "null" when the array
        // is null.
        String arrays = Arrays.toString(this.password);
        StringBuilder sb = new StringBuilder("ConfigFile(config=");
        sb.append(this.config);
        sb.append(", locked=");
        sb.append(this.locked);
        sb.append(", password=");
        sb.append(arrays);
        sb.append(", fileName=");
        sb.append(this.fileName);
        sb.append(", mimeType=");
        sb.append(this.mimeType);
        sb.append(")");
        return sb.toString();
    }
}
