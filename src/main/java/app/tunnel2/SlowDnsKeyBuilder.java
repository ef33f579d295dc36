package app.tunnel2;

import com.braroro.app.data.model.SlowDnsConfig;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class SlowDnsKeyBuilder {
    public static final SlowDnsKeyBuilder INSTANCE = new SlowDnsKeyBuilder();
    public final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static String buildKey(SlowDnsConfig slowDnsConfig) {
        return g4.p_2.N0(slowDnsConfig.getResolver()).toString().toLowerCase(Locale.ROOT) + "|" + g4.p_2.N0(slowDnsConfig.getNameserver()).toString().toLowerCase(Locale.ROOT) + "|" + slowDnsConfig.getPublicKey().toLowerCase(Locale.ROOT);
    }
}
