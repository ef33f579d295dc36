/*
 * Handles the positive button of a profile dialog. It rebuilds a TunnelConfig from the form, the
 * edit state and the captured values. Only when that gives a result does it launch a coroutine in
 * the fragment's view lifecycle scope, passing the result, the fragment and a DismissAction for
 * the dialog. When buildTunnelConfig returns null, the click does nothing more.
 */
package app.ui.config;

import android.view.View;

import app.ui.binding2.ConfigEditState;
import app.ui.binding2.ProfileFormBinding;
import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.data.model.XrayConfig;

import java.util.List;

public final class SaveConfigClickListener implements View.OnClickListener {
    public final ConfigFieldLocks locks;
    public final TunnelConfig config;
    public final XrayConfig xrayConfig;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final List firstList;
    public final List secondList;
    public final ProfileFormBinding profileBinding;
    public final ConfigEditState editState;
    /**
     * The four ObjectRef cells are read at click time, so values stored in them while the dialog
     * was open are included.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef firstRef;
    public final kotlin.jvm.internal.Ref.ObjectRef secondRef;
    public final kotlin.jvm.internal.Ref.ObjectRef thirdRef;
    public final kotlin.jvm.internal.Ref.ObjectRef fourthRef;
    public final ConfigFragment fragment;
    public final boolean editMode;
    /**
     * Passed through unchanged to buildTunnelConfig.
     */
    public final boolean restricted;

    public SaveConfigClickListener(ConfigFieldLocks locks, TunnelConfig config, XrayConfig xrayConfig, androidx.appcompat.app.AlertDialog dialog, List firstList, List secondList, ProfileFormBinding profileBinding, ConfigEditState editState, kotlin.jvm.internal.Ref.ObjectRef firstRef, kotlin.jvm.internal.Ref.ObjectRef secondRef, kotlin.jvm.internal.Ref.ObjectRef thirdRef, kotlin.jvm.internal.Ref.ObjectRef fourthRef, ConfigFragment fragment, boolean editMode, boolean restricted) {
        this.profileBinding = profileBinding;
        this.editState = editState;
        this.xrayConfig = xrayConfig;
        this.editMode = editMode;
        this.config = config;
        this.fragment = fragment;
        this.firstRef = firstRef;
        this.restricted = restricted;
        this.locks = locks;
        this.firstList = firstList;
        this.secondList = secondList;
        this.secondRef = secondRef;
        this.thirdRef = thirdRef;
        this.fourthRef = fourthRef;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ProfileFormBinding profileFormBinding = this.profileBinding;
        ConfigEditState configEditState = this.editState;
        XrayConfig xray = this.xrayConfig;
        // buildTunnelConfig takes its arguments in a different order from this constructor, so any
        // new field must be placed to match that method's parameter list.
        TunnelConfig buildTunnelConfig = ConfigFragment.buildTunnelConfig(profileFormBinding, configEditState, xray, this.editMode, this.config, this.fragment, this.firstRef, this.restricted, this.locks, this.firstList, this.secondList, this.secondRef, this.thirdRef, this.fourthRef);
        // A null result means no config was built; then no coroutine is launched and the dialog is
        // not dismissed here.
        if (buildTunnelConfig != null) {
            // A new DismissAction is made on each successful click and is not stored.
            DismissAction dismissAction = new DismissAction(this.dialog, 0);
            // The launch is bound to the view lifecycle, so it is cancelled if the fragment's view
            // is destroyed before it finishes.
            kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(this.fragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (kotlin.jvm.functions.Function2) new androidx.lifecycle.d0_2(buildTunnelConfig, this.fragment, dismissAction, null, 6));
        }
    }
}
