/*
 * Zero-argument callback whose kind picks the effect. Kind 0 shows the future-expiry toast from
 * string resources. Any other kind opens the owner's group dialog with a null argument, but only
 * while the owner's binding is set. Both paths return Unit.
 */
package app.tunnel.ui;

import com.braroro.app.R;

public final class ExpiryCallback implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final LoadBalanceFragment owner;

    public ExpiryCallback(LoadBalanceFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                String message = this.owner.getString(R.string.config_toast_expiry_future);
                this.owner.showToast(message);
                return unit;
            default:
                LoadBalanceFragment loadBalanceFragment = this.owner;
                if (loadBalanceFragment.binding != null) {
                    loadBalanceFragment.showGroupDialog(null);
                }
                return unit;
        }
    }
}
