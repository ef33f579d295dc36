/*
 * Turns a two-leg load-balance profile into a shareable text code and back. parse strips one of
 * two accepted prefixes and decodes URL-safe Base64 into JSON for LoadBalanceEnvelope. It then
 * validates format, version and both entry strings, and normalises the name and strategy into a
 * LegBundle. encode applies the same entry and name rules and produces the Base64 text. Both sides
 * share one configured Json instance and the ConfigUtils size check.
 */
package app.tunnel;

import app.config.TunnelFormat;
import app.diagnostics2.ConfigLambda;
import com.braroro.app.data.model.LoadBalanceStrategy;

import java.util.Base64;
import java.util.Iterator;

import kotlin.text.StringsKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

public abstract class LoadBalanceCodec {
    public static final Json json = JsonKt.Json(Json.Default, new ConfigLambda(14));

    public static LegBundle parse(String raw) {
        LoadBalanceEnvelope envelope;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(raw, "raw");
        // The size limit is applied to the untrimmed input, before any decoding work.
        ConfigUtils.checkConfigSize(raw);
        String payload = StringsKt.trim((CharSequence) raw).toString();
        if (StringsKt.startsWith(payload, "1FTlb.", false)) {
            payload = StringsKt.removePrefix(payload, "1FTlb.");
        } else if (StringsKt.startsWith(payload, "1ftunnel://1FTlb/", false)) {
            payload = StringsKt.removePrefix(payload, "1ftunnel://1FTlb/");
        } else {
            throw new LoadBalanceGroupException(false);
        }
        // Bad Base64, invalid JSON and missing required fields all surface as the same non-version
        // exception.
        try {
            Json jsonCodec = json;
            kotlinx.serialization.KSerializer serializer = LoadBalanceEnvelope.Companion.serializer();
            byte[] decode = Base64.getUrlDecoder().decode(payload);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(decode, "decode(...)");
            envelope = (LoadBalanceEnvelope) jsonCodec.decodeFromString(serializer, new String(decode, kotlin.text.Charsets.UTF_8));
        } catch (Exception e) {
            throw new LoadBalanceGroupException(false);
        }
        String format = envelope.format;
        String secondary = envelope.secondary;
        String primary = envelope.primary;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(format, "1ftunnel-load-balance")) {
            throw new LoadBalanceGroupException(false);
        }
        int version = envelope.version;
        // A newer version is reported separately from a malformed one
        if (version > 1) {
            throw new LoadBalanceGroupException(true);
        }
        // A version of 0 or lower, or either entry lacking the tunnel prefix, is treated as
        // malformed.
        if (version < 1 || !TunnelFormat.startsWithTunnelPrefix(primary) || !TunnelFormat.startsWithTunnelPrefix(secondary)) {
            throw new LoadBalanceGroupException(false);
        }
        // Names are trimmed and cut to 120 characters; an empty or whitespace-only result falls
        // back to Load Balance.
        String name = StringsKt.take(StringsKt.trim((CharSequence) envelope.name).toString(), 120);
        if (StringsKt.isBlank(name)) {
            name = "Load Balance";
        }
        // The strategy string must equal an enum constant's name exactly, case included; anything
        // else, such as lowercase weighted, becomes WEIGHTED.
        Iterator iterator = LoadBalanceStrategy.getEntries().iterator();
        LoadBalanceStrategy loadBalanceStrategy = null;
        while (iterator.hasNext()) {
            LoadBalanceStrategy candidate = (LoadBalanceStrategy) iterator.next();
            if (kotlin.jvm.internal.Intrinsics.areEqual(candidate.name(), envelope.strategy)) {
                loadBalanceStrategy = candidate;
                break;
            }
        }
        if (loadBalanceStrategy == null) {
            loadBalanceStrategy = LoadBalanceStrategy.WEIGHTED;
        }
        // Entries are validated untrimmed but stored trimmed.
        return new LegBundle(name, loadBalanceStrategy, StringsKt.trim((CharSequence) primary).toString(), StringsKt.trim((CharSequence) secondary).toString());
    }

    public static String encode(LegBundle bundle) {
        String secondary = bundle.secondaryEntry;
        String primary = bundle.primaryEntry;
        // Export refuses entries without the tunnel prefix instead of wrapping them.
        if (!TunnelFormat.startsWithTunnelPrefix(primary) || !TunnelFormat.startsWithTunnelPrefix(secondary)) {
            throw new IllegalArgumentException("Load Balance profiles must be exported in the secure format.");
        }
        String name = StringsKt.take(StringsKt.trim((CharSequence) bundle.name).toString(), 120);
        if (StringsKt.isBlank(name)) {
            name = "Load Balance";
        }
        LoadBalanceEnvelope envelope = new LoadBalanceEnvelope(name, bundle.strategy.name(), primary, secondary);
        kotlinx.serialization.KSerializer serializer = LoadBalanceEnvelope.Companion.serializer();
        String encodedJson = json.encodeToString(serializer, envelope);
        // Output is unpadded URL-safe Base64 of UTF-8 JSON with no prefix added; the size check
        // runs on this final text.
        String base64EncodedString = Base64.getUrlEncoder().withoutPadding().encodeToString(encodedJson.getBytes(kotlin.text.Charsets.UTF_8));
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(base64EncodedString, "encodeToString(...)");
        ConfigUtils.checkConfigSize(base64EncodedString);
        return base64EncodedString;
    }

    public static boolean matches(String raw) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(raw, "raw");
        String trimmed = StringsKt.trim((CharSequence) raw).toString();
        // Uses the same prefix test as parse but does no decoding, so a true result does not
        // guarantee that parse succeeds.
        return StringsKt.startsWith(trimmed, "1FTlb.", false) || StringsKt.startsWith(trimmed, "1ftunnel://1FTlb/", false);
    }
}
