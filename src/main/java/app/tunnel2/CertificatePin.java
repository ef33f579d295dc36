/*
 * Immutable pin value holding a SHA-256 string, one of the PinSource kinds next to PeerName.
 * Equality and hash follow the string alone, so two pins with the same text are interchangeable as
 * map keys.
 */
package app.tunnel2;

public final class CertificatePin extends PinSource {
    public final String sha256;

    public CertificatePin(String sha256) {
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CertificatePin)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(sha256, ((CertificatePin) obj).sha256);
    }

    @Override
    public final int hashCode() {
        return sha256.hashCode();
    }

    @Override
    public final String toString() {
        return "Pin(sha256=" + sha256 + ")";
    }
}
