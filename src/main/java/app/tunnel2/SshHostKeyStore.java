/*
 * JSch HostKeyRepository that keeps no stored keys: lookups return empty arrays, add and remove do
 * nothing, and check only records the key the server presents.
 */
package app.tunnel2;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.UserInfo;

import java.util.Base64;

public final class SshHostKeyStore implements HostKeyRepository {
    public volatile String lastKnownHostKey;

    @Override
    public final void add(HostKey hostKey, UserInfo userInfo) {
    }

    @Override
    public final int check(String host, byte[] key) {
        // A null or empty key leaves the previous value in place; otherwise the raw key bytes are
        // stored as Base64 in a volatile field for other threads to read.
        if (key != null && !(key.length == 0)) {
            lastKnownHostKey = Base64.getEncoder().encodeToString(key);
        }
        return 0;
    }

    @Override
    public final HostKey[] getHostKey() {
        return new HostKey[0];
    }

    @Override
    public final String getKnownHostsRepositoryID() {
        return "1FTunnel SSH trust store";
    }

    @Override
    public final HostKey[] getHostKey(String host, String type) {
        return new HostKey[0];
    }

    @Override
    public final void remove(String host, String type) {
    }

    @Override
    public final void remove(String host, String type, byte[] key) {
    }
}
