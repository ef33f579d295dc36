/*
 * Builds a shareable text link for a load-balance group from its two configs, as a coroutine body
 * that returns a String. For each leg, primary then secondary, it works out which fields to lock,
 * applies the export expiry and lock settings, and encodes the config as a link with the optional
 * password. LoadBalanceCodec packs both links with the group name and strategy, and useUriScheme
 * picks the prefix. The body never suspends, so the result comes from the first invokeSuspend
 * call.
 */
package app.tunnel.ui;

import app.AppServices;
import com.braroro.app.data.model.ConfigFieldLocks;
import com.braroro.app.data.model.ConfigLockField;
import com.braroro.app.data.model.ConfigType;
import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;
import app.data.store.ExportOptions;
import app.data.store.LoadBalanceGroupLoader;
import app.tunnel.LegBundle;
import app.tunnel.LoadBalanceCodec;
import app.tunnel.TunnelHelpers;
import app.ui.binding.ResultUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class LoadBalanceShareCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super String>, Object> {
    public final LoadBalanceGroup group;
    public final TunnelConfig primaryConfig;
    public final TunnelConfig secondaryConfig;
    public final ExportOptions options;
    /**
     * Optional; null exports without a password. A non-null value also sets the flag passed to
     * withExpiryLock, and create hands the same array reference to each new instance.
     */
    public final char[] password;
    /**
     * Chooses the link prefix: the URI form when true, the dotted plain prefix when false.
     */
    public final boolean useUriScheme;

    public LoadBalanceShareCoroutine(LoadBalanceGroup loadBalanceGroup, TunnelConfig tunnelConfig, TunnelConfig tunnelConfig2, ExportOptions exportOptions, char[] password, boolean useUriScheme, Continuation continuation) {
        super(2, continuation);
        group = loadBalanceGroup;
        primaryConfig = tunnelConfig;
        secondaryConfig = tunnelConfig2;
        options = exportOptions;
        this.password = password;
        this.useUriScheme = useUriScheme;
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super String> continuation) {
        // Each call builds a fresh instance through create and runs it with Unit as the starting
        // result.
        return ((LoadBalanceShareCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        char[] passwordChars = password;
        boolean uriScheme = useUriScheme;
        return new LoadBalanceShareCoroutine(group, primaryConfig, secondaryConfig, options, passwordChars, uriScheme, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure result, before any work is done.
        ResultUtils.throwOnFailure(obj);
        // The repository field must be set before sharing. If it is null, the method throws an
        // uninitialised-property exception instead of building a link.
        LoadBalanceGroupLoader loadBalanceGroupLoader = AppServices.tunnelRepository;
        if (loadBalanceGroupLoader != null) {
            ExportOptions exportOptions_1 = options;
            Intrinsics.checkNotNullParameter(exportOptions_1, "options");
            TunnelConfig tunnelConfig_1 = primaryConfig;
            // Both config ids must equal the group's primary and secondary ids in that order, so a
            // swapped pair fails here.
            if (Intrinsics.areEqual(tunnelConfig_1.getId(), group.getPrimaryConfigId())) {
                TunnelConfig tunnelConfig_2 = secondaryConfig;
                if (Intrinsics.areEqual(tunnelConfig_2.getId(), group.getSecondaryConfigId())) {
                    Iterable legs_1 = kotlin.collections.CollectionsKt.listOf(new TunnelConfig[]{tunnelConfig_1, tunnelConfig_2});
                    LoadBalanceGroup loadBalanceGroup_1 = group;
                    // Presized to the leg count, which is 2 here. Entry 0 holds the primary link
                    // and entry 1 the secondary, the order used to build LegBundle below.
                    ArrayList encodedConfigs_1 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(legs_1, 10));
                    for (TunnelConfig tunnelConfig_3 : (Iterable<TunnelConfig>) legs_1) {
                        ConfigFieldLocks.Companion companion_1 = ConfigFieldLocks.Companion;
                        ConfigType type_1 = tunnelConfig_3.getType();
                        Intrinsics.checkNotNullParameter(type_1, "type");
                        // These four fields are lock candidates for every config type.
                        Set set_1 = kotlin.collections.SetsKt.setOf(new ConfigLockField[]{ConfigLockField.PROFILE, ConfigLockField.SERVER, ConfigLockField.CREDENTIALS, ConfigLockField.NOTE});
                        Intrinsics.checkNotNullParameter(set_1, "<this>");
                        // The lockable fields depend on the config type: SSH locks the proxy, others the transport.
                        Collection other_1 = type_1 == ConfigType.SSH ? kotlin.collections.SetsKt.setOf(new ConfigLockField[]{ConfigLockField.PAYLOAD, ConfigLockField.PROXY, ConfigLockField.SNI}) : kotlin.collections.SetsKt.setOf(new ConfigLockField[]{ConfigLockField.TRANSPORT, ConfigLockField.PAYLOAD, ConfigLockField.SNI});
                        // Capacity is sized for the seven candidates. The LinkedHashSet keeps the
                        // base fields first and the type-specific ones after them, and drops
                        // duplicates.
                        int capacity = kotlin.collections.MapsKt.mapCapacity(Integer.valueOf(other_1.size()).intValue() + set_1.size());
                        LinkedHashSet linkedHashSet = new LinkedHashSet(capacity);
                        linkedHashSet.addAll(set_1);
                        linkedHashSet.addAll(other_1);
                        ConfigFieldLocks exportLocks = exportOptions_1.locks;
                        ArrayList selectedFields = new ArrayList();
                        // Only candidates the user also picked in the export locks are kept.
                        // Example: an SSH config exported with locks SERVER and TRANSPORT keeps
                        // just SERVER, because TRANSPORT is not a candidate for SSH.
                        for (Object field : linkedHashSet) {
                            if (exportLocks.contains((ConfigLockField) field)) {
                                selectedFields.add(field);
                            }
                        }
                        // The selected fields become the locks, together with the expiry,
                        // re-export and root-blocking settings and whether a password is set. The
                        // link is then encoded from the returned config and its locked value, not
                        // from the input config.
                        TunnelConfig exportedConfig_1 = TunnelHelpers.withExpiryLock(tunnelConfig_3, companion_1.from(selectedFields), exportOptions_1.expiredAt, exportOptions_1.preventReExport, exportOptions_1.blockRoot, password != null);
                        encodedConfigs_1.add(AppServices.getConfigRepository().linkCodec.encodeLink(exportedConfig_1, exportedConfig_1.getLocked(), password));
                    }
                    // Indexes 0 and 1 always exist, since the loop runs over exactly two legs.
                    String legData_1 = LoadBalanceCodec.encode(new LegBundle(loadBalanceGroup_1.getName(), loadBalanceGroup_1.getStrategy(), (String) encodedConfigs_1.get(0), (String) encodedConfigs_1.get(1)));
                    if (useUriScheme) {
                        return "1ftunnel://1FTlb/".concat(legData_1);
                    }
                    return "1FTlb.".concat(legData_1);
                }
            }
            // Reached when either id differs from the group, so no partial link is produced.
            throw new IllegalArgumentException("Load Balance profiles do not match the group.");
        }
        Intrinsics.throwUninitializedPropertyAccessException("loadBalanceShare");
        throw null;
    }
}
