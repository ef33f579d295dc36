/*
 * Signals a rejected Load Balance group; needsNewerVersion picks the message and stays readable
 * afterwards, and as an IllegalArgumentException it is caught by handlers of that type.
 */
package app.tunnel;

public final class LoadBalanceGroupException extends IllegalArgumentException {
    public final boolean needsNewerVersion;

    public LoadBalanceGroupException(boolean needsNewerVersion) {
        super(needsNewerVersion
                ? "This Load Balance group needs a newer Acmelink version."
                : "Invalid Load Balance group.");
        this.needsNewerVersion = needsNewerVersion;
    }
}
