/*
 * Builds a normalized text key from a SlowDNS configuration and exposes one shared concurrent map.
 */
package app.tunnel2;

import com.braroro.app.data.model.SlowDnsConfig;

import java.util.Locale;
import kotlin.text.StringsKt;
import java.util.concurrent.ConcurrentHashMap;

public final class SlowDnsKeyBuilder {
    public static final SlowDnsKeyBuilder INSTANCE = new SlowDnsKeyBuilder();
    public final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static String buildKey(SlowDnsConfig slowDnsConfig) {
        // Resolver and nameserver are trimmed and lowercased, but the public key is only
        // lowercased: " R1 ", "NS" and "AbC" give "r1|ns|abc". Locale.ROOT keeps the result
        // independent of the device language.
        return StringsKt.trim((CharSequence) slowDnsConfig.getResolver()).toString().toLowerCase(Locale.ROOT) + "|" + StringsKt.trim((CharSequence) slowDnsConfig.getNameserver()).toString().toLowerCase(Locale.ROOT) + "|" + slowDnsConfig.getPublicKey().toLowerCase(Locale.ROOT);
    }
}
