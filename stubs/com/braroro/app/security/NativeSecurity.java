package com.braroro.app.security;

import com.braroro.app.data.model.TunnelConfig;

/**
 * Stand-in for the maker's native protection library (a JNI library that can't be had here). It
 * offers only the members the app calls and refuses, as a stand-in for a licence server does:
 * environmentFlags reports every flag, and encrypt, decrypt and lockMode throw.
 */
public final class NativeSecurity {
    public static final NativeSecurity INSTANCE = new NativeSecurity();

    private NativeSecurity() {
    }

    /** Every environment flag set (the value the app assumes when the check fails). */
    public int environmentFlags(String packageName, String signatureSha256) {
        return 127;
    }

    public static TunnelConfig decrypt(byte[] payload, String packageName, String signatureSha256, long now,
            long appVersion, char[] password) {
        throw new UnsupportedOperationException("native security library is not available");
    }

    public static byte[] encrypt(byte[] payload, String packageName, String signatureSha256, int version,
            long appVersion, long createdAt, long expiredAt, int type, int passwordMode, boolean blockRoot,
            char[] password, boolean unused) {
        throw new UnsupportedOperationException("native security library is not available");
    }

    public static int lockMode(byte[] payload) {
        throw new UnsupportedOperationException("native security library is not available");
    }
}
