package app.security;

import com.braroro.app.data.model.TunnelConfig;

/**
 * Which profiles may leave the app through an export (a load-balance group's link or file): the
 * config screen's rule, no lock and no field lock (ConfigFragment.isEditable).
 */
public final class ProfileExportPolicy {
    private static final ProfileExportPolicy INSTANCE = new ProfileExportPolicy();

    private ProfileExportPolicy() {
    }

    public static ProfileExportPolicy getInstance() {
        return INSTANCE;
    }

    public boolean allowsExport(TunnelConfig config) {
        return !config.getLocked() && !config.effectiveFieldLocks().isNotEmpty();
    }
}
