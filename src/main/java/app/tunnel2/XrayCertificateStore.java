/*
 * Helpers for stored Xray certificate checks. They open the preferences file, build key strings
 * from a pin source and from an endpoint, and pick which stored entries exceed a limit of 63.
 * PIN_PATTERN accepts exactly 64 lower-case hex characters, the length of a hex SHA-256 digest.
 */
package app.tunnel2;

import android.content.SharedPreferences;

import com.braroro.app.data.model.XrayConfig;

import app.AppServices;
import app.tunnel.TunnelHelpers;
import app.util.EntryComparator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class XrayCertificateStore {
    public static final kotlin.text.Regex PIN_PATTERN = new kotlin.text.Regex("^[0-9a-f]{64}$");

    /**
     * Returns null instead of throwing when the context or preferences cannot be obtained. Mode 0
     * is Context.MODE_PRIVATE.
     */
    public static SharedPreferences openPreferences() {
        Object sharedPreferences;
        try {
            sharedPreferences = AppServices.getAppContext().getSharedPreferences("xray_certificate_checks", 0);
        } catch (Throwable th) {
            sharedPreferences = kotlin.ResultKt.createFailure(th);
        }
        return (SharedPreferences) (sharedPreferences instanceof kotlin.Result.Failure ? null : sharedPreferences);
    }

    /**
     * The shared SlowDnsIdleTransport instance maps to "standard", a PeerName to "name:" plus its
     * name, and a CertificatePin to "pin:" plus its digest. Any other subtype throws
     * NoWhenBranchMatchedException.
     */
    public static String describeKey(PinSource pinSource) {
        if (pinSource.equals(SlowDnsIdleTransport.instance)) {
            return "standard";
        }
        if (pinSource instanceof PeerName) {
            return "name:".concat(((PeerName) pinSource).name);
        }
        if (!(pinSource instanceof CertificatePin)) {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        return "pin:".concat(((CertificatePin) pinSource).sha256);
    }

    /**
     * Host and server name are trimmed and lower-cased in the root locale. For example, host "
     * Host ", port 443 and server name "SNI" give "host:443|sni".
     */
    public static String endpointKey(XrayConfig xrayConfig) {
        String obj = kotlin.text.StringsKt.trim((CharSequence) xrayConfig.getHost()).toString();
        Locale locale = Locale.ROOT;
        String host = obj.toLowerCase(locale);
        String serverName = kotlin.text.StringsKt.trim((CharSequence) TunnelHelpers.resolveServerName(xrayConfig)).toString().toLowerCase(locale);
        return host + ":" + xrayConfig.getPort() + "|" + serverName;
    }

    // Returns the keys of the entries beyond a limit of 63, taken in comparator order.
    public static List<String> keepRecentKeys(Map linkedHashMap) {
        // With 63 or fewer entries nothing overflows. With 70, all entries are sorted and the
        // first 7 keys are returned.
        if (linkedHashMap.size() <= 63) {
            return kotlin.collections.CollectionsKt.emptyList();
        }
        Set entries = linkedHashMap.entrySet();
        EntryComparator comparator = new EntryComparator(8);
        Iterable overflow = kotlin.collections.CollectionsKt.take(kotlin.collections.CollectionsKt.sortedWith(entries, comparator), linkedHashMap.size() - 63);
        ArrayList<String> arrayList = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(overflow, 10));
        for (Map.Entry entry : (Iterable<Map.Entry>) overflow) {
            arrayList.add((String) entry.getKey());
        }
        return arrayList;
    }
}
