/*
 * Writes values collected from flows into the owning ConfigFragment; the variant fixed at
 * construction decides how the value is cast and stored. Variant 0 takes the config list, 1 a
 * message string, 2 the tunnel state, 3 the template list, any other a payload draft. Every branch
 * returns Unit without suspending.
 */
package app.ui.config;

import com.braroro.app.data.model.PayloadDraft;
import com.braroro.app.data.model.TunnelConfig;

import app.tunnel.ConnectionState;
import app.tunnel.TunnelState;
import app.tunnel2.TunnelSocketFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Applies values collected from flows to the fragment's state.
 */
public final class ConfigStateUpdater implements kotlinx.coroutines.flow.FlowCollector {
    public final int variant;
    public final ConfigFragment fragment;

    public ConfigStateUpdater(ConfigFragment configFragment, int i) {
        this.variant = i;
        this.fragment = configFragment;
    }

    @Override
    public final Object emit(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.variant) {
            case 0: {
                List list = (List) obj;
                ConfigFragment owner = this.fragment;
                // When configsLoaded is set and the new list equals allConfigs, nothing is pruned
                // or redrawn.
                if (owner.configsLoaded) {
                    if (kotlin.jvm.internal.Intrinsics.areEqual(list, owner.allConfigs)) {
                        return kotlin.Unit.INSTANCE;
                    }
                }
                // Drops selected ids that no longer exist: gathers each emitted config's id and
                // keeps only those in the selection set, e.g. selection {a, c} with configs [a, b]
                // becomes {a}.
                TunnelSocketFactory selectionStore = owner.selection;
                List listSingleton = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10));
                for (Object configObj : list) {
                    listSingleton.add(((TunnelConfig) configObj).getId());
                }
                selectionStore.getClass();
                ((LinkedHashSet) selectionStore.target).retainAll(kotlin.collections.CollectionsKt.toSet(listSingleton));
                // Stored before refreshList so the redraw uses the new configs.
                owner.allConfigs = list;
                owner.refreshList();
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                String str = (String) obj;
                ConfigFragment owner = this.fragment;
                owner.getBinding().messageText.setText(str == null ? "" : str);
                // A null message clears and hides the view (GONE, 8); any string, even empty,
                // makes it VISIBLE (0).
                owner.getBinding().messageText.setVisibility(str == null ? 8 : 0);
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                TunnelState tunnelState = (TunnelState) obj;
                ConfigFragment owner = this.fragment;
                ConnectionState status = tunnelState.status;
                // Compared by reference; refreshList runs only when the status actually changes,
                // not on every tunnel state emission.
                if (owner.connectionStatus != status) {
                    owner.connectionStatus = status;
                    owner.refreshList();
                }
                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                List list2 = (List) obj;
                ConfigFragment owner = this.fragment;
                owner.templates = list2;
                return kotlin.Unit.INSTANCE;
            }
            default: {
                PayloadDraft payloadDraft = (PayloadDraft) obj;
                ConfigFragment owner = this.fragment;
                owner.defaultDraft = payloadDraft;
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
