/*
 * A dialog button listener that, whatever button is pressed, starts a coroutine for the group
 * captured at construction.
 */
package app.tunnel.ui;

import android.content.DialogInterface;

import com.braroro.app.data.model.LoadBalanceGroup;

/** Confirms forgetting a load-balance group (kind 0 of ActionDialogClickListener before). */
public final class GroupForgetClickListener implements DialogInterface.OnClickListener {
    public final LoadBalanceFragment owner;
    public final LoadBalanceGroup group;

    public GroupForgetClickListener(LoadBalanceFragment owner, LoadBalanceGroup group) {
        this.owner = owner;
        this.group = group;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LoadBalanceFragment fragment = this.owner;
        LoadBalanceGroup group = this.group;
        // The job runs in the view lifecycle owner's scope, so it is cancelled when the fragment's
        // view is destroyed. getViewLifecycleOwner throws if the fragment has no view at click
        // time.
        kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (kotlin.jvm.functions.Function2) new androidx.lifecycle.c0_2(group, fragment, null, 1));
        return;
    }
}
