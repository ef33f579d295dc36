/*
 * Limits how often notifications are raised. Each message is put into one of eight category keys
 * by ordered substring tests, and it passes only when that key's stored timestamp is at least 10
 * seconds old. The same map is also exposed as a JsonObject by snapshot and written by put, so its
 * values may be Long timestamps or JsonElements, depending on which methods the caller uses.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class NotificationThrottle {
    public final LinkedHashMap lastNotified;

    /**
     * Both branches create the same empty map, so kind has no effect on behaviour.
     */
    public NotificationThrottle(int kind) {
        switch (kind) {
            case 1:
                lastNotified = new LinkedHashMap<>();
                return;
            default:
                lastNotified = new LinkedHashMap<>();
                return;
        }
    }

    public static boolean shouldNotify(NotificationThrottle throttle, String message) {
        String str;
        long jCurrentTimeMillis = System.currentTimeMillis();
        String lowerCase = message.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (StringsKt.contains(lowerCase, "connection refused", false)) {
            str = "refused";
        } else if (StringsKt.contains(lowerCase, "timeout", false) || StringsKt.contains(lowerCase, "timed out", false)) {
            str = "timeout";
        } else if (StringsKt.contains(lowerCase, "invalid user", false) || StringsKt.contains(lowerCase, "auth", false)) {
            str = "auth";
        } else if (StringsKt.contains(lowerCase, "proxy/socks", false)) {
            str = "socks";
        } else if (StringsKt.contains(lowerCase, "websocket", false) || StringsKt.contains(lowerCase, "bad status", false) || StringsKt.contains(lowerCase, "404", false)) {
            str = "websocket";
        } else if (StringsKt.contains(lowerCase, "reality", false)) {
            str = "reality";
        } else {
            str = (StringsKt.contains(lowerCase, "tls", false) || StringsKt.contains(lowerCase, "certificate", false) || StringsKt.contains(lowerCase, "handshake", false)) ? "tls" : "generic";
        }
        // At most one notification per category every 10 seconds
        synchronized (throttle.lastNotified) {
            Long l = (Long) throttle.lastNotified.get(str);
            // A category with no entry counts as time 0, so its first message passes. For example,
            // with the last notification at 1000 ms, a message at 9000 ms is refused (8000 is
            // under 10000) and one at 11000 ms passes and is stored.
            if (jCurrentTimeMillis - (l != null ? l.longValue() : 0L) < 10000) {
                return false;
            }
            throttle.lastNotified.put(str, Long.valueOf(jCurrentTimeMillis));
            return true;
        }
    }

    public JsonObject snapshot() {
        // Builds the JsonObject from the same map that shouldNotify writes timestamps into.
        return new JsonObject(this.lastNotified);
    }

    public JsonElement put(String str, JsonElement element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Returns the previous value for the key, cast to JsonElement.
        return (JsonElement) this.lastNotified.put(str, element);
    }
}
