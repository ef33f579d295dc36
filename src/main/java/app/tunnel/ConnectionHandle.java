/*
 * Gives callers one kind-tagged handle to test and close a running connection without knowing its
 * type: kind 0 holds an SshConnector and any other kind holds an XrayCore. Both methods cast
 * target according to kind.
 */
package app.tunnel;

import app.tunnel2.SlowDnsTransport;
import app.tunnel2.SshConnector;
import app.tunnel2.XrayCore;
import com.jcraft.jsch.Session;

public final class ConnectionHandle {
    public final int kind;
    public final Object target;

    public ConnectionHandle(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    // Kind 0 wraps an SSH connection; any other kind wraps the Xray core.
    public final boolean isOpen() {
        int kind = this.kind;
        // For SSH, the handle is open only while the session exists and is connected and slowDns
        // is either absent or active. Any other combination falls through to false.
        boolean open = true;
        if (kind != 0) {
            return ((XrayCore) this.target).isRunning();
        }
        SshConnector sshConnector = (SshConnector) this.target;
        Session session = sshConnector.session;
        if (session != null && session.isConnected()) {
            SlowDnsTransport slowDnsTransport = sshConnector.slowDns;
            if (slowDnsTransport == null || slowDnsTransport.isActive()) {
                return open;
            }
        }
        open = false;
        return open;
    }

    public final void close() {
        int kind = this.kind;
        if (kind != 0) {
            ((XrayCore) this.target).stop();
        } else {
            ((SshConnector) this.target).disconnect();
        }
    }
}
