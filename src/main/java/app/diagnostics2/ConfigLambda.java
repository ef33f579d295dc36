package app.diagnostics2;

import g4.p_2;
import g4.x_2;

import j4.s_2;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import k3.u_2;

import app.AppServices;

import app.tunnel.SortOrderComparator;

import app.data.store.AppPaths;

/**
 * variant fixes both the expected input type and the result. A mismatched argument throws
 * ClassCastException.
 */
public final class ConfigLambda implements x3.l_2 {
    public final int variant;

    public ConfigLambda(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object i(Object obj) {
        switch (this.variant) {
            // Cases 17 and 18 repeat 0 and 1, and 19 repeats 3.
            case 0:
                String input = (String) obj;
                y3.j.e(input, "it");
                return p_2.N0(input).toString();
            case 1:
                y3.j.e((String) obj, "it");
                return Boolean.valueOf(!p_2.s0((String) obj));
            case 2:
                String tagName = (String) obj;
                y3.j.e(tagName, "it");
                return "</" + tagName + ">";
            case 3:
                String trailingInput = (String) obj;
                y3.j.e(trailingInput, "it");
                return p_2.O0(trailingInput).toString();
            case 4:
                o3.g_2 element = (o3.g_2) obj;
                if (element instanceof s_2) {
                    return (s_2) element;
                }
                return null;
            case 5:
                String line = (String) obj;
                y3.j.e(line, "it");
                AppServices.getLogManager().append(line);
                return u_2.a;
            case 6:
                String event = (String) obj;
                y3.j.e(event, "it");
                AppServices.getLogManager().append(event);
                return u_2.a;
            case 7:
                byte byteValue = ((Byte) obj).byteValue();
                // %x formats a Byte as unsigned, so (byte) -1 gives "ff" and 10 gives "0a".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
            case 8:
                x4.h_2 jsonBuilder = (x4.h_2) obj;
                y3.j.e(jsonBuilder, "$this$Json");
                jsonBuilder.d = true;
                jsonBuilder.a = true;
                jsonBuilder.b = false;
                jsonBuilder.c = true;
                return u_2.a;
            case 9:
                x4.h_2 lenientBuilder = (x4.h_2) obj;
                y3.j.e(lenientBuilder, "$this$Json");
                lenientBuilder.a = true;
                lenientBuilder.b = false;
                lenientBuilder.c = true;
                return u_2.a;
            case 10:
                NetworkInterface networkInterface = (NetworkInterface) obj;
                try {
                    // A throwing interface query is captured as a failure value and reported as
                    // FALSE rather than thrown.
                    obj = Boolean.valueOf(networkInterface.isUp() && !networkInterface.isLoopback());
                } catch (Throwable failure) {
                    obj = i2.h_2.m(failure);
                }
                if (!(obj instanceof k3.g_2)) {
                    return obj;
                }
                return Boolean.FALSE;
            case 11:
                String name = ((NetworkInterface) obj).getName();
                if (name == null) {
                    name = "";
                }
                // ROOT keeps lowercasing independent of the device locale.
                Locale locale = Locale.ROOT;
                String lowerCase = name.toLowerCase(locale);
                y3.j.d(lowerCase, "toLowerCase(...)");
                // The name is tested with i0 against tun, ppp, rmnet, ccmni, pdp, v4- and clat. A
                // null name becomes "" first.
                return Boolean.valueOf(x_2.i0(lowerCase, "tun", false) || x_2.i0(lowerCase, "ppp", false) || x_2.i0(lowerCase, "rmnet", false) || x_2.i0(lowerCase, "ccmni", false) || x_2.i0(lowerCase, "pdp", false) || x_2.i0(lowerCase, "v4-", false) || x_2.i0(lowerCase, "clat", false));
            case 12:
                ArrayList list = Collections.list(((NetworkInterface) obj).getInetAddresses());
                y3.j.d(list, "list(...)");
                return l3.h_2.d0(list);
            case 13:
                Inet4Address inet4Address = (Inet4Address) obj;
                y3.j.e(inet4Address, "it");
                return inet4Address.getHostAddress();
            case 14:
                x4.h_2 configBuilder = (x4.h_2) obj;
                y3.j.e(configBuilder, "$this$Json");
                configBuilder.a = true;
                configBuilder.b = false;
                configBuilder.c = true;
                return u_2.a;
            case 15:
                y3.j.e((String) obj, "message");
                return u_2.a;
            case 16:
                y3.j.e((String) obj, "it");
                return 0;
            case 17:
                String entry = (String) obj;
                y3.j.e(entry, "it");
                return p_2.N0(entry).toString();
            case 18:
                y3.j.e((String) obj, "it");
                return Boolean.valueOf(!p_2.s0((String) obj));
            case 19:
                String trailingEntry = (String) obj;
                y3.j.e(trailingEntry, "it");
                return p_2.O0(trailingEntry).toString();
            case 20:
                y3.j.e((String) obj, "it");
                return Boolean.valueOf(!p_2.s0((String) obj));
            case 21:
                k3.f_2 pair = (k3.f_2) obj;
                y3.j.e(pair, "<destruct>");
                Object first = pair.b;
                f4.c_2 addresses = l3.h_2.d0((List) pair.h);
                ConfigLambda configLambda = new ConfigLambda(22);
                // Variant 22 marks wildcard, loopback and link-local addresses for the f4.f_2
                // filter. The rest are ordered by SortOrderComparator(3) and paired with first.
                return new f4.g_2(new f4.i(new f4.f_2(addresses, false, configLambda), new SortOrderComparator(3)), new MatchCollector(5, first), 1);
            case 22:
                y3.j.e((InetAddress) obj, "it");
                return Boolean.valueOf(((InetAddress) obj).isAnyLocalAddress() || ((InetAddress) obj).isLoopbackAddress() || ((InetAddress) obj).isLinkLocalAddress());
            case 23:
                y3.j.e((g4.j) obj, "match");
                // Only group 1 survives, followed by "=***".
                return ((g4.i) ((g4.j) obj).a()).get(1) + "=***";
            case 24:
                g4.j match = (g4.j) obj;
                y3.j.e(match, "value");
                Matcher matcher = match.a_3;
                String group = matcher.group();
                y3.j.d(group, "group(...)");
                // The first part comes from M0(8, ...). The last part keeps at most the final 4
                // characters, joined by "-****-****-****-".
                String prefix = p_2.M0(8, group);
                String suffixSource = matcher.group();
                y3.j.d(suffixSource, "group(...)");
                int length = suffixSource.length();
                int i = 4;
                // A match shorter than 4 characters becomes the suffix in full, so the substring
                // start never goes negative.
                if (4 > length) {
                    i = length;
                }
                String substring = suffixSource.substring(length - i);
                y3.j.d(substring, "substring(...)");
                return prefix + "-****-****-****-" + substring;
            case 25:
                n0.b_2 error = (n0.b_2) obj;
                y3.j.e(error, "error");
                try {
                    File file = AppPaths.baseDir;
                    File damaged = null;
                    // Only a regular file is renamed. A directory or missing path is left in
                    // place.
                    if (file != null && file.isFile()) {
                        damaged = file;
                    }
                    if (damaged != null) {
                        // The new name is the old one plus ".damaged", in the same parent
                        // directory.
                        v3.b_2.Q(damaged, new File(damaged.getParentFile(), damaged.getName() + ".damaged"));
                    }
                } catch (Throwable renameError) {
                    // Each step sits in its own try, so a failed rename still lets both notices go
                    // out.
                    i2.h_2.m(renameError);
                }
                try {
                    AppPaths.notifier.i("App storage was damaged and has been reset. Saved configs and settings were lost.");
                } catch (Throwable noticeError) {
                    i2.h_2.m(noticeError);
                }
                try {
                    x3.l_2 notifier = AppPaths.notifier;
                    String simpleName = n0.b_2.class.getSimpleName();
                    String message = error.getMessage();
                    if (message == null) {
                        message = "";
                    }
                    // A null message becomes "". The text is cut with M0(120).
                    notifier.i("Storage detail: " + simpleName + ": " + p_2.M0(120, message));
                } catch (Throwable detailError) {
                    i2.h_2.m(detailError);
                }
                return new r0.b_2(true);
            case 26:
                y3.j.e((String) obj, "it");
                return u_2.a;
            case 27:
                List command = (List) obj;
                y3.j.e(command, "command");
                // stderr is merged into stdout, so the caller reads one stream.
                ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
                Map<String, String> memoryEnv = builder.environment();
                y3.j.d(memoryEnv, "environment(...)");
                // Go runtime settings for the child process only: a 48MiB soft memory limit, GOGC
                // at 100, and at most 2 OS threads running Go code.
                memoryEnv.put("GOMEMLIMIT", "48MiB");
                Map<String, String> gcEnv = builder.environment();
                y3.j.d(gcEnv, "environment(...)");
                gcEnv.put("GOGC", "100");
                Map<String, String> procsEnv = builder.environment();
                y3.j.d(procsEnv, "environment(...)");
                procsEnv.put("GOMAXPROCS", "2");
                try {
                    return builder.start();
                } catch (IOException startError) {
                    // Lets the checked IOException leave i(), which cannot declare it. The caller
                    // gets the original exception.
                    throw rethrow(startError);
                }
            case 28:
                Throwable current = (Throwable) obj;
                y3.j.e(current, "current");
                Throwable cause = current.getCause();
                // Returns null when there is no cause or the cause is the throwable itself, so a
                // cause-chain walk stops on a direct self-reference.
                if (cause != null && cause != current) {
                    return cause;
                }
                return null;
            default:
                Throwable throwable = (Throwable) obj;
                y3.j.e(throwable, "it");
                // A null message becomes "".
                String message = throwable.getMessage();
                if (message != null) {
                    return message;
                }
                return "";
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails and the original throwable is thrown. The
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
