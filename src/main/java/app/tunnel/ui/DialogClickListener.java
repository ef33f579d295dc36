package app.tunnel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;
import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.ConfigLockField;
import com.braroro.app.data.model.LoadBalanceStrategy;
import com.braroro.app.data.model.PayloadTemplate;
import com.braroro.app.data.model.SshConfig;
import com.braroro.app.data.model.TunnelConfig;
import app.tunnel.ConnectionParser;
import app.ui.binding2.InputPairBinding;
import app.ui.binding2.SettingsFormBinding;
import app.ui.config.ChoiceClickListener;
import com.braroro.app.ui.config.ConfigFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DialogClickListener(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        int index = 0;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0: {
                    LoadBalanceFragment fragment = (LoadBalanceFragment) first;
                    MaterialButton button = (MaterialButton) second;
                    kotlin.jvm.internal.Ref.ObjectRef strategyRef = (kotlin.jvm.internal.Ref.ObjectRef) third;
                    TextView label = (TextView) fourth;
                    PopupMenu menu = new PopupMenu(fragment.requireContext(), button);
                    l3.c_2 entries = (l3.c_2) LoadBalanceStrategy.getEntries();
                    entries.getClass();
                    k3.l_2 iterator = new k3.l_2(4, entries);
                    int position = 0;
                    while (iterator.hasNext()) {
                        Object o = iterator.next();
                        int nextIndex = position + 1;
                        if (position < 0) {
                            kotlin.collections.CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        LoadBalanceStrategy strategy = (LoadBalanceStrategy) o;
                        menu.getMenu().add(0, position, position, LoadBalanceFragment.strategyLabel(strategy));
                        position = nextIndex;
                    }
                    menu.setOnMenuItemClickListener(new LoadBalanceMenuItemClickListener(label, button, fragment, strategyRef));
                    menu.show();
                    return;
            }
            case 1: {
                    y3.i callback = (y3.i) first;
                    b0.f_2 binding = (b0.f_2) second;
                    Dialog dialog = (AlertDialog) third;
                    kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) fourth;
                    ((kotlin.jvm.functions.Function1) callback).i(((MaterialCheckBox) binding.d).isChecked());
                    dialog.dismiss();
                    action.invoke();
                    return;
            }
            case 2: {
                    ConfigFragment fragment = (ConfigFragment) first;
                    ConfigFieldLocks locks = (ConfigFieldLocks) second;
                    kotlin.jvm.internal.Ref.ObjectRef templateRef = (kotlin.jvm.internal.Ref.ObjectRef) third;
                    SettingsFormBinding form = (SettingsFormBinding) fourth;
                    if (!locks.contains(ConfigLockField.PAYLOAD)) {
                        List templates = fragment.templates;
                        if (!templates.isEmpty()) {
                            // Index of the currently selected template, or -1 if none matches
                            Iterator iterator = templates.iterator();
                            int selectedIndex = 0;
                            while (true) {
                                if (!iterator.hasNext()) {
                                    selectedIndex = -1;
                                    break;
                                }
                                String id = ((PayloadTemplate) iterator.next()).getId();
                                PayloadTemplate current = (PayloadTemplate) templateRef.element;
                                if (kotlin.jvm.internal.Intrinsics.areEqual(id, current != null ? current.getId() : null)) {
                                    break;
                                }
                                selectedIndex++;
                            }
                            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(fragment.requireContext());
                            builder.setTitle(R.string.config_payload_template_title);
                            ArrayList list = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(templates, 10));
                            Iterator nameIterator = templates.iterator();
                            while (nameIterator.hasNext()) {
                                list.add(((PayloadTemplate) nameIterator.next()).getName());
                            }
                            CharSequence[] sequences = (CharSequence[]) list.toArray(new String[0]);
                            ChoiceClickListener listener = new ChoiceClickListener(templates, templateRef, form, fragment, locks);
                            h.d_2 params = (h.d_2) builder.c;
                            params.n = sequences;
                            params.p = listener;
                            params.u = selectedIndex;
                            params.t = true;
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.create().show();
                            return;
                        }
                        String message = fragment.getString(R.string.config_toast_no_payload_templates);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        fragment.showToast(message);
                    }
                    return;
            }
            case 3: {
                    ArrayList list = (ArrayList) first;
                    androidx.appcompat.app.AlertDialog appDialog = (androidx.appcompat.app.AlertDialog) second;
                    ConfigFragment fragment = (ConfigFragment) third;
                    boolean[] checked = (boolean[]) fourth;
                    ArrayList selected = new ArrayList();
                    int size = list.size();
                    int position = 0;
                    while (position < size) {
                        Object item = list.get(position);
                        position++;
                        int nextIndex = index + 1;
                        if (index < 0) {
                            kotlin.collections.CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        TunnelConfig config = (TunnelConfig) item;
                        if (checked[index]) {
                            selected.add(item);
                        }
                        index = nextIndex;
                    }
                    if (!selected.isEmpty()) {
                        appDialog.dismiss();
                        fragment.exportBackup(selected);
                    }
                    return;
            }
            default: {
                    InputPairBinding pair = (InputPairBinding) first;
                    androidx.fragment.app.Fragment host = (ConfigFragment) second;
                    SettingsFormBinding form = (SettingsFormBinding) third;
                    androidx.appcompat.app.AlertDialog appDialog = (androidx.appcompat.app.AlertDialog) fourth;
                    TextInputLayout inputLayout = pair.inputLayout;
                    inputLayout.setError(null);
                    Object result;
                    try {
                        g4.m_2 pattern = ConnectionParser.HOST_PORT_PATTERN;
                        result = ConnectionParser.parseSshConfig(ConfigFragment.getTrimmedText(pair.input));
                    } catch (Throwable e) {
                        result = app.ui.binding.ResultUtils.createFailure(e);
                    }
                    if (app.ui.binding.ResultUtils.exceptionOrNull(result) == null) {
                        SshConfig config = (SshConfig) result;
                        form.userInput.setText(config.getHost());
                        form.routeInput.setText(String.valueOf(config.getPort()));
                        form.dnsExtraInput.setText(config.getUsername());
                        form.dnsInput.setText(config.getPassword());
                        appDialog.dismiss();
                    }
                    Throwable error = app.ui.binding.ResultUtils.exceptionOrNull(result);
                    if (error != null) {
                        String message = error.getMessage();
                        if (message == null) {
                            message = host.getString(R.string.config_invalid_ssh_account);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        }
                        inputLayout.setError(message);
                    }
                    return;
            }
        }
    }

    public DialogClickListener(kotlin.jvm.functions.Function1 callback, b0.f_2 binding, AlertDialog dialog, kotlin.jvm.functions.Function0 action) {
        this.kind = 1;
        this.first = (y3.i) callback;
        this.second = binding;
        this.third = dialog;
        this.fourth = action;
    }
}
