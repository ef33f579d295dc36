package app.tunnel2;

/**
 * Result of starting a tunnel engine (SshConnector.connect, XrayCore.start): either
 * {@link TunnelSuccess} with the local SOCKS endpoint or {@link TunnelFailure} with a message.
 */
public abstract class TunnelResult {
}
