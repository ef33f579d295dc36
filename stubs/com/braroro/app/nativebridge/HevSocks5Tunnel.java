package com.braroro.app.nativebridge;

/**
 * Stand-in for the JNI bridge to the native tun2socks library (libhev-socks5-tunnel.so), which is
 * not available here. It offers only the members the app calls. By itself the library counts as not
 * loaded, start does nothing and reports false, and there are no traffic counters; a host that
 * stands for a device with the library sets {@link #loaded} (start then reports true, and nothing
 * reads the TUN) and the {@link #counters} the native tunnel would keep.
 */
public final class HevSocks5Tunnel {
    public static final HevSocks5Tunnel INSTANCE = new HevSocks5Tunnel();
    public static final Companion Companion = new Companion();

    /** Whether the native library counts as loaded; false unless the host sets it. */
    public static volatile boolean loaded;

    /** What the native tunnel would have counted on the TUN; null (no counters) unless the host sets it. */
    public static volatile long[] counters;

    private HevSocks5Tunnel() {
    }

    /** Whether the native library was loaded. */
    public static boolean isAvailable() {
        return loaded;
    }

    /** Would hand the TUN descriptor and the config file to the native tunnel. */
    public static boolean start(String configPath, int tunFd) {
        return loaded;
    }

    /** Would stop the native tunnel. */
    public static void stop() {
    }

    public static final class Companion {
        private Companion() {
        }

        /** The native counters, upload bytes in slot 1 and download bytes in slot 3. */
        public long[] getStats() {
            return counters;
        }
    }
}
