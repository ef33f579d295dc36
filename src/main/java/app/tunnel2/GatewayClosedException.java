/*
 * IOException carrying a fixed message about the gateway closing before the SSH stream was ready.
 */
package app.tunnel2;

import java.io.IOException;

public final class GatewayClosedException extends IOException {
    public GatewayClosedException() {
        super("Gateway closed before the SSH stream was ready.");
    }
}
