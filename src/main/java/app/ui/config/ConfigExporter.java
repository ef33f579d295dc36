package app.ui.config;

import android.content.Context;
import android.os.Build;

import app.ActivityContext;
import app.AppServices;
import app.config.TunnelConfigCodec;
import app.tunnel.TunnelHelpers;
import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.TunnelConfig;

import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Handles the export dialog's answers. Mode 0 builds a share link and copies it to the clipboard.
 * Any other mode queues a backup file and saves it, asking for storage permission first where
 * needed.
 */
public final class ConfigExporter {
    public final int mode;
    public final ConfigFragment fragment;
    public final TunnelConfig config;

    public ConfigExporter(ConfigFragment fragment, TunnelConfig config, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.config = config;
    }

    public final void exportOrSave(Object locks, Object expiry, Boolean lockEdits, Boolean hideDetails, Object password) {
        switch (this.mode) {
            case 0: {
                char[] passwordChars = (char[]) password;
                // A non-null password is what marks the export as password-protected, on both
                // branches.
                boolean hasPassword = passwordChars != null;
                Object activity = null;
                TunnelConfig tunnelConfig = this.config;
                ConfigFragment configFragment = this.fragment;
                // Locks, expiry and the edit and detail flags are applied before serializing, so
                // the link carries them.
                TunnelConfig withExpiryLock = TunnelHelpers.withExpiryLock(tunnelConfig, (ConfigFieldLocks) locks, (Long) expiry, lockEdits, hideDetails, hasPassword);
                try {
                    Object result;
                    try {
                        byte[] serialized = TunnelConfigCodec.serializeConfig(AppServices.getConfigRepository().linkCodec, withExpiryLock, withExpiryLock.getLocked(), passwordChars);
                        try {
                            // The link carries everything after the first 4 bytes.
                            byte[] body = Arrays.copyOfRange(serialized, 4, serialized.length);
                            // URL-safe Base64 without padding keeps the link free of characters
                            // that need escaping. For example, 4 bytes become 6 characters instead
                            // of 8 with "==".
                            String encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(body);
                            result = "1ftunnel://1FTnl/".concat(encodeToString);
                        } finally {
                            // In a finally block, so the serialized bytes reach a0 even when
                            // encoding throws.
                            Arrays.fill(serialized, (byte) 0);
                        }
                    } catch (Throwable error) {
                        result = app.ui.binding.ResultUtils.createFailure(error);
                    }
                    // Only a String result is a link. A failure result skips the clipboard and
                    // goes to the toast below.
                    if (app.ui.binding.ResultUtils.exceptionOrNull(result) == null) {
                        String link = (String) result;
                        Object host = configFragment.getActivity();
                        if (host instanceof ActivityContext) {
                            activity = (ActivityContext) host;
                        }
                        // When the fragment's host is not an ActivityContext, nothing is copied
                        // and no message is shown.
                        if (activity != null) {
                            ((MainActivity) activity).copyToClipboard("1FTunnel config", link);
                        }
                    }
                    Throwable failure = app.ui.binding.ResultUtils.exceptionOrNull(result);
                    if (failure != null) {
                        String message = failure.getMessage();
                        // An exception without a message falls back to the generic export-failed
                        // string.
                        if (message == null) {
                            message = configFragment.getString(R.string.config_toast_export_link_failed);
                        }
                        configFragment.showToast(message);
                    }
                    // On both normal and rethrowing exits, the caller's password array is passed
                    // to b0.
                    if (passwordChars != null) {
                        Arrays.fill(passwordChars, '\u0000');
                        return;
                    }
                    return;
                } catch (Throwable error) {
                    if (passwordChars != null) {
                        Arrays.fill(passwordChars, '\u0000');
                    }
                    throw error;
                }
            }
            default: {
                char[] passwordChars = (char[]) password;
                boolean hasPassword = passwordChars != null;
                TunnelConfig tunnelConfig = this.config;
                TunnelConfig withExpiryLock = TunnelHelpers.withExpiryLock(tunnelConfig, (ConfigFieldLocks) locks, (Long) expiry, lockEdits, hideDetails, hasPassword);
                ConfigFragment configFragment = this.fragment;
                configFragment.requireActivity();
                // The copy is taken before the caller's array is passed to b0 below, so the
                // pending backup keeps its own password.
                char[] passwordCopy = passwordChars != null ? Arrays.copyOf(passwordChars, passwordChars.length) : null;
                String name = tunnelConfig.getName();
                // Anything outside letters, digits, dot, underscore and hyphen becomes "_". For
                // example, "My VPN/1" becomes "My_VPN_1".
                String safeName = Pattern.compile("[^A-Za-z0-9._-]").matcher(name).replaceAll("_");
                // When the check on the sanitized name holds, the file is named "config.1ftnl"
                // instead.
                if (kotlin.text.StringsKt.isBlank(safeName)) {
                    safeName = "config";
                }
                // Stored on the fragment before saving or asking for permission, so either path
                // can pick it up afterwards.
                configFragment.pendingBackup = new ConfigFile(withExpiryLock, withExpiryLock.getLocked(), passwordCopy, safeName.concat(".1ftnl"));
                if (passwordChars != null) {
                    Arrays.fill(passwordChars, '\u0000');
                }
                Context context = configFragment.requireContext();
                // Above API 28 no check is made. At API 28 or lower, WRITE_EXTERNAL_STORAGE must
                // already be granted (0), otherwise it is requested first.
                if (Build.VERSION.SDK_INT > 28 || TunnelHelpers.checkPermissionCompat(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    configFragment.startPendingBackupSave();
                    return;
                } else {
                    configFragment.backupFileSaver.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                    return;
                }
            }
        }
    }
}
