/*
 * Tag object for a SOCKS UDP ASSOCIATE request. Every instance equals every other instance, so it
 * carries no state of its own.
 */
package app.tunnel2;

public final class UdpAssociate extends SocksRequest {
    /**
     * Shared instance that passes id 18 to the SocksRequest constructor.
     */
    public static final UdpAssociate udpAssociate = new UdpAssociate(18);

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UdpAssociate)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is a constant because equals treats all instances as equal.
        return 1798551808;
    }

    @Override
    public final String toString() {
        return "UdpAssociate";
    }

    public UdpAssociate(int id) {
        super(id);
    }
}
