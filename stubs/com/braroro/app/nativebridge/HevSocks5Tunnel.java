package com.braroro.app.nativebridge;

/**
 * Stand-in for the JNI bridge to the native tun2socks library (libhev-socks5-tunnel.so), which is
 * not available here. It offers only the members the app calls: the library is never available,
 * start does nothing and reports false, and there are no traffic counters.
 */
public final class HevSocks5Tunnel {
    public static final HevSocks5Tunnel INSTANCE = new HevSocks5Tunnel();
    public static final Companion Companion = new Companion();

    private HevSocks5Tunnel() {
    }

    /** Whether the native library was loaded: never, in this stand-in. */
    public static boolean isAvailable() {
        return false;
    }

    /** Would hand the TUN descriptor and the config file to the native tunnel. */
    public static boolean start(String configPath, int tunFd) {
        return false;
    }

    /** Would stop the native tunnel. */
    public static void stop() {
    }

    public static final class Companion {
        private Companion() {
        }

        /** Would return the native counters, upload bytes in slot 1 and download bytes in slot 3. */
        public long[] getStats() {
            return null;
        }
    }
}
