/*
 * A no-argument action whose variant picks what it does. Variant 0 reads the fragment's selection
 * set and, when it holds exactly two ids, finds both configs in allConfigs and opens a dialog
 * asking for a group name prefilled as "NameA + NameB", whose Create button hands the input and
 * both configs to ChoiceClickListener. Any other variant only shows the expiry-in-future toast.
 * Both paths return Unit.
 */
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
public final class LoadBalanceDialogAction implements kotlin.jvm.functions.Function0 {
    public final int variant;
    public final ConfigFragment fragment;

    public LoadBalanceDialogAction(ConfigFragment configFragment, int i) {
        this.variant = i;
        this.fragment = configFragment;
    }

    @Override
    public final Object invoke() {
        ConfigFragment configFragment = this.fragment;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.variant) {
            case 0:
                // With a null binding nothing happens and Unit is returned.
                if (configFragment.binding != null) {
                    // Copies the LinkedHashSet into a list in insertion order, so index 0 is the
                    // first selected id and index 1 the second; that order sets the name order in
                    // the default group name. Any size other than 2 does nothing.
                    List configIds = kotlin.collections.CollectionsKt.toList(kotlin.collections.CollectionsKt.toSet((LinkedHashSet) configFragment.selection.target));
                    if (configIds.size() == 2) {
                        List configs = configFragment.allConfigs;
                        Object obj = null;
                        Iterator it = configs.iterator();
                        // Linear search for the first config whose id equals the first selected
                        // id; obj stays null when none matches.
                        while (it.hasNext()) {
                            Object candidate = it.next();
                            if (kotlin.jvm.internal.Intrinsics.areEqual(((TunnelConfig) candidate).getId(), configIds.get(0))) {
                                obj = candidate;
                                break;
                            }
                        }
                        TunnelConfig tunnelConfig = (TunnelConfig) obj;
                        Object obj2 = null;
                        Iterator it2 = configFragment.allConfigs.iterator();
                        while (it2.hasNext()) {
                            Object candidate2 = it2.next();
                            if (kotlin.jvm.internal.Intrinsics.areEqual(((TunnelConfig) candidate2).getId(), configIds.get(1))) {
                                obj2 = candidate2;
                                break;
                            }
                        }
                        TunnelConfig tunnelConfig2 = (TunnelConfig) obj2;
                        // If either id has no matching config in allConfigs, a toast is shown
                        // instead of the dialog.
                        if (tunnelConfig == null || tunnelConfig2 == null) {
                            String notFound = configFragment.getString(R.string.config_toast_selected_not_found);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(notFound, "getString(...)");
                            configFragment.showToast(notFound);
                            return unit;
                        }
                        // Default group name, e.g. configs named "A" and "B" give "A + B"; it
                        // prefills the input and is also handed to ChoiceClickListener.
                        String str = tunnelConfig.getName() + " + " + tunnelConfig2.getName();
                        Context context = configFragment.requireContext();
                        String hint = configFragment.getString(R.string.load_balance_group_name_hint);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hint, "getString(...)");
                        TextInputEditText textInputEditText = InputDialogHelper.createTextInput(context, hint, 16385, str, null);
                        com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(configFragment.requireContext());
                        dialogBuilder.setTitle(R.string.config_create_lb_title);
                        dialogBuilder.setMessage(configFragment.getString(R.string.config_create_lb_message_format, tunnelConfig.getName(), tunnelConfig2.getName()));
                        dialogBuilder.setView(InputDialogHelper.wrapInput(configFragment.requireContext(), textInputEditText));
                        // The input view is passed rather than its text, since the user edits it
                        // after this point; the default name and both configs go along.
                        dialogBuilder.setPositiveButton(R.string.action_create, new ChoiceClickListener(configFragment, textInputEditText, str, tunnelConfig, tunnelConfig2));
                        // A null listener means Cancel only closes the dialog.
                        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                        dialogBuilder.show();
                    }
                }
                return unit;
            default:
                // Every variant other than 0 ends here without touching the selection.
                String expiryMessage = configFragment.getString(R.string.config_toast_expiry_future);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(expiryMessage, "getString(...)");
                configFragment.showToast(expiryMessage);
                return unit;
        }
    }
}
