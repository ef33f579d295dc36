/*
 * Static string-building and hash-mixing helpers, plus one helper that resolves a string resource
 * from a fragment and shows it as a text field's error.
 */
package app.diagnostics;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import kotlin.jvm.internal.Intrinsics;

/**
 * Small string and hash helpers. The shrinker-merged library bodies that stood here are in
 * AppUtilsKtLibrary.java.
 */
public abstract class AppUtilsKt {
    /**
     * The hash is offset and then scaled, and any overflow wraps. For example, text "a" has a
     * hashCode of 97, so with prime 31 and factor 31 the result is (97 + 31) * 31 = 3968.
     */
    public static int hashScaled(String text, int prime, int factor) {
        return (text.hashCode() + prime) * factor;
    }

    public static String concatWithInt(int value, String format) {
        return format + value;
    }

    public static String concatWithIntAndString(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String concatMixed(String label, int first, String middle, int second) {
        return label + first + middle + second;
    }

    public static String concatStrings(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendTwo(StringBuilder self, String first, String second) {
        self.append(first);
        self.append(second);
        return self.toString();
    }

    /**
     * The message id is resolved through the fragment, so the fragment needs a context at call
     * time. resName is only the label used by the non-null check, not a resource lookup key.
     */
    public static void setErrorFromResource(Fragment configFragment, int message, String resName, TextInputLayout inputLayout) {
        String value = configFragment.getString(message);
        Intrinsics.checkNotNullExpressionValue(value, resName);
        TextInputLayout layout = inputLayout;
        String errorMessage = value;
        layout.setError(errorMessage);
    }

    /**
     * Integer.hashCode(base) returns base itself, so this computes (base + self) * multiplier. For
     * example, base 2, self 3 and multiplier 31 give 155.
     */
    public static int hashWithInt(int base, int self, int multiplier) {
        return (Integer.hashCode(base) + self) * multiplier;
    }
}
