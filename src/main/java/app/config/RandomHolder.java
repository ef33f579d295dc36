/*
 * Holds the constant NO_FLAGS, set to 0 in the static initializer.
 */
package app.config;

import java.security.SecureRandom;

public abstract class RandomHolder {
    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
        new SecureRandom();
    }
}
