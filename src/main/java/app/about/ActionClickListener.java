/*
 * Serves several screens with one click listener. actionId picks the behaviour and decides the
 * runtime types of target and extra, which are cast without checks. Action 0 copies the about
 * screen's details to the clipboard, and actions 1 to 3 dismiss an AlertDialog and then run a
 * callback. Any other id opens a dialog in a ConfigFragment for pasting an account and hands it to
 * DialogShowDispatcher. A target or extra of the wrong type for the id throws ClassCastException
 * on click.
 */
package app.about;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.MainActivity;
import com.braroro.app.R;

import app.ActivityContext;
import app.io.WipingByteStream;
import app.ui.binding2.InputPairBinding;
import app.ui.binding2.SettingsFormBinding;
import app.ui.config.ConfigFragment;
import app.ui.config.DialogShowDispatcher;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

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
        switch (actionId) {
            case 0: {
                AboutFragment host = (AboutFragment) target;
                WipingByteStream info = (WipingByteStream) extra;
                // Does nothing when the host activity is missing or does not implement
                // ActivityContext, for example after the fragment is detached.
                FragmentActivity hostActivity = host.getActivity();
                ActivityContext context = hostActivity instanceof ActivityContext ? (ActivityContext) hostActivity : null;
                if (context == null) {
                    return;
                }
                String version = (String) info.version;
                // Strings are resolved through the fragment stored in the bundle, which
                // AboutFragment sets to itself, the same object passed as target.
                AboutFragment fragment = (AboutFragment) info.fragment;
                // The lines are joined with newlines, and trimIndent removes their common leading
                // indentation and the blank first and last lines, giving one left-aligned block.
                // The Android release is read fresh from Build rather than from the bundle.
                // MainActivity.copyToClipboard then receives a fixed label and this text.
                String text = StringsKt.trimIndent("\n            1FTunnel App Info\n            " + version + "\n            " + fragment.getString(R.string.about_channel_format, (String) info.channel) + "\n            " + fragment.getString(R.string.about_device_format, (String) info.device) + "\n            Android " + Build.VERSION.RELEASE + "\n            " + fragment.getString(R.string.about_architecture_format, (String) info.architecture) + "\n            " + fragment.getString(R.string.about_ssh_tunneling_supported) + "\n            " + fragment.getString(R.string.about_xray_connections) + ": " + fragment.availabilityLabel(info.xrayAvailable) + "\n            " + fragment.getString(R.string.about_vpn_routing) + ": " + fragment.availabilityLabel(info.vpnRoutingAvailable) + "\n            Developer: Example Developer\n            Telegram: https://t.me/example_channel\n            Telegram Group: https://t.me/example_group\n        ");
                ((MainActivity) context).copyToClipboard("1FTunnel app info", text);
                break;
            }
            case 1: {
                AlertDialog dialog = (AlertDialog) target;
                Function0 serializer = (Function0) extra;
                // Actions 1 to 3 behave the same: the dialog is dismissed first and the callback
                // is invoked after that.
                dialog.dismiss();
                serializer.invoke();
                break;
            }
            case 2: {
                AlertDialog dialog = (AlertDialog) target;
                Function0 serializer = (Function0) extra;
                dialog.dismiss();
                serializer.invoke();
                break;
            }
            case 3: {
                AlertDialog dialog = (AlertDialog) target;
                Function0 serializer = (Function0) extra;
                dialog.dismiss();
                serializer.invoke();
                break;
            }
            default: {
                ConfigFragment configFragment = (ConfigFragment) target;
                SettingsFormBinding settings = (SettingsFormBinding) extra;
                // Inflates the import layout without a parent, because the dialog takes the view
                // through setView.
                View content = configFragment.getLayoutInflater().inflate(R.layout.dialog_ssh_account_import, null, false);
                // As in AboutFragment.onCreateView, viewId tracks the last lookup, so a missing
                // child is named in the exception below.
                int viewId = R.id.sshAccountInput;
                TextInputEditText sshAccountInput = (TextInputEditText) ViewBindings.findChildViewById(content, R.id.sshAccountInput);
                if (sshAccountInput != null) {
                    viewId = R.id.sshAccountInputLayout;
                    TextInputLayout sshAccountInputLayout = (TextInputLayout) ViewBindings.findChildViewById(content, R.id.sshAccountInputLayout);
                    if (sshAccountInputLayout != null) {
                        InputPairBinding binding = new InputPairBinding((LinearLayout) content, sshAccountInput, sshAccountInputLayout);
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(configFragment.requireContext());
                        builder.setTitle(R.string.config_paste_ssh_account_title);
                        builder.setView(content);
                        // Both buttons get null listeners here. DialogShowDispatcher receives the
                        // dialog, the input binding, the fragment and the settings form, and runs
                        // when the dialog is shown.
                        builder.setPositiveButton(R.string.action_apply, null);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogShowDispatcher(dialog, binding, configFragment, settings));
                        dialog.show();
                        return;
                    }
                }
                // Reached only when one of the two input views is absent from the inflated layout.
                String missingId = content.getResources().getResourceName(viewId);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
    }
}
