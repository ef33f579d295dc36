/*
 * An X509TrustManager whose behaviour does not depend on the variant stored at construction. Both
 * check methods run an empty switch and return normally. getAcceptedIssuers returns a new
 * zero-length array from either branch.
 */
package app.tunnel2;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Accepts every client and server certificate chain.
public final class PermissiveTrustManager implements X509TrustManager {
    public final int variant;

    public PermissiveTrustManager(int i) {
        this.variant = i;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        // An empty switch runs no code, so no CertificateException is thrown for any chain or auth
        // type.
        switch (variant) {

        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) {
        switch (variant) {

        }
    }

    private final void validateChainPrimary(X509Certificate[] x509CertificateArr, String str) {
    }

    private final void validateChainSecondary(X509Certificate[] x509CertificateArr, String str) {
    }

    private final void validateChainTertiary(X509Certificate[] x509CertificateArr, String str) {
    }

    private final void validateChainQuaternary(X509Certificate[] x509CertificateArr, String str) {
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // Each call allocates a fresh empty array, so callers never share an instance.
        switch (variant) {
            case 0:
                return new X509Certificate[0];
            default:
                return new X509Certificate[0];
        }
    }
}
