package app.util;

import java.util.Arrays;

/** Clears secrets held in arrays once they are no longer needed. */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** Overwrites every character with 0 (an export password after use). */
    public static void wipe(char[] chars) {
        Arrays.fill(chars, '\0');
    }
}
