/*
 * Once the SSH settings dialog is shown, replaces its positive button's click handler with a
 * ConfigSaveClickListener carrying the locks, inject and SSH configs, tunnel config, dialog, form
 * binding, saved-callback holder, fragment and menu flag. It must run in onShow because the button
 * exists only after showing, and setting the handler on the button stops the default
 * close-on-click so the save handler decides when the dialog closes.
 */
package app.ui.config;

import android.content.DialogInterface;

import app.ui.binding2.SettingsFormBinding;

import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.InjectConfig;
import com.braroro.app.data.model.SshConfig;
import com.braroro.app.data.model.TunnelConfig;

public final class SshDialogShowListener implements DialogInterface.OnShowListener {
    public final androidx.appcompat.app.AlertDialog dialog;
    public final SettingsFormBinding settingsBinding;
    public final TunnelConfig settings;
    public final ConfigFragment fragment;
    public final SshConfig ssh;
    public final InjectConfig inject;
    public final boolean menuShown;
    /**
     * Passed on as a holder, so a callback stored into it after construction is still seen by the
     * save handler.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef onConfigSaved;
    public final ConfigFieldLocks lockedByFleet;

    public SshDialogShowListener(ConfigFieldLocks lockedByFleet, InjectConfig inject, SshConfig ssh, TunnelConfig settings, androidx.appcompat.app.AlertDialog appDialog, SettingsFormBinding sshFormBinding, kotlin.jvm.internal.Ref.ObjectRef onConfigSaved, ConfigFragment configFragment, boolean menuShown) {
        this.dialog = appDialog;
        this.settingsBinding = sshFormBinding;
        this.settings = settings;
        this.fragment = configFragment;
        this.ssh = ssh;
        this.inject = inject;
        this.menuShown = menuShown;
        this.onConfigSaved = onConfigSaved;
        this.lockedByFleet = lockedByFleet;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Arguments follow ConfigSaveClickListener's order, which differs from this class's field
        // order; keep them aligned when editing either.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfigSaveClickListener(this.lockedByFleet, this.inject, this.ssh, this.settings, this.dialog, this.settingsBinding, this.onConfigSaved, this.fragment, this.menuShown));
    }
}
