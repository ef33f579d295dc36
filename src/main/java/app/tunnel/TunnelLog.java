/*
 * Immutable log entry holding a timestamp in milliseconds, a LogLevel and a non-null message.
 * equals, hashCode and toString cover all three fields, so two entries with the same text at
 * different times are different values.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelLog {
    public final LogLevel level;
    public final String message;
    public final long timeMillis;

    /**
     * Only the message is checked for null; a null level is stored as given.
     */
    public TunnelLog(long timeMillis, LogLevel logLevel, String str) {
        Intrinsics.checkNotNullParameter(str, "message");
        this.timeMillis = timeMillis;
        this.level = logLevel;
        this.message = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TunnelLog)) {
            return false;
        }
        TunnelLog tunnelLog = (TunnelLog) obj;
        if (this.timeMillis != tunnelLog.timeMillis) {
            return false;
        }
        // Levels are compared by reference, which suffices when LogLevel values are enum
        // constants.
        if (this.level != tunnelLog.level) {
            return false;
        }
        return Intrinsics.areEqual(this.message, tunnelLog.message);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order as result*31 + fieldHash: time, then level, then message.
        return (((Long.hashCode(this.timeMillis) * 31) + this.level.hashCode()) * 31) + this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "TunnelLog(timeMillis=" + this.timeMillis + ", level=" + this.level + ", message=" + this.message + ')';
    }
}
