package app.tunnel;

import app.config.TunnelFormat;
import app.diagnostics2.ConfigLambda;
import com.braroro.app.data.model.LoadBalanceStrategy;

import java.util.Base64;

/**
 * Imports and exports load-balance profiles as a prefix followed by URL-safe Base64 JSON.
 */
public abstract class LoadBalanceCodec {
    public static final x4.q_2 json = v4.a_2.h0(new ConfigLambda(14));

    public static LegBundle parse(String raw) {
        LoadBalanceEnvelope envelope;
        y3.j.e(raw, "raw");
        // The size is checked before any decoding work.
        ConfigUtils.checkConfigSize(raw);
        // Surrounding whitespace is trimmed. Both prefixes are accepted.
        String payload = g4.p_2.N0(raw).toString();
        if (g4.x_2.i0(payload, "1FTlb.", false)) {
            payload = g4.p_2.z0(payload, "1FTlb.");
        } else if (g4.x_2.i0(payload, "1ftunnel://1FTlb/", false)) {
            payload = g4.p_2.z0(payload, "1ftunnel://1FTlb/");
        } else {
            throw new LoadBalanceGroupException(false);
        }
        try {
            x4.c_2 jsonCodec = json;
            s4.a_2 serializer = LoadBalanceEnvelope.Companion.serializer();
            byte[] decode = Base64.getUrlDecoder().decode(payload);
            y3.j.d(decode, "decode(...)");
            envelope = (LoadBalanceEnvelope) jsonCodec.a(new String(decode, g4.a_2.a), serializer);
        } catch (Exception e) {
            throw new LoadBalanceGroupException(false);
        }
        String format = envelope.format;
        String secondary = envelope.secondary;
        String primary = envelope.primary;
        if (!y3.j.a(format, "1ftunnel-load-balance")) {
            throw new LoadBalanceGroupException(false);
        }
        int version = envelope.version;
        // A newer version is reported separately from a malformed one
        if (version > 1) {
            throw new LoadBalanceGroupException(true);
        }
        // Both legs must already be in the tunnel format. A version of 0 or below is treated as
        // malformed.
        if (version < 1 || !TunnelFormat.startsWithTunnelPrefix(primary) || !TunnelFormat.startsWithTunnelPrefix(secondary)) {
            throw new LoadBalanceGroupException(false);
        }
        // Uses the same name normalisation as encode, so an exported name re-imports unchanged.
        String name = g4.p_2.M0(120, g4.p_2.N0(envelope.name).toString());
        if (g4.p_2.s0(name)) {
            name = "Load Balance";
        }
        l3.c_2 entries = (l3.c_2) LoadBalanceStrategy.getEntries();
        entries.getClass();
        k3.l_2 iterator = new k3.l_2(4, entries);
        LoadBalanceStrategy loadBalanceStrategy = null;
        while (iterator.hasNext()) {
            LoadBalanceStrategy candidate = (LoadBalanceStrategy) iterator.next();
            if (y3.j.a(candidate.name(), envelope.strategy)) {
                loadBalanceStrategy = candidate;
                break;
            }
        }
        // An unknown strategy name falls back to WEIGHTED instead of failing.
        if (loadBalanceStrategy == null) {
            loadBalanceStrategy = LoadBalanceStrategy.WEIGHTED;
        }
        return new LegBundle(name, loadBalanceStrategy, g4.p_2.N0(primary).toString(), g4.p_2.N0(secondary).toString());
    }

    public static String encode(LegBundle bundle) {
        String secondary = bundle.secondary;
        String primary = bundle.primary;
        // Export refuses legs that are not in the tunnel format, matching the check in parse.
        if (!TunnelFormat.startsWithTunnelPrefix(primary) || !TunnelFormat.startsWithTunnelPrefix(secondary)) {
            throw new IllegalArgumentException("Load Balance profiles must be exported in the secure format.");
        }
        String name = g4.p_2.M0(120, g4.p_2.N0(bundle.name).toString());
        if (g4.p_2.s0(name)) {
            name = "Load Balance";
        }
        LoadBalanceEnvelope envelope = new LoadBalanceEnvelope(name, bundle.strategy.name(), primary, secondary);
        s4.a_2 serializer = LoadBalanceEnvelope.Companion.serializer();
        String encodedJson = json.b(serializer, envelope);
        // Written without padding. Java's URL decoder in parse accepts input that has no padding.
        String base64EncodedString = Base64.getUrlEncoder().withoutPadding().encodeToString(encodedJson.getBytes(g4.a_2.a));
        y3.j.d(base64EncodedString, "encodeToString(...)");
        // The returned text has no prefix, yet parse requires one.
        ConfigUtils.checkConfigSize(base64EncodedString);
        return base64EncodedString;
    }

    /**
     * Uses the same trimming and prefixes as parse, without decoding anything.
     */
    public static boolean matches(String raw) {
        y3.j.e(raw, "raw");
        String trimmed = g4.p_2.N0(raw).toString();
        return g4.x_2.i0(trimmed, "1FTlb.", false) || g4.x_2.i0(trimmed, "1ftunnel://1FTlb/", false);
    }
}
