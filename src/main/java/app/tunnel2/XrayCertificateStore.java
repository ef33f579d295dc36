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
    public static final g4.m_2 PIN_PATTERN = new g4.m_2("^[0-9a-f]{64}$");

    public static SharedPreferences openPreferences() {
        Object sharedPreferences;
        try {
            sharedPreferences = AppServices.getAppContext().getSharedPreferences("xray_certificate_checks", 0);
        } catch (Throwable th) {
            sharedPreferences = kotlin.ResultKt.createFailure(th);
        }
        return (SharedPreferences) (sharedPreferences instanceof kotlin.Result.Failure ? null : sharedPreferences);
    }

    public static String describeKey(PinSource pinSource) {
        if (pinSource.equals(SlowDnsIdleTransport.instance)) {
            return "standard";
        }
        if (pinSource instanceof PeerName) {
            return "name:".concat(((PeerName) pinSource).name);
        }
        if (!(pinSource instanceof CertificatePin)) {
            throw new i1.c_2();
        }
        return "pin:".concat(((CertificatePin) pinSource).sha256);
    }

    public static String endpointKey(XrayConfig xrayConfig) {
        String obj = g4.p_2.N0(xrayConfig.getHost()).toString();
        Locale locale = Locale.ROOT;
        String host = obj.toLowerCase(locale);
        String serverName = g4.p_2.N0(TunnelHelpers.resolveServerName(xrayConfig)).toString().toLowerCase(locale);
        return host + ":" + xrayConfig.getPort() + "|" + serverName;
    }

    // Returns the keys of the entries beyond a limit of 63, taken in comparator order.
    public static List keepRecentKeys(LinkedHashMap linkedHashMap) {
        if (linkedHashMap.size() <= 63) {
            return l3.p_2.b;
        }
        Set entries = linkedHashMap.entrySet();
        EntryComparator comparator = new EntryComparator(8);
        Iterable overflow = l3.h_2.s0(linkedHashMap.size() - 63, l3.h_2.r0(entries, comparator));
        ArrayList arrayList = new ArrayList<>(l3.j.Z(overflow, 10));
        for (Map.Entry entry : (Iterable<Map.Entry>) overflow) {
            arrayList.add((String) entry.getKey());
        }
        return arrayList;
    }
}
