/*
 * Once the dialog is shown, replaces the positive button's click handler with a
 * SaveConfigClickListener built from all captured form state. Doing this in onShow is needed
 * because getButton returns the button only after the dialog is shown, and a handler set directly
 * on the button stops the default dismiss-on-click, leaving closing to the save handler.
 */
package app.ui.config;

import android.content.DialogInterface;

import app.ui.binding2.ConfigEditState;
import app.ui.binding2.ProfileFormBinding;

import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.data.model.XrayConfig;

import java.util.List;

/**
 * Hooks the positive button once the dialog is shown.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final androidx.appcompat.app.AlertDialog dialog;
    public final ProfileFormBinding profileBinding;
    public final ConfigEditState editState;
    public final XrayConfig xrayConfig;
    public final boolean xrayFlag;
    public final TunnelConfig tunnelConfig;
    public final ConfigFragment fragment;
    /**
     * The holders themselves are passed on, not their elements, so the save handler sees values
     * stored into them after this listener was created.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef stateRef;
    public final boolean formFlag;
    public final ConfigFieldLocks fieldLocks;
    public final List primaryOptions;
    public final List secondaryOptions;
    public final kotlin.jvm.internal.Ref.ObjectRef firstRef;
    public final kotlin.jvm.internal.Ref.ObjectRef secondRef;
    public final kotlin.jvm.internal.Ref.ObjectRef thirdRef;

    /**
     * Parameter order differs from field order: ref goes to stateRef, ref2 to ref4 to firstRef
     * through thirdRef, z to xrayFlag and z2 to formFlag; match by position when calling.
     */
    public DialogShowListener(ConfigFieldLocks configFieldLocks, TunnelConfig tunnelConfig, XrayConfig xrayConfig, androidx.appcompat.app.AlertDialog appDialog, List list, List list2, ProfileFormBinding profileFormBinding, ConfigEditState configEditState, kotlin.jvm.internal.Ref.ObjectRef ref, kotlin.jvm.internal.Ref.ObjectRef ref2, kotlin.jvm.internal.Ref.ObjectRef ref3, kotlin.jvm.internal.Ref.ObjectRef ref4, ConfigFragment configFragment, boolean z, boolean z2) {
        this.dialog = appDialog;
        this.profileBinding = profileFormBinding;
        this.editState = configEditState;
        this.xrayConfig = xrayConfig;
        this.xrayFlag = z;
        this.tunnelConfig = tunnelConfig;
        this.fragment = configFragment;
        this.stateRef = ref;
        this.formFlag = z2;
        this.fieldLocks = configFieldLocks;
        this.primaryOptions = list;
        this.secondaryOptions = list2;
        this.firstRef = ref2;
        this.secondRef = ref3;
        this.thirdRef = ref4;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Arguments follow SaveConfigClickListener's own order: locks, tunnel config, xray config,
        // dialog, both lists, binding, edit state, the four holders, fragment, then the two flags.
        // Swapping same-typed lists, holders or booleans would still compile but pass wrong
        // values.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveConfigClickListener(this.fieldLocks, this.tunnelConfig, this.xrayConfig, this.dialog, this.primaryOptions, this.secondaryOptions, this.profileBinding, this.editState, this.stateRef, this.firstRef, this.secondRef, this.thirdRef, this.fragment, this.xrayFlag, this.formFlag));
    }
}
