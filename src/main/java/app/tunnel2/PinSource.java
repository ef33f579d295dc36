package app.tunnel2;

/**
 * How Xray checks the server's TLS certificate when allowInsecure is set: the standard check
 * ({@link SlowDnsIdleTransport}), by the server name ({@link PeerName}) or by the leaf
 * certificate's SHA-256 ({@link CertificatePin}).
 */
public abstract class PinSource {
}
