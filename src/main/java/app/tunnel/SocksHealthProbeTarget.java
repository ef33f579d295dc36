/*
 * Compares, hashes and prints all four fields, including the port. Since the constructor takes no
 * port, every instance shares the same port, and two targets differ only in host, path or Host
 * header.
 */
package app.tunnel;

import app.diagnostics.AppUtilsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Target of a SOCKS health probe: the host and port to connect to, the request path and the
 * Host header to send.
 */
public final class SocksHealthProbeTarget {
    public final String host;
    /**
     * Not a constructor parameter, so every instance uses 80.
     */
    public final int port = 80;
    public final String path;
    public final String hostHeader;

    public SocksHealthProbeTarget(String host, String path, String hostHeader) {
        this.host = host;
        this.path = path;
        this.hostHeader = hostHeader;
    }

    @Override
    public final boolean equals(Object other) {
        // The same reference skips the field checks and falls through to true; otherwise all four
        // fields must match.
        if (this != other) {
            if (!(other instanceof SocksHealthProbeTarget)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.host, ((SocksHealthProbeTarget) other).host) || this.port != ((SocksHealthProbeTarget) other).port || !Intrinsics.areEqual(this.path, ((SocksHealthProbeTarget) other).path) || !Intrinsics.areEqual(this.hostHeader, ((SocksHealthProbeTarget) other).hostHeader)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Starts from host hash times 31, folds in the port and then the path through the
        // AppUtilsKt helpers with factor 31, and adds the Host header hash last; each field equals
        // compares feeds the hash.
        int result = this.host.hashCode() * 31;
        int withPort = AppUtilsKt.hashWithInt(this.port, result, 31);
        int withPath = AppUtilsKt.hashScaled(this.path, withPort, 31);
        return this.hostHeader.hashCode() + withPath;
    }

    @Override
    public final String toString() {
        return "SocksHealthProbeTarget(host=" + this.host + ", port=" + this.port + ", path=" + this.path + ", hostHeader=" + this.hostHeader + ")";
    }
}
