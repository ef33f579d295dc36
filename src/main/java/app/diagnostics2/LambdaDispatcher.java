/*
 * Each case turns its captured target into a one-argument function: an address match test, a state
 * republish, a fixed replacement string, a first-occurrence filter, a pair builder and a
 * back-press handler. Every case first null-checks its argument with Kotlin's intrinsic, which
 * throws NullPointerException naming the parameter.
 */
package app.diagnostics2;

import app.diagnostics.AppUtilsKt;
import app.tunnel.ConnectionState2;
import app.tunnel.LoadBalanceGatewayMetrics;
import app.tunnel.LoadBalancer2;
import app.ui.config.ConfigFragment;
import androidx.activity.OnBackPressedCallback;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * One Function1 whose behaviour is chosen by kind; target holds the captured value and is cast to
 * a different type in each case. Any kind other than 0 to 10 runs the default branch, which
 * expects a ConfigFragment.
 * Kinds 0 and 6 to 10 are kept aside in LambdaDispatcherAside.java, so here they run the default too.
 */
public final class LambdaDispatcher implements Function1 {
    public final int kind;
    public final Object target;

    public LambdaDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 1:
                InetAddress inetAddress = (InetAddress) this.target;
                ConnectionState2 connectionState2 = (ConnectionState2) obj;
                Intrinsics.checkNotNullParameter(connectionState2, "it");
                // A null captured address accepts every state; otherwise only states whose address
                // is equal to it pass.
                if (inetAddress == null || Intrinsics.areEqual(connectionState2.address, inetAddress)) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            case 2:
                LoadBalancer2 loadBalancer2 = (LoadBalancer2) this.target;
                LoadBalanceGatewayMetrics loadBalanceGatewayMetrics = (LoadBalanceGatewayMetrics) obj;
                Intrinsics.checkNotNullParameter(loadBalanceGatewayMetrics, "it");
                // The metrics value is only null-checked; each emission republishes the balancer's
                // state.
                loadBalancer2.publishState();
                return Unit.INSTANCE;
            case 3:
                String text = (String) this.target;
                Intrinsics.checkNotNullParameter((kotlin.text.MatchResult) obj, "it");
                // Every match is replaced by the same captured text, whatever it matched.
                return text;
            case 4:
                HashSet hashSet = (HashSet) this.target;
                kotlin.Pair entry = (kotlin.Pair) obj;
                Intrinsics.checkNotNullParameter(entry, "it");
                // HashSet.add returns true only the first time a second component is seen, so
                // pairs (A, x) then (B, x) yield true, then false.
                return Boolean.valueOf(hashSet.add(entry.getSecond()));
            case 5:
                InetAddress inetAddress2 = (InetAddress) obj;
                Intrinsics.checkNotNullParameter(inetAddress2, "it");
                // Puts the captured value first and the incoming address second.
                return new kotlin.Pair(this.target, inetAddress2);
            default:
                ConfigFragment configFragment = (ConfigFragment) this.target;
                Intrinsics.checkNotNullParameter((OnBackPressedCallback) obj, "$this$addCallback");
                // The callback argument is only null-checked; a back press clears the fragment's
                // selection.
                configFragment.clearSelection();
                return Unit.INSTANCE;
        }
    }
}
