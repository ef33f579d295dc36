package app.tunnel2;

import com.braroro.app.nativebridge.HevSocks5Tunnel;

public abstract class TunnelController {
    
    public static final SshConnector engine = new SshConnector();
    
    public static final XrayCore notifier = new XrayCore(null);

    public static void resetState() {
        engine.disconnect();
        notifier.stop();
        ((m4.q0_2) LogForwarder.INSTANCE.logger.primary).i(null, new UdpGatewayRuntimeState(null, null, null, 7));
    }
    
    public static EngineTrafficStats getTrafficStats() {
        long[] stats = HevSocks5Tunnel.Companion.getStats();
        if (stats == null || stats.length < 4) {
            return null;
        }
        return new EngineTrafficStats(stats[1], stats[3]);
    }
}
