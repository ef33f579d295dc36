/*
 * Helpers for tunnel configuration text and its binary form. They recognize tunnel links by
 * prefix, write length-prefixed strings to a DataOutputStream, and turn an exception and its
 * causes into one short log line. magic holds the four ASCII bytes 'C', 'F', 'G', '1'.
 */
package app.config;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

import app.tunnel.LoadBalanceCodec;

import kotlin.jvm.internal.Intrinsics;

public abstract class TunnelFormat {
    public static final byte[] magic = {'C', 'F', 'G', '1'};

    // Describes at most four levels of the cause chain, each message trimmed.
    public static String describeError(Exception exception) {
        ArrayList errors = new ArrayList();

        Throwable currentError = exception;
        while (currentError != null && errors.size() < 4) {
            String errorMessage = currentError.getMessage();
            String trimmed;
            String error;
            if (errorMessage != null && (trimmed = StringsKt.trim(errorMessage).toString()) != null) {
                // A message longer than 160 characters keeps only its first 160, after surrounding
                // whitespace is trimmed.
                error = StringsKt.take(trimmed, 160);
            } else {
                error = null;
            }

            if (error == null) {
                error = "";
            }

            String name = currentError.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the full class name is used instead.
            if (StringsKt.isBlank(name)) {
                name = currentError.getClass().getName();
            }

            // For example, an IOException with message " boom " becomes "IOException: boom", and
            // one with no message is just "IOException".
            if (error.length() != 0) {
                name = name + ": " + error;
            }

            errors.add(name);

            Throwable cause = currentError.getCause();
            // A throwable whose cause is itself ends the walk instead of repeating.
            if (cause != null && cause != currentError) {
                currentError = cause;
                continue;
            }
            currentError = null;
        }

        // Entries join outermost first, so an A caused by B gives "A: x <- B: y".
        return CollectionsKt.joinToString(errors, " <- ", "", "", -1, "...", null);
    }

    public static boolean isTunnelUri(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");

        String trimmed = StringsKt.trim(raw).toString();
        // Accepts the short dotted form or the URI form of either prefix family, after trimming
        // surrounding whitespace.
        return trimmed.startsWith("1FTnl.")
                || trimmed.startsWith("1ftunnel://1FTnl/")
                || trimmed.startsWith("1FT1.")
                || trimmed.startsWith("1ftunnel://1FT1/")
                || LoadBalanceCodec.matches(raw);
    }

    public static boolean startsWithTunnelPrefix(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");

        String trimmed = StringsKt.trim(raw).toString();
        // Checks the same four prefixes as isTunnelUri, without the load-balance format.
        return trimmed.startsWith("1FTnl.")
                || trimmed.startsWith("1ftunnel://1FTnl/")
                || trimmed.startsWith("1FT1.")
                || trimmed.startsWith("1ftunnel://1FT1/");
    }

    public static void writeNullableString(DataOutputStream dataOutput, String value) throws IOException {
        if (value == null) {
            // A length of -1 marks null; writeString never writes a negative length.
            dataOutput.writeInt(-1);
        } else {
            writeString(dataOutput, value);
        }
    }

    // Writes a length-prefixed UTF-8 string and wipes the encoded bytes afterwards.
    public static void writeString(DataOutputStream dataOutput, String str) throws IOException {
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");

        try {
            // The 2 MiB cap counts encoded bytes, so multibyte text reaches it with fewer
            // characters.
            if (bytes.length > 2097152) {
                throw new IllegalArgumentException("Config field is too large.");
            }

            dataOutput.writeInt(bytes.length);
            dataOutput.write(bytes);
        } finally {
            // The bytes are zeroed even when the size check throws or the write fails.
            java.util.Arrays.fill(bytes, (byte) 0);
        }
    }

}
