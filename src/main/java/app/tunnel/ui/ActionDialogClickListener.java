package app.tunnel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;


import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.PayloadTemplate;
import com.braroro.app.data.model.TunnelConfig;

import java.util.ArrayList;
import java.util.Set;

import app.ActivityContext;
import app.actions.ActionContinuation;
import app.actions.DraftSaveContinuation;
import app.actions.PayloadFragment;
import app.actions.SaveErrorContinuation;
import app.share.PendingClient;
import app.share.ShareTunnelFragment;
import app.ui.config.ConfigFragment;
import app.ui.config.DialogShowDispatcher;
import app.ui.config.HtmlPreview;
import app.ui.config.MultiChoiceListener;

/**
 * One dialog click handler shared by several screens. The kind value fixes the runtime types of
 * owner and argument, so a mismatched pair fails with a ClassCastException only when the button is
 * clicked.
 */
public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object argument;
    public final Object owner;

    public ActionDialogClickListener(Object owner, int kind, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                LoadBalanceFragment fragment = (LoadBalanceFragment) this.owner;
                LoadBalanceGroup group = (LoadBalanceGroup) this.argument;
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new androidx.lifecycle.c0_2(group, fragment, null, 1));
                return;
            case 1:
                PayloadFragment payloadFragment = (PayloadFragment) this.owner;
                PayloadTemplate template = (PayloadTemplate) this.argument;
                // Button index 0 loads the template into the editor and saves a draft. Every other
                // index takes the second path below.
                if (which == 0) {
                    payloadFragment.selectedTemplate = template;
                    ((EditText) payloadFragment.getBinding().payloadInput).setText(template.getPayload());
                    kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(payloadFragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SaveErrorContinuation(new DraftSaveContinuation(template, null, 0), false, payloadFragment, null));
                    androidx.fragment.app.FragmentActivity host = payloadFragment.getActivity();
                    // The confirmation toast appears only when the host implements
                    // ActivityContext. Otherwise the template is still loaded, with no message.
                    ActivityContext activityContext = host instanceof ActivityContext ? (ActivityContext) host : null;
                    if (activityContext != null) {
                        String string = payloadFragment.getString(R.string.payload_template_loaded);
                        Toast.makeText((MainActivity) activityContext, string, 0).show();
                        return;
                    }
                    return;
                }
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(payloadFragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SaveErrorContinuation(new ActionContinuation(template, payloadFragment, null, 0), true, payloadFragment, null));
                return;
            case 2:
                ShareTunnelFragment shareTunnelFragment = (ShareTunnelFragment) this.owner;
                PendingClient pendingClient = (PendingClient) this.argument;
                // VpnService.prepare returns null when VPN consent is already granted, so the
                // client starts at once. Otherwise it returns the system consent intent.
                Intent prepare = VpnService.prepare(shareTunnelFragment.requireContext());
                if (prepare == null) {
                    shareTunnelFragment.startLanClient(pendingClient);
                    return;
                } else {
                    // The client is stored before the consent screen is launched, so the result
                    // handler can find which client to start.
                    shareTunnelFragment.lanClientTarget = pendingClient;
                    shareTunnelFragment.resultLauncher.launch(prepare);
                    return;
                }
            case 3:
                ((ConfigFragment) this.owner).importConfigLink(ConfigFragment.getTrimmedText((TextInputEditText) this.argument));
                return;
            case 4:
                ConfigFragment fragment2 = (ConfigFragment) this.owner;
                Set set = (Set) this.argument;
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(fragment2.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SuspendBlockContinuation(set, fragment2, null, 15));
                return;
            case 5:
                ConfigFragment configFragment = (ConfigFragment) this.owner;
                ArrayList configs = (ArrayList) this.argument;
                if (which == 0) {
                    configFragment.backUpConfigs(configs);
                    return;
                }
                // Only index 0 (back up everything) and index 1 (choose) act. Any other index is
                // ignored.
                if (which != 1) {
                    return;
                }
                // This one array is shared by the list listener and the show dispatcher, so both
                // see the same selection. Every entry starts unchecked.
                boolean[] checkedItems = new boolean[configs.size()];
                Iterable<TunnelConfig> iterable = configs;
                ArrayList labelList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (TunnelConfig tunnelConfig : iterable) {
                    // A config named "Home" whose type constant is X is labelled "Home (X)".
                    labelList.add(tunnelConfig.getName() + " (" + tunnelConfig.getType().name() + ")");
                }
                String[] labels = (String[]) labelList.toArray(new String[0]);
                com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(configFragment.requireContext());
                dialogBuilder.setTitle(R.string.config_choose_configs);
                CharSequence[] items = labels;
                MultiChoiceListener multiChoiceListener = new MultiChoiceListener(checkedItems);
                // multi-choice list whose checked state lives in checkedItems
                dialogBuilder.setMultiChoiceItems(items, checkedItems, multiChoiceListener);
                // The back-up button gets no listener here. The show dispatcher gets checkedItems
                // and configs in its place.
                dialogBuilder.setPositiveButton(R.string.config_back_up, null);
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                androidx.appcompat.app.AlertDialog chooserDialog = dialogBuilder.create();
                chooserDialog.setOnShowListener(new DialogShowDispatcher(chooserDialog, checkedItems, configs, configFragment));
                chooserDialog.show();
                return;
            case 6:
                ConfigFragment fragment3 = (ConfigFragment) this.owner;
                TunnelConfig tunnelConfig2 = (TunnelConfig) this.argument;
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(fragment3.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new androidx.lifecycle.c0_2(fragment3, tunnelConfig2, null, 19));
                return;
            default:
                HtmlPreview htmlPreview = (HtmlPreview) this.owner;
                androidx.lifecycle.a0_2 source = (androidx.lifecycle.a0_2) this.argument;
                TextInputEditText input = htmlPreview.input;
                Editable sourceText = ((TextInputEditText) source.h).getText();
                // Missing text is copied as an empty string rather than skipped.
                String value = sourceText != null ? sourceText.toString() : null;
                if (value == null) {
                    value = "";
                }
                input.setText(value);
                Editable text = input.getText();
                // This puts the cursor at the end of the copied text, or at 0 when the field has
                // no text.
                input.setSelection(text != null ? text.length() : 0);
                return;
        }
    }
}
