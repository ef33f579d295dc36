/*
 * Forwards a view click to the stored action; both branches call invoke, so the kind value has no
 * effect on what happens.
 */
package app.tunnel.ui;

import android.view.View;

public final class DelegatingClickListener implements View.OnClickListener {
    public final int kind;
    public final kotlin.jvm.functions.Function0 action;

    public DelegatingClickListener(kotlin.jvm.functions.Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
