package app.about;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.MainActivity;
import com.braroro.app.R;

import app.ActivityContext;
import app.BackupEnvelopeSerializer;
import app.io.WipingByteStream;
import app.ui.binding2.InputPairBinding;
import app.ui.binding2.SettingsFormBinding;
import app.ui.config.ConfigFragment;
import app.ui.config.DialogShowDispatcher;

import g4.q_2;

import h.d_2;
import h.h_2;
import h.k_2;

import app.dialog.b_2;

// Shared click handler; actionId decides what target and extra hold.
public final class ActionClickListener implements View.OnClickListener {
    public final int actionId;
    public final Object target;
    public final Object extra;

    public ActionClickListener(Object target, int actionId, Object extra) {
        this.actionId = actionId;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // actionId decides which types target and extra are cast to. A pair that doesn't match its
        // id throws ClassCastException on click. Any id other than 0 to 3 opens the SSH account
        // import dialog.
        switch (actionId) {
            case 0: {
                AboutFragment host = (AboutFragment) target;
                WipingByteStream info = (WipingByteStream) extra;
                k_2 hostActivity = host.c();
                // If c() returns null or a non-ActivityContext host, the instanceof check fails
                // and the copy is silently skipped.
                ActivityContext context = hostActivity instanceof ActivityContext ? (ActivityContext) hostActivity : null;
                if (context == null) {
                    return;
                }
                String version = (String) info.version;
                AboutFragment fragment = (AboutFragment) info.fragment;
                // Every value except the Android release comes from the snapshot taken when the
                // About view was bound. The release is read at click time.
                String text = q_2.Y("\n            1FTunnel App Info\n            " + version + "\n            " + fragment.l(R.string.about_channel_format, (String) info.channel) + "\n            " + fragment.l(R.string.about_device_format, (String) info.device) + "\n            Android " + Build.VERSION.RELEASE + "\n            " + fragment.l(R.string.about_architecture_format, (String) info.architecture) + "\n            " + fragment.k(R.string.about_ssh_tunneling_supported) + "\n            " + fragment.k(R.string.about_xray_connections) + ": " + fragment.availabilityLabel(info.xrayAvailable) + "\n            " + fragment.k(R.string.about_vpn_routing) + ": " + fragment.availabilityLabel(info.vpnRoutingAvailable) + "\n            Developer: Example Developer\n            Telegram: https://t.me/example_channel\n            Telegram Group: https://t.me/example_group\n        ");
                ((MainActivity) context).copyToClipboard("1FTunnel app info", text);
                break;
            }
            // Cases 1 to 3 run the same steps: dismiss the dialog, then call proceed() on the
            // serializer.
            case 1: {
                h_2 dialog = (h_2) target;
                BackupEnvelopeSerializer serializer = (BackupEnvelopeSerializer) extra;
                dialog.dismiss();
                serializer.proceed();
                break;
            }
            case 2: {
                h_2 dialog = (h_2) target;
                BackupEnvelopeSerializer serializer = (BackupEnvelopeSerializer) extra;
                dialog.dismiss();
                serializer.proceed();
                break;
            }
            case 3: {
                h_2 dialog = (h_2) target;
                BackupEnvelopeSerializer serializer = (BackupEnvelopeSerializer) extra;
                dialog.dismiss();
                serializer.proceed();
                break;
            }
            default: {
                ConfigFragment configFragment = (ConfigFragment) target;
                SettingsFormBinding settings = (SettingsFormBinding) extra;
                View content = configFragment.g().inflate(R.layout.dialog_ssh_account_import, null, false);
                int viewId = R.id.sshAccountInput;
                // viewId tracks the lookup in progress, so a failure reports the first required
                // view that is missing.
                TextInputEditText sshAccountInput = (TextInputEditText) i2.h_2.p(content, R.id.sshAccountInput);
                if (sshAccountInput != null) {
                    viewId = R.id.sshAccountInputLayout;
                    TextInputLayout sshAccountInputLayout = (TextInputLayout) i2.h_2.p(content, R.id.sshAccountInputLayout);
                    if (sshAccountInputLayout != null) {
                        InputPairBinding binding = new InputPairBinding((LinearLayout) content, sshAccountInput, sshAccountInputLayout);
                        b_2 builder = new b_2(configFragment.F());
                        builder.o(R.string.config_paste_ssh_account_title);
                        ((d_2) builder.c).q = content;
                        // Apply gets no click handler here. The dispatcher is attached before
                        // show(), so it is in place when the dialog first appears.
                        builder.n(R.string.action_apply, null);
                        builder.m();
                        h_2 dialog = builder.c();
                        dialog.setOnShowListener(new DialogShowDispatcher(dialog, binding, configFragment, settings));
                        dialog.show();
                        return;
                    }
                }
                // This is reached only when a lookup returned null, and viewId holds that lookup's
                // ID.
                String missingId = content.getResources().getResourceName(viewId);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
    }
}
