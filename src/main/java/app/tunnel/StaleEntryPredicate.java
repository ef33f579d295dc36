package app.tunnel;

import java.util.concurrent.TimeUnit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class StaleEntryPredicate implements Function1 {
    public final long nowNanos;

    public StaleEntryPredicate(long nowNanos, LanGateway lanGateway) {
        this.nowNanos = nowNanos;
    }

    // An entry is stale once it has been idle for at least 30 seconds.
    @Override
    public final Object invoke(Object obj) {
        ConnectionState2 it = (ConnectionState2) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        // nowNanos must come from the same clock as lastActivity. 30000 ms converts to
        // 30,000,000,000 ns.
        return this.nowNanos - it.lastActivity.get() >= TimeUnit.MILLISECONDS.toNanos(30000L);
    }
}
