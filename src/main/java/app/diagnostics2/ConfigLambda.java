/*
 * Supplies many small one-argument functions from one class, where the variant number fixed at
 * construction picks which function invoke runs. The functions cover string trimming and blank
 * filtering, closing-tag building, coroutine Job lookup, log forwarding, byte-to-hex formatting,
 * JSON builder settings, network interface and address filtering, masking of matched secrets,
 * recovery from corrupted storage, child process launching and exception chain walking. Variant 21
 * builds its own variant 22 instance as a filter, so the two numbers must keep their meanings
 * together. Each call keeps no state beyond the variant, so one instance can be reused freely.
 */
package app.diagnostics2;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.preferences.core.PreferencesFactory;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import kotlinx.coroutines.Job;
import kotlinx.serialization.json.JsonBuilder;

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


import app.AppServices;

import app.tunnel.SortOrderComparator;

import app.data.store.AppPaths;

/**
 * Each variant expects its own argument type, and a wrong type fails with a ClassCastException at
 * the cast.
 */
public final class ConfigLambda implements Function1 {
    /**
     * Selects the branch of invoke; values not matched by a case, including negatives, fall to the
     * default message extractor.
     */
    public final int variant;

    public ConfigLambda(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                String input = (String) obj;
                Intrinsics.checkNotNullParameter(input, "it");
                // Removes leading and trailing whitespace, for example "  a b  " becomes "a b";
                // variant 17 does the same.
                return StringsKt.trim((CharSequence) input).toString();
            case 1:
                Intrinsics.checkNotNullParameter((String) obj, "it");
                // True only when the string holds a non-whitespace character, so "" and "   " both
                // give false; variants 18 and 20 match.
                return Boolean.valueOf(!StringsKt.isBlank((String) obj));
            case 2:
                String tagName = (String) obj;
                Intrinsics.checkNotNullParameter(tagName, "it");
                // Wraps the name as a closing tag, for example "b" becomes "</b>".
                return "</" + tagName + ">";
            case 3:
                String trailingInput = (String) obj;
                Intrinsics.checkNotNullParameter(trailingInput, "it");
                // Strips only trailing whitespace, so indentation survives: "  x  " becomes "  x";
                // variant 19 matches.
                return StringsKt.trimEnd((CharSequence) trailingInput).toString();
            case 4:
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                // Picks the Job out of coroutine context elements and returns null for every other
                // element, suiting a map-not-null style search.
                if (element instanceof Job) {
                    return (Job) element;
                }
                return null;
            case 5:
                String line = (String) obj;
                Intrinsics.checkNotNullParameter(line, "it");
                // Variants 5 and 6 both forward the string unchanged to the shared log manager and
                // return Unit.
                AppServices.getLogManager().append(line);
                return Unit.INSTANCE;
            case 6:
                String event = (String) obj;
                Intrinsics.checkNotNullParameter(event, "it");
                AppServices.getLogManager().append(event);
                return Unit.INSTANCE;
            case 7:
                byte byteValue = ((Byte) obj).byteValue();
                // Formats one byte as exactly two lowercase hex digits; negative bytes come out
                // unsigned, so 10 gives "0a" and -1 gives "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
            case 8:
                JsonBuilder jsonBuilder = (JsonBuilder) obj;
                Intrinsics.checkNotNullParameter(jsonBuilder, "$this$Json");
                // Unlike variants 9 and 14, this configuration also turns on lenient parsing; all
                // three write default values, leave out null fields and skip unknown keys.
                jsonBuilder.setLenient(true);
                jsonBuilder.setEncodeDefaults(true);
                jsonBuilder.setExplicitNulls(false);
                jsonBuilder.setIgnoreUnknownKeys(true);
                return Unit.INSTANCE;
            case 9:
                JsonBuilder lenientBuilder = (JsonBuilder) obj;
                Intrinsics.checkNotNullParameter(lenientBuilder, "$this$Json");
                lenientBuilder.setEncodeDefaults(true);
                lenientBuilder.setExplicitNulls(false);
                lenientBuilder.setIgnoreUnknownKeys(true);
                return Unit.INSTANCE;
            case 10:
                NetworkInterface networkInterface = (NetworkInterface) obj;
                try {
                    // Interface queries can throw, so any failure is captured as a Result failure
                    // and then reported as false instead of propagating.
                    obj = Boolean.valueOf(networkInterface.isUp() && !networkInterface.isLoopback());
                } catch (Throwable failure) {
                    obj = ResultKt.createFailure(failure);
                }
                if (!(obj instanceof Result.Failure)) {
                    return obj;
                }
                return Boolean.FALSE;
            case 11:
                String name = ((NetworkInterface) obj).getName();
                if (name == null) {
                    name = "";
                }
                Locale locale = Locale.ROOT;
                // Lowercasing with the root locale makes the prefix check case-insensitive without
                // locale effects, so "TUN0" matches "tun".
                String lowerCase = name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return Boolean.valueOf(StringsKt.startsWith(lowerCase, "tun", false) || StringsKt.startsWith(lowerCase, "ppp", false) || StringsKt.startsWith(lowerCase, "rmnet", false) || StringsKt.startsWith(lowerCase, "ccmni", false) || StringsKt.startsWith(lowerCase, "pdp", false) || StringsKt.startsWith(lowerCase, "v4-", false) || StringsKt.startsWith(lowerCase, "clat", false));
            case 12:
                // Copies the address enumeration into a list so it can be returned as a sequence
                // that can be iterated lazily.
                ArrayList list = Collections.list(((NetworkInterface) obj).getInetAddresses());
                Intrinsics.checkNotNullExpressionValue(list, "list(...)");
                return CollectionsKt.asSequence(list);
            case 13:
                Inet4Address inet4Address = (Inet4Address) obj;
                Intrinsics.checkNotNullParameter(inet4Address, "it");
                return inet4Address.getHostAddress();
            case 14:
                JsonBuilder configBuilder = (JsonBuilder) obj;
                Intrinsics.checkNotNullParameter(configBuilder, "$this$Json");
                configBuilder.setEncodeDefaults(true);
                configBuilder.setExplicitNulls(false);
                configBuilder.setIgnoreUnknownKeys(true);
                return Unit.INSTANCE;
            case 15:
                // Variants 15 and 26 only check the string for null and return Unit.
                Intrinsics.checkNotNullParameter((String) obj, "message");
                return Unit.INSTANCE;
            case 16:
                Intrinsics.checkNotNullParameter((String) obj, "it");
                // Returns 0 for any non-null string.
                return 0;
            case 17:
                String entry = (String) obj;
                Intrinsics.checkNotNullParameter(entry, "it");
                return StringsKt.trim((CharSequence) entry).toString();
            case 18:
                Intrinsics.checkNotNullParameter((String) obj, "it");
                return Boolean.valueOf(!StringsKt.isBlank((String) obj));
            case 19:
                String trailingEntry = (String) obj;
                Intrinsics.checkNotNullParameter(trailingEntry, "it");
                return StringsKt.trimEnd((CharSequence) trailingEntry).toString();
            case 20:
                Intrinsics.checkNotNullParameter((String) obj, "it");
                return Boolean.valueOf(!StringsKt.isBlank((String) obj));
            case 21:
                Pair pair = (Pair) obj;
                Intrinsics.checkNotNullParameter(pair, "<destruct>");
                // The pair holds a key and a list of addresses; every kept address is paired back
                // with that same key.
                Object first = pair.getFirst();
                Sequence addresses = CollectionsKt.asSequence((List) pair.getSecond());
                ConfigLambda configLambda = new ConfigLambda(22);
                // Lazy chain: drops addresses that variant 22 flags, orders the rest with
                // SortOrderComparator(3), then wraps each as (key, address); nothing runs until
                // the sequence is consumed.
                return SequencesKt.map(SequencesKt.sortedWith(SequencesKt.filterNot(addresses, configLambda), new SortOrderComparator(3)), address -> new Pair(first, address));
            case 22:
                Intrinsics.checkNotNullParameter((InetAddress) obj, "it");
                return Boolean.valueOf(((InetAddress) obj).isAnyLocalAddress() || ((InetAddress) obj).isLoopbackAddress() || ((InetAddress) obj).isLinkLocalAddress());
            case 23:
                Intrinsics.checkNotNullParameter((MatchResult) obj, "match");
                // Keeps the first capture group and hides the rest, for example a group of "token"
                // yields "token=***"; the regex must have at least one group or get(1) throws.
                return ((MatchResult) obj).getGroupValues().get(1) + "=***";
            case 24:
                MatchResult match = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(match, "value");
                                String group = match.getValue();
                Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                // Keeps the first 8 characters and at most the last 4, so
                // "12345678-aaaa-bbbb-cccc-1234567890ab" becomes "12345678-****-****-****-90ab".
                String prefix = StringsKt.take(group, 8);
                String suffixSource = match.getValue();
                Intrinsics.checkNotNullExpressionValue(suffixSource, "group(...)");
                int length = suffixSource.length();
                int i = 4;
                // Caps the suffix at the match length so substring never gets a negative start; a
                // 3-character match keeps all 3 as suffix.
                if (4 > length) {
                    i = length;
                }
                String substring = suffixSource.substring(length - i);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                return prefix + "-****-****-****-" + substring;
            case 25:
                CorruptionException error = (CorruptionException) obj;
                Intrinsics.checkNotNullParameter(error, "error");
                try {
                    // Moves a corrupted base file aside to the same directory with ".damaged"
                    // appended, and only when the path exists as a regular file.
                    File file = AppPaths.baseDir;
                    File damaged = null;
                    if (file != null && file.isFile()) {
                        damaged = file;
                    }
                    if (damaged != null) {
                        damaged.renameTo(new File(damaged.getParentFile(), damaged.getName() + ".damaged"));
                    }
                } catch (Throwable renameError) {
                    ResultKt.createFailure(renameError);
                }
                try {
                    AppPaths.fileFactory.invoke("App storage was damaged and has been reset. Saved configs and settings were lost.");
                } catch (Throwable noticeError) {
                    ResultKt.createFailure(noticeError);
                }
                try {
                    Function1 notifier = AppPaths.fileFactory;
                    // Uses the class literal, so the name is always CorruptionException even when
                    // the runtime error is a subclass.
                    String simpleName = CorruptionException.class.getSimpleName();
                    String message = error.getMessage();
                    if (message == null) {
                        message = "";
                    }
                    // The message is cut to its first 120 characters; a null message becomes
                    // empty.
                    notifier.invoke("Storage detail: " + simpleName + ": " + StringsKt.take(message, 120));
                } catch (Throwable detailError) {
                    ResultKt.createFailure(detailError);
                }
                // Returns empty preferences, so after corruption the caller carries on with no
                // saved values.
                return PreferencesFactory.createEmpty();
            case 26:
                Intrinsics.checkNotNullParameter((String) obj, "it");
                return Unit.INSTANCE;
            case 27:
                List command = (List) obj;
                Intrinsics.checkNotNullParameter(command, "command");
                // Merges stderr into stdout so the caller reads one stream and the child cannot
                // block on an unread error pipe.
                ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
                Map<String, String> memoryEnv = builder.environment();
                Intrinsics.checkNotNullExpressionValue(memoryEnv, "environment(...)");
                // The three variables are added to this child's copy of the environment only, not
                // to the current process.
                memoryEnv.put("GOMEMLIMIT", "48MiB");
                Map<String, String> gcEnv = builder.environment();
                Intrinsics.checkNotNullExpressionValue(gcEnv, "environment(...)");
                gcEnv.put("GOGC", "100");
                Map<String, String> procsEnv = builder.environment();
                Intrinsics.checkNotNullExpressionValue(procsEnv, "environment(...)");
                procsEnv.put("GOMAXPROCS", "2");
                try {
                    return builder.start();
                } catch (IOException startError) {
                    // An IOException from start is rethrown unchanged even though invoke cannot
                    // declare it.
                    throw rethrow(startError);
                }
            case 28:
                Throwable current = (Throwable) obj;
                Intrinsics.checkNotNullParameter(current, "current");
                Throwable cause = current.getCause();
                // Returns the next cause, or null at the end of the chain or when an exception is
                // its own cause, so repeated calls stop instead of looping.
                if (cause != null && cause != current) {
                    return cause;
                }
                return null;
            default:
                Throwable throwable = (Throwable) obj;
                Intrinsics.checkNotNullParameter(throwable, "it");
                // Returns the exception message, or "" when it has none, so callers never receive
                // null.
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
        // The unchecked cast is erased at runtime, so the original exception is thrown as is; the
        // method never returns and its return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
