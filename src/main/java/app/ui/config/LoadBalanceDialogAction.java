package app.ui.config;

import android.content.Context;

import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.R;
import com.braroro.app.data.model.TunnelConfig;

import app.pickers.InputDialogHelper;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Variant 0 offers to group the two selected configs into a load-balance config;
 * the other variant warns that the expiry date lies in the future.
 */
public final class LoadBalanceDialogAction implements x3.a_2 {
    public final int variant;
    public final ConfigFragment fragment;

    public LoadBalanceDialogAction(ConfigFragment configFragment, int i) {
        this.variant = i;
        this.fragment = configFragment;
    }

    @Override
    public final Object a() {
        ConfigFragment configFragment = this.fragment;
        k3.u_2 unit = k3.u_2.a;
        switch (this.variant) {
            case 0:
                // Does nothing while the view is gone and binding is null.
                if (configFragment.binding != null) {
                    List configIds = l3.h_2.v0(l3.h_2.x0((LinkedHashSet) configFragment.selection.target));
                    // Acts only when exactly two configs are selected. Any other count does
                    // nothing and shows no toast.
                    if (configIds.size() == 2) {
                        List configs = configFragment.allConfigs;
                        Object obj = null;
                        Iterator it = configs.iterator();
                        while (it.hasNext()) {
                            Object candidate = it.next();
                            // A linear search by id. A config removed since it was selected leaves
                            // the match null.
                            if (y3.j.a(((TunnelConfig) candidate).getId(), configIds.get(0))) {
                                obj = candidate;
                                break;
                            }
                        }
                        TunnelConfig tunnelConfig = (TunnelConfig) obj;
                        Object obj2 = null;
                        Iterator it2 = configFragment.allConfigs.iterator();
                        while (it2.hasNext()) {
                            Object candidate2 = it2.next();
                            if (y3.j.a(((TunnelConfig) candidate2).getId(), configIds.get(1))) {
                                obj2 = candidate2;
                                break;
                            }
                        }
                        TunnelConfig tunnelConfig2 = (TunnelConfig) obj2;
                        // Either id may no longer match a loaded config. In that case a toast is
                        // shown instead of the dialog.
                        if (tunnelConfig == null || tunnelConfig2 == null) {
                            String notFound = configFragment.k(R.string.config_toast_selected_not_found);
                            y3.j.d(notFound, "getString(...)");
                            configFragment.showToast(notFound);
                            return unit;
                        }
                        // The default group name joins both names; for example, "A" and "B" give
                        // "A + B".
                        String str = tunnelConfig.getName() + " + " + tunnelConfig2.getName();
                        Context context = configFragment.F();
                        String hint = configFragment.k(R.string.load_balance_group_name_hint);
                        y3.j.d(hint, "getString(...)");
                        TextInputEditText textInputEditText = InputDialogHelper.createEditText(context, hint, 16385, str, null, 48);
                        y1.b_2 dialogBuilder = new y1.b_2(configFragment.F());
                        h.d_2 params = (h.d_2) dialogBuilder.c;
                        dialogBuilder.o(R.string.config_create_lb_title);
                        params.f = configFragment.l(R.string.config_create_lb_message_format, tunnelConfig.getName(), tunnelConfig2.getName());
                        params.q = InputDialogHelper.wrapInContainer(configFragment.F(), textInputEditText);
                        dialogBuilder.n(R.string.action_create, new ChoiceClickListener(configFragment, textInputEditText, str, tunnelConfig, tunnelConfig2));
                        dialogBuilder.m();
                        dialogBuilder.j();
                    }
                }
                return unit;
            // Any variant other than 0 only shows the future-expiry toast.
            default:
                String expiryMessage = configFragment.k(R.string.config_toast_expiry_future);
                y3.j.d(expiryMessage, "getString(...)");
                configFragment.showToast(expiryMessage);
                return unit;
        }
    }
}
