package app.tunnel2;

/**
 * Base of the SOCKS5 requests that {@link ProxyServer} accepts: {@link ConnectRequest} and
 * {@link UdpAssociate}. The id is the request's kind as built by its subclass.
 */
public abstract class SocksRequest {
    public final int id;

    public SocksRequest(int id) {
        this.id = id;
    }
}
