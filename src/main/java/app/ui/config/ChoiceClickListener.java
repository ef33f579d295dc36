/*
 * Answers clicks in two dialogs; the constructor used decides which one. The constructor taking a
 * text field sets mode 0: on confirm it reads the field, falls back to the given default when the
 * text is blank, and launches ConfigSaveTask with the two TunnelConfig values. The constructor
 * taking a list sets mode 1: a pick from a single-choice list of PayloadTemplate items is stored
 * and reported back to the fragment.
 */
package app.ui.config;

import android.content.DialogInterface;

import app.task.ConfigSaveTask;
import app.ui.binding2.SettingsFormBinding;
import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.PayloadTemplate;
import com.braroro.app.data.model.TunnelConfig;

import java.io.Serializable;
import java.util.List;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    /**
     * Fields are typed loosely because each mode stores different types in them; onClick casts
     * them back according to mode.
     */
    public final Object source;
    public final Serializable value;
    public final Object target;
    public final ConfigFragment fragment;
    public final Object extra;
    public final int mode;

    /**
     * Here value is a shared cell that receives the picked template, so code holding the same
     * ObjectRef sees the choice.
     */
    public ChoiceClickListener(List source, kotlin.jvm.internal.Ref.ObjectRef value, SettingsFormBinding target, ConfigFragment fragment, ConfigFieldLocks extra) {
        this.mode = 1;
        this.source = source;
        this.value = value;
        this.target = target;
        this.fragment = fragment;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        Object extra = this.extra;
        Serializable value = this.value;
        Object target = this.target;
        Object source = this.source;
        ConfigFragment configFragment = this.fragment;
        switch (mode) {
            case 0:
                String enteredText = ConfigFragment.readText((TextInputEditText) source);
                // Blank means empty or whitespace only, so "  " is replaced by the default held in
                // value.
                if (kotlin.text.StringsKt.isBlank(enteredText)) {
                    enteredText = (String) value;
                }
                // The coroutine runs in the view lifecycle scope, so it is cancelled if the
                // fragment's view is destroyed first.
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(configFragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new ConfigSaveTask(enteredText, (TunnelConfig) target, (TunnelConfig) extra, configFragment, null));
                return;
            default:
                // getOrNull gives null for an index outside the list, such as -1, so nothing is
                // changed but the dialog is still dismissed.
                PayloadTemplate payloadTemplate = (PayloadTemplate) kotlin.collections.CollectionsKt.getOrNull((java.util.List) source, which);
                if (payloadTemplate != null) {
                    ((kotlin.jvm.internal.Ref.ObjectRef) value).element = payloadTemplate;
                    ((SettingsFormBinding) target).mtuInput.setText(payloadTemplate.getPayload());
                    // The shared cell is updated before this call, so the fragment sees the new
                    // template.
                    ConfigFragment.onPayloadTemplateChanged((kotlin.jvm.internal.Ref.ObjectRef) value, configFragment, (SettingsFormBinding) target, (ConfigFieldLocks) extra);
                }
                // Single-choice list clicks do not close the dialog by themselves, so it is
                // dismissed here.
                dialogInterface.dismiss();
                return;
        }
    }

    public ChoiceClickListener(ConfigFragment fragment, TextInputEditText source, String value, TunnelConfig target, TunnelConfig extra) {
        this.mode = 0;
        this.fragment = fragment;
        this.source = source;
        this.value = value;
        this.target = target;
        this.extra = extra;
    }
}
