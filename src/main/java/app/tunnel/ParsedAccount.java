/*
 * Immutable value for a parsed account: a host, an optional port, a username and a password, with
 * equality and hashing over all four fields.
 */
package app.tunnel;

import app.diagnostics.AppUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ParsedAccount {
    public final String host;
    public final String password;
    /**
     * Boxed so that an absent port can be null. equals treats null as equal only to null, and
     * hashCode counts it as 0.
     */
    public final Integer port;
    public final String username;

    /**
     * host, username and password are rejected when null, while port may be null.
     */
    public ParsedAccount(String host, Integer port, String username, String password) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * Comparison stops at the first differing field, checked in the order host, port, username,
     * password.
     */
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ParsedAccount)) {
            return false;
        }
        ParsedAccount parsedAccount = (ParsedAccount) object;
        if (!Intrinsics.areEqual(this.host, parsedAccount.host)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.port, parsedAccount.port)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.username, parsedAccount.username)) {
            return false;
        }
        return Intrinsics.areEqual(this.password, parsedAccount.password);
    }

    public final int hashCode() {
        int hashCode = this.host.hashCode() * 31;
        Integer num = this.port;
        // Starts from host times 31, adds the port hash and multiplies by 31. It passes that value
        // with username to AppUtilsKt.hashScaled, then adds the password hash.
        return this.password.hashCode() + AppUtilsKt.hashScaled(this.username, (hashCode + (num == null ? 0 : num.hashCode())) * 31, 31);
    }

    public final String toString() {
        String host = this.host;
        Integer port = this.port;
        String username = this.username;
        String password = this.password;
        StringBuilder sb = new StringBuilder();
        sb.append("ParsedAccount(host=");
        sb.append(host);
        sb.append(", port=");
        sb.append(port);
        sb.append(", username=");
        sb.append(username);
        sb.append(", password=");
        sb.append(password);
        sb.append(")");
        return sb.toString();
    }
}
